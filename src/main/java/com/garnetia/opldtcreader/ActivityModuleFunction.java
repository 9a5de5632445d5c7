/*
 * Shows one diagnostic function of a connected module, or one entry of its SET list, and turns
 * button presses into service requests. The inherited onCreate sets the layout, starts the service
 * and reads the module id; this onCreate then reads the function index and the optional
 * subfunction position from the intent. When onModuleConnected delivers the module, it fills the
 * header and adds buttons only for the commands the function defines. ON, OFF and EXIT send codes
 * 32, 33 and 34, and leaving the screen sends 34 as well.
 */
package com.garnetia.opldtcreader;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garnetia.bluetooth.AppLog;

import java.util.Locale;

public class ActivityModuleFunction extends ActivityModuleFunctionsList {

	private String functionIndex;
	/**
	 * -1 means the top-level function; any other value is a position in that function's CommandSET
	 * list, and only a SET button on this screen puts one in the intent.
	 */
	private int subFunctionIndex = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		tag = "ActivityModuleFunction";
		super.onCreate(savedInstanceState);
		// Runs after super.onCreate, which has already set the layout, started the service, read
		// the module id and called the overridden showWarningDialog.
		Bundle bundle = getIntent().getExtras();
		if(bundle != null){
			AppLog.error(tag,"bundle not null");
			functionIndex = bundle.getString("function");
			subFunctionIndex = bundle.getInt("subfunction", -1);
		}
	}

	/**
	 * Empty, so the warning dialog that the inherited onCreate opens is skipped on this screen.
	 */
	@Override
	public void showWarningDialog(){
	}

	@Override
	public void onModuleConnected(Object obj) {
		AppLog.error(tag, "serviceObdModuleConnected");
		DiagnosticModule module = (DiagnosticModule)obj;
		// A subfunction keeps its parent's function index and is picked by position: function
		// index X with subfunction 2 shows CommandSET.get(2), the third SET entry of X.
		FBaseModuleFunction function = module.findFunction(functionIndex);
		if(subFunctionIndex != -1){
			function = module.findFunction(functionIndex).CommandSET.get(subFunctionIndex);
		}
		AppLog.error(tag, "SelectedFunction: " + functionIndex);
		AppLog.error(tag, "FunctionName: " + function.Name.get("lang"));
		String functionName = getString(R.string.unknown);

        // Tries the device language first, then the generic name, then the unknown string: with a
        // German locale the key is "lang-de", and if that is absent "lang" is used. Every button
        // below repeats this order.
        if(function.Name.get(String.format("lang-%s",Locale.getDefault().getLanguage())) != null)
            functionName = function.Name.get(String.format("lang-%s",Locale.getDefault().getLanguage()));
        else if(function.Name.get("lang") != null)
            functionName = function.Name.get("lang");

        ModuleCategory category = new ModuleCategory(this,module.getCategory());

		TextView textView = (TextView) findViewById(R.id.moduleName);
		// Three lines: category label, the module-function caption and the function name.
		textView.setText(
				String.format("%s\n%s\n%s",
						category.getLabel(),getString(R.string.moduleFunction),functionName));

		ImageView imageView = (ImageView) findViewById(R.id.moduleLogo);
		imageView.setImageDrawable(category.getIcon());

		LinearLayout viewGroup = (LinearLayout) findViewById(R.id.moduleData);
		// Removes buttons left from an earlier call, so a repeated connect callback does not stack
		// duplicates.
		viewGroup.removeAllViews();

		// 10dp margins around each button
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1.0f);
		int paddingDp = 10;
		float density = getResources().getDisplayMetrics().density;
		// The cast truncates: density 1.5 gives 15 px, density 2.625 gives 26 px.
		int paddingPixel = (int) (paddingDp * density);

		// One params object is shared by every button; its weight of 1.0 makes ON and OFF split
		// the row's width evenly.
		param.setMargins(paddingPixel,paddingPixel,paddingPixel,paddingPixel);

		Button button;
		LayoutInflater mInflater = (LayoutInflater) getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

		// ON and OFF sit side by side in this row. The row is added even when neither command
		// exists, leaving it empty.
		LinearLayout lnr = new LinearLayout(this);
		lnr.setOrientation(LinearLayout.HORIZONTAL);
		lnr.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		// Each button is created only when the function defines that command.
		if(function.CommandON != null){
			button = (Button)mInflater.inflate(R.layout.ecubutton, null).findViewById(R.id.ecubutton);
			button.setLayoutParams(param);
            String buttonText = getString(R.string.functionON);

            if(function.CommandON.Name.get(String.format("lang-%s",Locale.getDefault().getLanguage())) != null)
                buttonText = function.CommandON.Name.get(String.format("lang-%s",Locale.getDefault().getLanguage()));
            else if(function.CommandON.Name.get("lang") != null)
                buttonText = function.CommandON.Name.get("lang");


            AppLog.error(tag,"Button ON: FunctionIndex: " + functionIndex + ", SubIndex: " + subFunctionIndex);
			button.setText(buttonText);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The listener reads the fields at click time and sends code 32 with the
					// function index, the subfunction position (-1 at top level) and -1 as the
					// last argument.
					sendToServiceWithArgs(32,functionIndex,subFunctionIndex, -1);
				}
			});
			lnr.addView(button);
		}

		if(function.CommandOFF != null){
			button = (Button)mInflater.inflate(R.layout.ecubutton, null).findViewById(R.id.ecubutton);
			button.setLayoutParams(param);
            String buttonText = getString(R.string.functionOFF);

            if (function.CommandOFF.Name.get(String.format("lang-%s", Locale.getDefault().getLanguage())) != null)
                buttonText = function.CommandOFF.Name.get(String.format("lang-%s", Locale.getDefault().getLanguage()));
            else if (function.CommandOFF.Name.get("lang") != null)
                buttonText = function.CommandOFF.Name.get("lang");

            button.setText(buttonText);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Same arguments as ON, with code 33.
					sendToServiceWithArgs(33,functionIndex,subFunctionIndex, -1);
				}
			});
			lnr.addView(button);
		}

		viewGroup.addView(lnr);

		if(function.CommandEXIT != null){
			AppLog.error(tag, "FunctionExit: " + function.CommandEXIT.Name);
		}
		// EXIT also needs a non-empty Name map; a command whose Name holds no entries gets no
		// button even though it exists.
		if(function.CommandEXIT != null && !function.CommandEXIT.Name.isEmpty()){
			button = (Button)mInflater.inflate(R.layout.ecubutton, null).findViewById(R.id.ecubutton);
			button.setLayoutParams(param);
            String buttonText = getString(R.string.functionEXIT);


            if (function.CommandEXIT.Name.get(String.format("lang-%s", Locale.getDefault().getLanguage())) != null)
                buttonText = function.CommandEXIT.Name.get(String.format("lang-%s", Locale.getDefault().getLanguage()));
            else if (function.CommandEXIT.Name.get("lang") != null)
                buttonText = function.CommandEXIT.Name.get("lang");

            button.setText(buttonText);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Code 34 is also sent by onPause and onDestroy.
					sendToServiceWithArgs(34,functionIndex,subFunctionIndex, -1);
				}
			});

			viewGroup.addView(button);
		}

		// Each SET entry opens another instance of this activity for the same module and
		// function, with the entry's position as subfunction. A subfunction's screen shows none,
		// as the index reaches one level only.
		if(function.CommandSET != null && subFunctionIndex == -1){
			for(int index = 0; index < function.CommandSET.size(); index++){
				button = (Button)mInflater.inflate(R.layout.ecubutton, null).findViewById(R.id.ecubutton);
				button.setLayoutParams(param);

                String buttonText = getString(R.string.functionSet);
                // Same language fallback as above, written as nested conditionals, with
                // functionSet as the last resort.
                button.setText(
                        function.CommandSET.get(index).Name.get(String.format("lang-%s", Locale.getDefault().getLanguage())) != null
                                ?
                                function.CommandSET.get(index).Name.get(String.format("lang-%s", Locale.getDefault().getLanguage())) :
                                function.CommandSET.get(index).Name.get("lang") != null
                                ?
                                function.CommandSET.get(index).Name.get("lang") : buttonText
                        );

                // The loop variable keeps changing, so each listener captures its own copy: the
                // third button always sends subfunction 2.
                final int subIndex = index;
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						AppLog.error(tag, String.format("Start Function for %02X, Function: %s, Subfunction: %d", moduleId, functionIndex, subIndex));

						// vitAddr is not forwarded, so the new screen reads 0 for it.
						Intent intent = new Intent(context, ActivityModuleFunction.class);
						intent.putExtra("module",moduleId);
						intent.putExtra("function",functionIndex);
						intent.putExtra("subfunction",subIndex);
						startActivity(intent);
					}
				});

				viewGroup.addView(button);
			}
		}
	}
    @Override
    public void onDestroy() {
        // Same code 34 as the EXIT button. Since onPause runs before onDestroy, finishing the
        // screen sends it twice.
        sendToServiceWithArgs(34, functionIndex, subFunctionIndex, -1);
        super.onDestroy();
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onPause() {
        // Also runs when a SET button opens a subfunction screen on top of this one, so code 34 is
        // sent for this function before the new screen is created.
        sendToServiceWithArgs(34, functionIndex, subFunctionIndex, -1);
		super.onPause();
	}
}
