/*
 * Lists the diagnostic functions of one module and opens a detail screen for the function the user
 * taps. onCreate sets the layout, starts the ELM service, reads the module id from the intent and
 * shows a warning that the user must accept or leave. Once the service client registers, code 31
 * is sent with the module id. The buttons are built only in onModuleConnected, ordered by function
 * index. The other service callbacks are left empty.
 */
package com.garnetia.opldtcreader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garnetia.bluetooth.AppLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class ActivityModuleFunctionsList extends ActivityELM327Service {

	/**
	 * Protected so ActivityModuleFunction, which extends this class, uses the id read here in its
	 * own listeners.
	 */
	protected int moduleId;
	private int vitAddress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		tag = "ActivityModuleFunctionsList";
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_module_functions_list);
		startElmService();
		Bundle bundle = getIntent().getExtras();
		if(bundle != null){
			AppLog.error(tag,"bundle not null");
			// 0x7E8 applies only when extras exist without a module key; with no extras at all,
			// the field keeps 0.
			moduleId = bundle.getInt("module", 0x7E8);
			vitAddress = bundle.getInt("vitAddr", 0);
		}
		// Called after the extras are read. A subclass may override it, as ActivityModuleFunction
		// does with an empty body.
		showWarningDialog();
		loadAds();

	}

	public void showWarningDialog(){
		// Not cancelable, so neither back nor an outside tap closes it. The user must pick
		// continue, which only closes the dialog, or cancel, which also finishes the activity.
		AlertDialog alertDialog = new AlertDialog.Builder(context)
				.setTitle(getString(R.string.Warning))
				.setMessage(getString(R.string.functionListWarningMessage))
				.setCancelable(false)
				.create();
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.continuuebutton), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				isDialogShowing = false;
			}
		});
		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
				dialog.dismiss();
				isDialogShowing = false;
			}
		});
		alertDialog.show();
	}

	@Override
	public void onModuleConnected(Object obj) {
		AppLog.error(tag, "serviceObdModuleConnected");
		DiagnosticModule module = (DiagnosticModule) obj;

        // Two lines here, category label and caption; the function screen adds a third with the
        // function name.
        ModuleCategory category = new ModuleCategory(this,module.getCategory());

		TextView textView = (TextView) findViewById(R.id.moduleName);
		textView.setText(
				String.format("%s\n%s",
						category.getLabel(),getString(R.string.moduleFunction)));

		ImageView imageView = (ImageView) findViewById(R.id.moduleLogo);
		imageView.setImageDrawable(category.getIcon());

		AppLog.error(tag, "Functions Count:" + module.getFunctions());
		LinearLayout viewGroup = (LinearLayout) findViewById(R.id.moduleData);
		viewGroup.removeAllViews();


		// 10dp margins around each button
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1.0f);
		int paddingDp = 10;
		float density = getResources().getDisplayMetrics().density;
		int paddingPixel = (int) (paddingDp * density);

		param.setMargins(paddingPixel,paddingPixel,paddingPixel,paddingPixel);

		Button button;

		ArrayList<FBaseModuleFunction> functionArrayList = module.getFunctions();

		// Sorts the list returned by getFunctions in place; the sorted order fixes the button
		// order.
		Collections.sort(functionArrayList, new FunctionIndexComparator());

		for(final FBaseModuleFunction function : functionArrayList){
			LinearLayout lnr = new LinearLayout(this);
			lnr.setOrientation(LinearLayout.HORIZONTAL);
			lnr.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));

			LayoutInflater mInflater = (LayoutInflater) getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);

			// One button per function, added straight to moduleData.
			button = (Button)mInflater.inflate(R.layout.functionbutton, null).findViewById(R.id.functionsButtonn);
			button.setLayoutParams(param);
			// function is final, so each listener opens the screen for its own entry. No
			// subfunction extra is sent, so the new screen starts at the top level (-1).
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					AppLog.error(tag, String.format("Start Function for %02X, Function: %s", moduleId, function.getFunctionIndex()));

					Intent intent = new Intent(context, ActivityModuleFunction.class);
					intent.putExtra("module",moduleId);
					intent.putExtra("function",function.getFunctionIndex());
					startActivity(intent);
				}
			});
            String name = getString(R.string.unknown);
            AppLog.error(tag,"Lang: " + String.format("lang-%s", Locale.getDefault().getLanguage()));
            // Language-specific name first (for example "lang-de"), then "lang", then the unknown
            // string.
            button.setText(function.Name.get(String.format("lang-%s", Locale.getDefault().getLanguage())) != null ? function.Name.get(String.format("lang-%s", Locale.getDefault().getLanguage())) :
                    function.Name.get("lang") != null ? function.Name.get("lang") : name);
			viewGroup.addView(button);
		}
	}

	/**
	 * Empty, as are the callbacks below: this screen acts only on onModuleConnected and
	 * onClientRegistered.
	 */
	@Override
	public void onElmResponse(Object obj) {

	}

	@Override
	public void onModuleFound(Object obj) {

	}

	@Override
	public void onDeviceNotSelected() {

	}

	@Override
	public void onWifiNotSelected() {

	}

	@Override
	public void onBluetoothUnavailable() {

	}

	@Override
	public void onClientRegistered() {
		// The only request this class sends: code 31 with the module id from the intent. The
		// screen stays empty until onModuleConnected receives a DiagnosticModule.
		sendToService(31, moduleId);
	}

	/**
	 * Raw Comparator, so compare casts both arguments; an element that is not an
	 * FBaseModuleFunction makes it throw ClassCastException.
	 */
	private class FunctionIndexComparator implements Comparator {


		@Override
		public int compare(Object lhs, Object rhs) {
			return compareByIndex((FBaseModuleFunction) lhs, (FBaseModuleFunction) rhs);
		}

		public int compareByIndex(FBaseModuleFunction lhs, FBaseModuleFunction rhs) {
			// Plain string order, character by character: "10" sorts before "9", and "A2" before
			// "B1".
			return lhs.getFunctionIndex().compareTo(rhs.getFunctionIndex());
		}
	}
}
