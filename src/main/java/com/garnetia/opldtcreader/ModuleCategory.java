/*
 * Turns a numeric vehicle-module category ID into a localized label and an icon drawable, both
 * resolved once in the constructor from the given Context's resources and then only read back
 * through the two getters. IDs that no case lists fall through to a generic unknown label with the
 * generic ECU icon, so each instance always ends up with a label and an icon set.
 */
package com.garnetia.opldtcreader;

import android.content.Context;
import android.graphics.drawable.Drawable;
import com.garnetia.bluetooth.AppLog;

public final class ModuleCategory 
{
	private Context context;
	/**
	 * Set exactly once, in the constructor's switch; each branch, default included, assigns it.
	 */
	private Drawable icon;
	/**
	 * Holds the string resolved with Context.getString, so it follows the device locale in force
	 * when the object was built.
	 */
	private String label;
	/**
	 * Tag used only for the single log line the constructor writes.
	 */
	private String logTag = "moduleDataResources";
	
	
	/**
	 * Uses the non-dark variant.
	 */
	public ModuleCategory(Context context, int categoryID)
	{
		// Delegates to the three-argument constructor with dark set to false, so both constructors
		// share the one ID-to-resource mapping.
		this(context, categoryID, false);
	}
	
	public ModuleCategory(Context context, int categoryID, boolean dark)
	{
		this.context = context;
		// Each case sets both label and icon before its break; several IDs share one icon, and in
		// every case shown both values of dark pick the same drawable.
		switch(categoryID)
		{
			case 1:
				label = context.getString(R.string.engine);
				if(dark)
					icon = context.getResources().getDrawable(R.drawable.engineicon);
				else
					icon = context.getResources().getDrawable(R.drawable.engineicon);
			break;
			case 2:
				label = context.getString(R.string.transmission);
				if(dark)
					icon = context.getResources().getDrawable(R.drawable.gearboxicon);
				else
					icon = context.getResources().getDrawable(R.drawable.gearboxicon);
			break;
			case 56:
				label = context.getString(R.string.haldex);
				label = context.getString(R.string.transmission);
				if(dark)
					icon = context.getResources().getDrawable(R.drawable.awdicon);
				else
					icon = context.getResources().getDrawable(R.drawable.awdicon);
			break;
			case 5:
				label = context.getString(R.string.steering);
				if(dark)
					icon = context.getResources().getDrawable(R.drawable.steeringicon);
				else
					icon = context.getResources().getDrawable(R.drawable.steeringicon);
			break;
			case 53:
				label = context.getString(R.string.handbrake);
				if(dark)
					icon = context.getResources().getDrawable(R.drawable.handbrakeicon);
				else
					icon = context.getResources().getDrawable(R.drawable.handbrakeicon);
			break;
			case 3:
				label = context.getString(R.string.chassis);
				if(dark)
					icon = context.getResources().getDrawable(R.drawable.awdicon);
				else
					icon = context.getResources().getDrawable(R.drawable.awdicon);
			break;
			// IDs 4 and 52 fall through to the same body, so both yield the brakes label and brake
			// icon.
			case 4:
			case 52:
				label = context.getString(R.string.brakes);
				if(dark)
					icon = context.getResources().getDrawable(R.drawable.brakeicon);
				else
					icon = context.getResources().getDrawable(R.drawable.brakeicon);	
			break;
			case 15:
				label = context.getString(R.string.security);
				if(dark)
					icon = context.getResources().getDrawable(R.drawable.airbagicon);
				else
					icon = context.getResources().getDrawable(R.drawable.airbagicon);
			break;
			case 7:
				label = context.getString(R.string.bcm);
				if(dark)
					icon = context.getResources().getDrawable(R.drawable.ecuicon);
				else
					icon = context.getResources().getDrawable(R.drawable.ecuicon);
			break;
			case 9:
				label = context.getString(R.string.dic);
				if(dark)
					icon = context.getResources().getDrawable(R.drawable.ecuicon);
				else
					icon = context.getResources().getDrawable(R.drawable.ecuicon);
			break;
			case 12:
				label = context.getString(R.string.communication);
				if(dark)
					icon = context.getResources().getDrawable(R.drawable.ecuicon);
				else
					icon = context.getResources().getDrawable(R.drawable.ecuicon);
			break;
			case 55:
				label = context.getString(R.string.hmi);
				if(dark)
					icon = context.getResources().getDrawable(R.drawable.hmiicon);
				else
					icon = context.getResources().getDrawable(R.drawable.hmiicon);
			break;
			case 11:
				label = context.getString(R.string.audio);
				if(dark)
					icon = context.getResources().getDrawable(R.drawable.audioicon);
				else
					icon = context.getResources().getDrawable(R.drawable.audioicon);
			break;
			case 14:
				label = context.getString(R.string.convenience);
				if(dark)
					icon = context.getResources().getDrawable(R.drawable.ecuicon);
				else
					icon = context.getResources().getDrawable(R.drawable.ecuicon);
			break;
			case 10:
				label = context.getString(R.string.lights);
				if(dark)
					icon = context.getResources().getDrawable(R.drawable.lightsicon);
				else
					icon = context.getResources().getDrawable(R.drawable.lightsicon);
			break;
			case 8:
				label = context.getString(R.string.restraints);
				if(dark)
					icon = context.getResources().getDrawable(R.drawable.ecuicon);
				else
					icon = context.getResources().getDrawable(R.drawable.ecuicon);
			break;
			case 6:
				label = context.getString(R.string.susspension);
				if(dark)
					icon = context.getResources().getDrawable(R.drawable.ecuicon);
				else
					icon = context.getResources().getDrawable(R.drawable.ecuicon);
			break;
			case 13:
				label = context.getString(R.string.hvac);
				if(dark)
					icon = context.getResources().getDrawable(R.drawable.hvacicon);
				else
					icon = context.getResources().getDrawable(R.drawable.hvacicon);
			break;
			// Catches any ID not listed above, including zero and negative values; for example, 99
			// gives the unknown label and the generic ECU icon instead of leaving the fields null.
			default:
				label = context.getString(R.string.unknown);
				if(dark)
					icon = context.getResources().getDrawable(R.drawable.ecuicon);
				else
					icon = context.getResources().getDrawable(R.drawable.ecuicon);
			break;
		}
		
		// Runs after the switch for every ID, so each construction writes one line pairing the
		// resolved label with the raw ID, such as the brakes text followed by 52.
		AppLog.error(logTag, "Category: "+label+" "+categoryID);
	}

	
	/**
	 * Returns the label fixed at construction; no resource lookup happens here.
	 */
	public String getLabel()
	{
		return label;
	}
	
	/**
	 * Returns the same Drawable instance on every call, the one loaded in the constructor.
	 */
	public Drawable getIcon()
	{
		return icon;
	}
}
