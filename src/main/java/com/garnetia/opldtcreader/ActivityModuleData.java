/*
 * Shows the details of one diagnostic module, chosen by the module id in the launching intent, and
 * offers actions on it. Once the service client registers, the activity sends request code 18 with
 * that id. onModuleConnected then fills the moduleData container with one row per data item,
 * followed by a row of DTC-list, rescan and email buttons. For a signed-in, non-anonymous user, it
 * passes selected identifiers and a Messenger to FBaseModuleFunctions. FunctionHandler merges each
 * function it receives into functions by index and adds one functions button. The click handlers
 * open the DTC or function list screens, send clear or rescan requests to the service, or send a
 * plain-text email report.
 */
package com.garnetia.opldtcreader;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.garnetia.bluetooth.AppLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ActivityModuleData extends ActivityELM327Service {
    /**
     * Read from the "module" extra, defaulting to 2024 when the key is missing. It is sent with
     * service requests 18 and 7 and forwarded to the DTC and function list screens.
     */
    private int moduleId;
    /**
     * Read from the "vitAddr" extra, defaulting to 0. It is only forwarded to the function list
     * screen.
     */
    private int virtualAddress;
    private boolean connected = false;
    /**
     * The only Messenger bound to FunctionHandler. It is handed to FBaseModuleFunctions, so
     * function results reach handleMessage on this handler.
     */
    private final Messenger messenger = new Messenger(new FunctionHandler());
    /**
     * Identifier values keyed by data type, filled in showModuleData for types 100, 101, 105 and
     * 106, and under key 99 for the module address in hex, e.g. address 0x10 gives "10". Entries
     * are overwritten, never removed, so a rescan replaces values but keeps keys that no longer
     * appear.
     */
    private Map<Integer, String> moduleData = new HashMap<>();
    /**
     * Functions received through FunctionHandler, unique by function index, and sent to the
     * service with code 30 before the function list opens.
     */
    private ArrayList<FBaseModuleFunction> functions = new ArrayList<>();
    /**
     * Null until onModuleConnected runs; saveOrSendClick does nothing while it is null.
     */
    DiagnosticModule obdModule;
    /**
     * Set by onVinData and used only to add a VIN line to the email report when present.
     */
    VehicleId vehicleId;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        tag = "ActivityModuleData";
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_module_data);
        context = this;
        startElmService();
        // If there are no extras, moduleId and virtualAddress keep the int default of 0 rather
        // than the getInt defaults.
        Bundle extras = this.getIntent().getExtras();
        if(extras != null) {
            AppLog.error(tag, "bundle not null");
            this.moduleId = extras.getInt("module", 2024);
            this.virtualAddress = extras.getInt("vitAddr", 0);
        }

        loadAds();
    }

    @Override
    public void onVinRead(Object vin) {}

    @Override
    public void onModuleConnected(Object module) {
        AppLog.error(tag, "serviceObdModuleConnected");
        // The callback object must be a DiagnosticModule, or this cast throws.
        obdModule = (DiagnosticModule)module;

        // The header shows the category label, then the module and virtual addresses as two-digit
        // uppercase hex, e.g. 0x7 and 0x1A give "07 (1A)".
        ModuleCategory categoryData = new ModuleCategory(this, obdModule.getCategory());
        ((TextView)this.findViewById(R.id.moduleName)).setText(String.format("%s\n%02X (%02X)", categoryData.getLabel(), obdModule.getModuleAddress(), obdModule.getVirtualAddress()));
        ((ImageView)this.findViewById(R.id.moduleLogo)).setImageDrawable(categoryData.getIcon());
        moduleData.put(99, String.format("%02X", obdModule.getModuleAddress()));
        // Order matters: showModuleData clears the container first, so the DTC button row must be
        // added after it or it would be removed.
        showModuleData(obdModule.getModuleDatas());
        showDtcButtons(obdModule.getDtcs());
        // Functions are requested only for a signed-in user who is not anonymous. Otherwise the
        // functions button never appears.
        if(FBase.getAuth() != null){
            if(FBase.getAuth().getCurrentUser() != null){
                if(!FBase.getAuth().getCurrentUser().isAnonymous()){
                    // The object is only constructed here; any results come back as messages to
                    // the messenger.
                    new FBaseModuleFunctions("Opel", obdModule.getModuleAddress(), moduleData, messenger);
                }
            }
        }
    }

    @Override
    public void onElmResponse (Object response) {}

    @Override
    public void onModuleFound(Object module) {}

    @Override
    public void onDeviceFound(Object device) {}

    @Override
    public void onDeviceNotSelected() {}

    @Override
    public void onWifiNotSelected() {}

    @Override
    public void showDeviceSelectionDialog() {}

    @Override
    public void onBluetoothUnavailable() {}

    @Override
    public void onClientRegistered() {
        // The module request waits for client registration so the service can reply to this
        // client; the reply arrives as onModuleConnected.
        sendToService(18, moduleId);
    }

    @Override
    public void onVinData(Object vin) {
        vehicleId = (VehicleId)vin;
    }

    @SuppressLint("DefaultLocale")
    private void showModuleData(ArrayList<DiagnosticModule.ModuleData> moduleData) {
        AppLog.error(tag, "setModuleDataToView dataCount:" + moduleData.size());
        LinearLayout moduleDatasLayout = (LinearLayout)findViewById(R.id.moduleData);
        moduleDatasLayout.removeAllViews();

        // This single params instance is shared by every label and value view; with equal weight
        // 1, each takes half the row width.
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams (
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1.0f
        );
        // A 2 dp margin converted to pixels for the current screen density, e.g. 2 dp gives 6 px
        // on a density-3 display.
        int margin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()));
        textParams.setMargins(margin,margin,margin,margin);

        for(DiagnosticModule.ModuleData data : moduleData) {
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setLayoutParams(new LinearLayout.LayoutParams (
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT)
            );

            TextView tvParam = new TextView(this);
            tvParam.setLayoutParams(textParams);
            TextView tvValue = new TextView(this);
            tvValue.setLayoutParams(textParams);

            // getColor(int, Theme) exists only from API 23, so older versions use the
            // single-argument form.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                tvParam.setTextColor(getResources().getColor(R.color.ModuleTextColor, null));
                tvValue.setTextColor(getResources().getColor(R.color.ModuleTextColor, null));
            }
            else{
                tvParam.setTextColor(getResources().getColor(R.color.ModuleTextColor));
                tvValue.setTextColor(getResources().getColor(R.color.ModuleTextColor));
            }

            // Types 107 to 109 and 111 to 114 read the payload as an int, and %02d pads to two
            // digits, e.g. 5 becomes "05 km". The other known types show the payload's toString.
            switch(data.getType()) {
                case 100:
                    tvParam.setText(getString(R.string.moduleNameorEngineType));
                    tvValue.setText((data.getPayload()).toString());
                    // Only types 100, 101, 105 and 106 are copied into the field, which the local
                    // parameter of the same name hides here, hence this.moduleData.
                    this.moduleData.put(data.getType(), data.getPayload().toString());
                    break;
                case 101:
                    tvParam.setText(getString(R.string.moduleVin));
                    AppLog.error(tag, "VIN: '" + (data.getPayload()).toString() + "'");
                    tvValue.setText((data.getPayload()).toString());
                    this.moduleData.put(data.getType(), data.getPayload().toString());
                    break;
                case 102:
                    tvParam.setText(getString(R.string.moduleSupplierData));
                    tvValue.setText((data.getPayload()).toString());
                    break;
                case 103:
                    tvParam.setText(getString(R.string.moduleWorhShopCode));
                    tvValue.setText((data.getPayload()).toString());
                    break;
                case 104:
                    tvParam.setText(getString(R.string.moduleProgrammingDate));
                    tvValue.setText((data.getPayload()).toString());
                    break;
                case 105:
                    tvParam.setText(getString(R.string.moduleHWNo1));
                    tvValue.setText((data.getPayload()).toString());
                    this.moduleData.put(data.getType(), data.getPayload().toString());
                    break;
                case 106:
                    tvParam.setText(getString(R.string.moduleHWNo2));
                    tvValue.setText((data.getPayload()).toString());
                    this.moduleData.put(data.getType(), data.getPayload().toString());
                    break;
                case 115:
                    tvParam.setText(getString(R.string.softver_1));
                    tvValue.setText((data.getPayload()).toString());
                    break;
                case 107:
                    tvParam.setText(getString(R.string.moduleOdo));
                    tvValue.setText(String.format("%02d km", (int) data.getPayload()));
                    break;
                case 108:
                    tvParam.setText(getString(R.string.moduleHP));
                    // The second value is the kW figure times 136 divided by 100 in integer math,
                    // with the multiply done first so no precision is lost. For example, 75 kW
                    // gives 10200 / 100 = 102, shown as "75 kW / 102 KM".
                    tvValue.setText(String.format("%02d kW / %02d KM", (int) data.getPayload(), (int) data.getPayload() * 136 / 100));
                    break;
                case 109:
                    tvParam.setText(getString(R.string.moduleTorque));
                    tvValue.setText(String.format("%02d NM", (int) data.getPayload()));
                    break;
                case 112:
                    tvParam.setText(getString(R.string.moduleTimeSinDTCCls));
                    tvValue.setText(String.format("%02d " + getString(R.string.minutes), (int) data.getPayload()));
                    break;
                case 111:
                    tvParam.setText(getString(R.string.moduleDistSinDTCCls));
                    tvValue.setText(String.format("%02d km", (int) data.getPayload()));
                    break;
                case 113:
                    tvParam.setText(getString(R.string.moduleTimeWithMILOn));
                    tvValue.setText(String.format("%02d " + getString(R.string.minutes), (int) data.getPayload()));
                    break;
                case 114:
                    tvParam.setText(getString(R.string.moduleDistWithMILOn));
                    tvValue.setText(String.format("%02d km", (int) data.getPayload()));
                    break;
                case 110:
                    tvParam.setText("->   Fuel Type:");
                    tvValue.setText((data.getPayload()).toString());
                    break;
                case 116:
                    tvParam.setText(getString(R.string.fuelLeft));
                    // The value is suffixed with the item's tag when it has one; otherwise "%" is
                    // used, e.g. payload 40 with no tag shows "40%".
                    tvValue.setText(String.format("%s%s", data.getPayload().toString(), data.getTag() != null ? data.getTag() : "%"));
                    break;
                    // Any unlisted type still gets a row, labelled "Other", with its raw payload.
                    default:
                        tvParam.setText("->   Other:");
                        tvValue.setText((data.getPayload()).toString());
                        break;
             }

            layout.addView(tvParam);
            layout.addView(tvValue);
            moduleDatasLayout.addView(layout);
        }
    }

    /**
     * Runs after every function that arrives, but adds the functions button at most once. The
     * button goes at the end of the data container, after the DTC row if that row already exists.
     */
    private void showFirebaseFunctions() {
        AppLog.error(tag, "setFirebaseFunctions count: " + functions.size());
        LinearLayout moduleDatasLayout = (LinearLayout)findViewById(R.id.moduleData);

        // fixed id so the functions button is added only once
        if (moduleDatasLayout.findViewById(144197) == null) {
            AppLog.error(tag, "setFirebaseFunctions");
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    1.0f
            );

            int margin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()));
            buttonParams.setMargins(margin, margin, margin, margin);
            LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The view is inflated with no parent, so its layout params are not applied;
            // buttonParams is set explicitly instead.
            View v = vi.inflate(R.layout.function, null);
            Button moduleFunctions = v.findViewById(R.id.functionsButton);
            moduleFunctions.setLayoutParams(buttonParams);
            moduleFunctions.setId(144197);
            moduleDatasLayout.addView(moduleFunctions);
        }
    }

    @SuppressLint("DefaultLocale")
    private void showDtcButtons(ArrayList<DiagnosticModule.DtcRecord> dtcRecords) {
        AppLog.error(tag, "setModuleDataToView DtcCount:" + dtcRecords.size());
        LinearLayout moduleDatasLayout = (LinearLayout)findViewById(R.id.moduleData);

        RelativeLayout.LayoutParams buttonParamsContaner = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        // A 10 dp margin in pixels, applied both to the row container and to each button.
        int margin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()));
        buttonParamsContaner.setMargins(margin, margin, margin, margin);
        LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // With equal weight 1, the three buttons share the row width evenly.
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1.0f
        );
        buttonParams.setMargins(margin, margin, margin, margin);

        LinearLayout buttonLayout = new LinearLayout(this);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        buttonLayout.setLayoutParams(buttonParamsContaner);

        View v = vi.inflate(R.layout.dtclist, null);
        Button dtcButton = v.findViewById(R.id.dtcList);
        // The count shown is one less than the list size, and one record or none counts as no
        // DTCs. For example, 3 records give "(2)" and an enabled button, while 1 record gives the
        // disabled no-DTC label.
        if (dtcRecords.size() > 1) {
            dtcButton.setText( String.format("%s\n(%d)", getString(R.string.dtcList), dtcRecords.size() - 1));
            dtcButton.setEnabled(true);
        }
        else {
            dtcButton.setText(getString(R.string.nodtcfound));
            dtcButton.setEnabled(false);
        }
        dtcButton.setLayoutParams(buttonParams);
        buttonLayout.addView(dtcButton);

        v = vi.inflate(R.layout.rescan, null);
        Button rescan = v.findViewById(R.id.rescanButton);
        rescan.setLayoutParams(buttonParams);
        rescan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ScrollView)findViewById(R.id.moduleDatasScroll)).fullScroll(ScrollView.FOCUS_UP);
                showProgressWithMessage(getString(R.string.ConnectingTitle), getString(R.string.ModuleConnecting));
                // Request code 7 with the module id. The old rows stay until showModuleData clears
                // them on the next connect callback.
                sendToService(7, moduleId);
            }
        });
        rescan.setText(String.format("%s\n", getString(R.string.rescan)));
        buttonLayout.addView(rescan);

        v = vi.inflate(R.layout.emailbutton, null);
        Button dtcToEmail = v.findViewById(R.id.buttonEmail);
        dtcToEmail.setLayoutParams(buttonParams);
        buttonLayout.addView(dtcToEmail);

        moduleDatasLayout.addView(buttonLayout);
        // Closes the progress dialog shown before the module was requested or rescanned, since
        // this is the last step of building the view.
        dismissProgress();
    }

    /**
     * Takes a View so it can serve as a click handler. It passes only the module id to the DTC
     * list screen.
     */
    public void showDTCDataClick(View view) {
        Intent startDtcList = new Intent(context, ActivityDTCList.class);
        startDtcList.putExtra("module", moduleId);
        startActivity(startDtcList);
    }

    public void clearDTCDataClick(View view) {
        showProgressWithMessage("Clear DTC", "Clear DIT, Wait");
        // Request code 19 carries no payload, and the progress dialog stays up until something
        // calls dismissProgress.
        sendToService(19, null);
    }

    /**
     * Builds a plain-text report and offers it to an email app through a chooser. It does nothing
     * before a module has connected.
     */
    public void saveOrSendClick(View view) {
        if(obdModule != null) {
            // Reuses the header text built in onModuleConnected, so it has the same label and
            // address format.
            String moduleInformations = ((TextView) findViewById(R.id.moduleName)).getText().toString() + "\n\n";
            if(vehicleId != null)
                moduleInformations += String.format("%s: %s\n\n", getString(R.string.VIN), vehicleId.toString());
            for (DiagnosticModule.ModuleData data : obdModule.getModuleDatas()) {
                // Only the identifier, distance, time, power and torque types are written. Types
                // 110, 115, 116 and unknown types are left out of the report, though they appear
                // on screen.
                switch (data.getType()) {
                    case 100:
                        moduleInformations += String.format("%s: %s\n\n", getString(R.string.moduleNameorEngineType), (data.getPayload()).toString());
                        break;
                    case 101:
                        moduleInformations += String.format("%s: %s\n\n", getString(R.string.moduleVin), (data.getPayload()).toString());
                        break;
                    case 102:
                        moduleInformations += String.format("%s: %s\n\n", getString(R.string.moduleSupplierData), (data.getPayload()).toString());
                        break;
                    case 103:
                        moduleInformations += String.format("%s: %s\n\n", getString(R.string.moduleWorhShopCode), (data.getPayload()).toString());
                        break;
                    case 104:
                        moduleInformations += String.format("%s: %s\n\n", getString(R.string.moduleProgrammingDate), (data.getPayload()).toString());
                        break;
                    case 105:
                        moduleInformations += String.format("%s: %s\n\n", getString(R.string.moduleHWNo1), (data.getPayload()).toString());
                        break;
                    case 106:
                        moduleInformations += String.format("%s: %s\n\n", getString(R.string.moduleHWNo2), (data.getPayload()).toString());
                        break;
                    case 107:
                        moduleInformations += String.format("%s: %02d km\n\n", getString(R.string.moduleOdo), (int) data.getPayload());
                        break;
                    case 108:
                        moduleInformations += String.format("%s: %02d kW / %02d KM\n\n", getString(R.string.moduleHP), (int) data.getPayload(), (int) data.getPayload() * 136 / 100);
                        break;
                    case 109:
                        moduleInformations += String.format("%s: %02d NM\n\n", getString(R.string.moduleTorque), (int) data.getPayload());
                        break;
                    case 112:
                        moduleInformations += String.format("%s: %02d " + getString(R.string.minutes) + "\n\n", getString(R.string.moduleTimeSinDTCCls), (int) data.getPayload());
                        break;
                    case 113:
                        moduleInformations += String.format("%s: %02d " + getString(R.string.minutes) + "\n\n", getString(R.string.moduleTimeWithMILOn), (int) data.getPayload());
                        break;
                    case 111:
                        moduleInformations += String.format("%s: %02d km\n\n", getString(R.string.moduleDistSinDTCCls), (int) data.getPayload());
                        break;
                    case 114:
                        moduleInformations += String.format("%s: %02d km\n\n", getString(R.string.moduleDistWithMILOn), (int) data.getPayload());
                        break;
                }
            }
            moduleInformations += String.format("%s: %02X\n\n", getString(R.string.moduleAddress), obdModule.getModuleAddress());
            moduleInformations += String.format("%s: %02X\n\n", getString(R.string.moduleAddressVirtual), obdModule.getVirtualAddress());
            // Same rule as the DTC button: size minus one is reported, and one record or fewer
            // reads as no DTCs.
            if (obdModule.getDtcs().size() > 1)
                moduleInformations += String.format("%s: %d\n\n", getString(R.string.dtccount), obdModule.getDtcs().size() - 1);
            else
                moduleInformations += String.format("%s\n\n", getString(R.string.nodtcfound));
            DtcDbAccess dtcDb = DtcDbAccess.getInstance(this);
            // The database stays open for all DTC lookups below and is closed once after the loop.
            dtcDb.open();
            if (obdModule.getDtcs().size() > 1) {
                moduleInformations += String.format("\n%s\n", getString(R.string.dtcList));
                for (DiagnosticModule.DtcRecord dtcRecord : obdModule.getDtcs()) {
                    // Records with a code of zero or less are skipped, so they add nothing to the
                    // report.
                    if(dtcRecord.getCode() > 0) {
                        // Descriptions are looked up under "Generic" by the record's string form.
                        // A null result is reported as unknown instead of failing.
                        String desc = dtcDb.getDtcDescription("Generic", dtcRecord.toString());
                        moduleInformations += String.format("%s\n" + getString(R.string.MilControll) + ": %s\n" + getString(R.string.dtcTypeCurrent) + ": %s\n" + getString(R.string.dtcTypeHistoric) + ": %s\n", dtcRecord.toString(), dtcRecord.isTestFailed() ? getString(R.string.yes) : getString(R.string.no), dtcRecord.isPending() ? getString(R.string.yes) : getString(R.string.no), dtcRecord.isMilRequested() ? getString(R.string.yes) : getString(R.string.no));
                        if (desc != null)
                            moduleInformations += String.format(Locale.getDefault(), "%s: %s\n", getString(R.string.dtcDesc), desc);
                        else
                            moduleInformations += String.format(Locale.getDefault(), "%s: %s\n", getString(R.string.dtcDesc), getString(R.string.unknown));
                        if (dtcRecord.isPresent()) {
                            // The status byte is looked up as two-digit uppercase hex, e.g. 8
                            // becomes "08". The returned names are resolved to string resources at
                            // runtime through getIdentifier.
                            DtcDbAccess.DtcInfo dtcInfo = dtcDb.getDtcInfo(1, String.format("%02X", dtcRecord.getStatus()));
                            int categoryIdentifier = context.getResources().getIdentifier(dtcInfo.getCategoryResource(), "string", context.getPackageName());
                            int actionIdentifier = context.getResources().getIdentifier(dtcInfo.getResource(), "string", context.getPackageName());
                            moduleInformations += String.format("%s, %s\n", getResources().getString(categoryIdentifier), getResources().getString(actionIdentifier));
                        }
                        moduleInformations += "\n\n";
                    }
                }
            }
            dtcDb.close();
            moduleInformations += "----------------------------------------------------------------------------\n";
            moduleInformations += getString(R.string.DTCReadedBy) + " " + getString(R.string.app_name) + " " + getString(R.string.version);
            Intent email = new Intent(Intent.ACTION_SEND);
            // The report goes out as an ACTION_SEND with subject and body extras and no recipient.
            email.setType("text/rfc822");
            email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " - " + getString(R.string.text_listofdtc));
            email.putExtra(Intent.EXTRA_TEXT, moduleInformations);
            try {
                // A chooser lets the user pick the app. If no activity can take the intent, a
                // short toast is shown instead of the exception propagating.
                startActivity(Intent.createChooser(email, getString(R.string.sendEmail)));
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(this, getString(R.string.noemailcli), Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void functionsButtonClick(View view) {
        // The collected functions are sent to the service with code 30 before the list screen
        // starts, along with the module id and virtual address extras.
        sendToService(30, functions);
        Intent startFunctionsList = new Intent(this, ActivityModuleFunctionsList.class);
        startFunctionsList.putExtra("module", moduleId);
        startFunctionsList.putExtra("vitAddr", virtualAddress);
        startActivity(startFunctionsList);
    }

    /**
     * Handles function-download events sent to the messenger. Code 100 carries one function, 101
     * is only logged, and 102 closes the progress dialog.
     */
    class FunctionHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            AppLog.error(tag, "FBHandler: " + msg.what);
            FBaseModuleFunction tempFunction;
            switch (msg.what) {
                case 102:
                    AppLog.error(tag, "EVENT_DownloadingDataError");
                    dismissProgress();
                    break;
                case 101:
                    AppLog.error(tag, "EVENT_DownloadingData");
                    break;
                case 100:
                    dismissProgress();
                    // msg.obj must be an FBaseModuleFunction for code 100, or this cast throws.
                    tempFunction = (FBaseModuleFunction) msg.obj;
                    AppLog.error(tag, "FBASE Function:" + tempFunction.toString());
                    Boolean addItem = false;
                    // A function with an index already in the list replaces that entry in place;
                    // otherwise it is appended. For example, receiving index "A" twice leaves one
                    // entry, holding the later object.
                    for (int i = 0; i < functions.size(); i++) {
                        if (tempFunction.getFunctionIndex().equals(functions.get(i).getFunctionIndex())) {
                            AppLog.error(tag, "Nie dodawa\u0107");
                            addItem = true;
                            functions.set(i, tempFunction);
                            // Pushing i past the end stops the loop after the first match.
                            i = functions.size() + 1;
                        }
                    }
                    if (!addItem) {
                        functions.add(tempFunction);
                    }
                    // Called after every merged function; the id check inside keeps the button
                    // single.
                    showFirebaseFunctions();
                    break;
            }
        }
    }

}
