/*
 * Screen that lists the trouble codes of one vehicle module. It starts the ELM service and, once
 * registered as a client, asks the service with command 18 for the module id taken from the
 * launching intent. When the service reports the module connected, it fills in the header and
 * builds one card per code, reading descriptions and status details from DtcDbAccess. The rescan
 * and clear actions send commands 7 and 19 and show a progress dialog, which showDtcList dismisses
 * when it next redraws the list. The remaining service callbacks do nothing here.
 */
package com.garnetia.opldtcreader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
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

import com.garnetia.bluetooth.AppLog;

import java.util.ArrayList;

public class ActivityDTCList extends ActivityELM327Service
{
    /**
     * Stays 0 when the intent has no extras, and is 0x7e8 when extras exist but hold no "module"
     * key.
     */
    private int moduleId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.tag="DTCList";
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dtclist);
        this.context=this;
        this.startElmService();
                Bundle extras = getIntent().getExtras();
                if (extras != null) {
                    AppLog.error(this.tag,"bundle not null");

                    this.moduleId = extras.getInt("module", 0x7e8);


                }
        this.loadAds();
    }
    @Override
    public void onVinRead(Object message){

    }
    @Override
    @SuppressLint("DefaultLocale")
    public void onModuleConnected(Object module){
        AppLog.error(this.tag,"serviceObdModuleConnected");
        DiagnosticModule cModule=(DiagnosticModule) module;
        ModuleCategory category = new ModuleCategory(this,cModule.getCategory());
        TextView moduleName = (TextView)findViewById(R.id.moduleName);
        // The count shown is one less than the list size and matches the clear button label, so 4
        // records display as (3).
        moduleName.setText(String.format("%s\n%s\n(%d)", category.getLabel(), getString(R.string.dtcListinModule), cModule.getDtcs().size()-1));
        ImageView imgView =(ImageView) findViewById(R.id.moduleLogo);
        imgView.setImageDrawable(category.getIcon());
        this.showDtcList(cModule.getDtcs());
    }
    @Override
    public void onElmResponse(Object response){

    }
    @Override
    public void onModuleFound(Object modules){

    }
    @Override
    public void onDeviceFound(Object message){

    }
    @Override
    public void onDeviceNotSelected(){

    }
    @Override
    public void onWifiNotSelected(){

    }
    @Override
    public void showDeviceSelectionDialog(){

    }
    @Override
    public void onBluetoothUnavailable(){

    }
    @Override
    public void onClientRegistered(){
        // Sends command 18 with the module id read in onCreate to the service.
        this.sendToService(18,this.moduleId);

    }
    @SuppressLint("DefaultLocale")
    private void showDtcList(ArrayList<DiagnosticModule.DtcRecord> dtcs){
        AppLog.error(this.tag,"setModuleDataToView DtcCount:"+dtcs.size());
        LinearLayout mdata = (LinearLayout)findViewById(R.id.moduleData);
        // Clears the old views first, so a rescan replaces the list instead of adding to it.
        mdata.removeAllViews();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Converts 10 dp into pixels for all margins, for example 30 px at a display density of
        // 3.0.
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        params.setMargins(px,px,px,px);
        // The database stays open for the whole loop and is closed just before the progress dialog
        // is dismissed.
        DtcDbAccess db = DtcDbAccess.getInstance(this);
        db.open();
        LayoutInflater inflater =(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Weight 1 on both buttons makes the clear and rescan buttons share the row equally.
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1);
        params2.setMargins(px,px,px,px);
        LinearLayout buttonsRow = new LinearLayout(this);
        buttonsRow.setOrientation(LinearLayout.HORIZONTAL);
        buttonsRow.setLayoutParams(params);
        for(DiagnosticModule.DtcRecord d:dtcs){
            // Records with a code of 0 or less get no card.
            if(d.getCode()>0) {
                View view = inflater.inflate(R.layout.dtclayout, (ViewGroup) findViewById(R.id.wifi_list));
                view.setLayoutParams(params);
                // The description is looked up under "Generic" by the code's text form; a null
                // result shows the unknown string below.
                String dtcDesc=db.getDtcDescription("Generic",d.toString());
                ((TextView) view.findViewById(R.id.dtcNo)).setText(d.toString());
                // Only valid records show the type field. A failed test sets the current
                // background and the MIL icon, a pending record reveals dtcTypeDesc, and a MIL
                // request then overwrites that same field with the historic text and colour.
                if(d.isValid()) {
                    TextView tType = (TextView) view.findViewById(R.id.dtcType);
                    TextView tTitleType = (TextView) view.findViewById(R.id.dtcTypeTitle);
                    tType.setText(String.format("%02X", d.getType()));
                    tType.setVisibility(View.VISIBLE);
                    tTitleType.setVisibility(View.VISIBLE);
                    if(d.isTestFailed()) {

                        view.setBackground(getResources().getDrawable(R.drawable.dtccurrent));
                        view.findViewById(R.id.dtcMilIco).setVisibility(View.VISIBLE);
                    }
                    if(d.isPending()){
                        view.findViewById(R.id.dtcTypeDesc).setVisibility(View.VISIBLE);
                    }
                    if(d.isMilRequested()){
                        TextView dtcType = (TextView) view.findViewById(R.id.dtcTypeDesc);
                        dtcType.setText(getString(R.string.dtcTypeHistoric));
                        // Resources.getColor(int, Theme) exists only from API 23, so older
                        // versions use the single-argument form.
                        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.M) {
                            dtcType.setTextColor(getResources().getColor(R.color.historicDTCColor, null));
                        }else{
                            dtcType.setTextColor(getResources().getColor(R.color.historicDTCColor));
                        }
                        dtcType.setVisibility(View.VISIBLE);
                    }

                }
                TextView dtDesc = (TextView)view.findViewById(R.id.dtcDesc);
                if (dtcDesc != null) {
                    dtDesc.setText(dtcDesc);
                }else{
                    dtDesc.setText(getText(R.string.unknown));
                }
                dtDesc.setVisibility(View.VISIBLE);
                if(d.isPresent()) {
                    // The status byte is formatted as two upper-case hex digits as the lookup key,
                    // so status 8 becomes "08".
                    DtcDbAccess.DtcInfo di = db.getDtcInfo(1, String.format("%02X", d.getStatus()));

                    if (di != null) {
                        // getIdentifier returns 0 when no string resource has that name, and then
                        // the text stored in the database is shown instead.
                        int catResource =this.context.getResources().getIdentifier(di.getCategoryResource(), "string", this.context.getPackageName());
                        int descResource=this.context.getResources().getIdentifier(di.getResource(), "string", this.context.getPackageName());
                        TextView dType = (TextView) view.findViewById(R.id.dtcCategory);
                        TextView dSubType = (TextView) view.findViewById(R.id.dtcSubType);
                        if(catResource>0) {
                            dType.setText(getResources().getString(catResource));
                        }else{
                                dType.setText(di.getCategoryName());
                        }
                        dType.setVisibility(View.VISIBLE);
                        if(descResource>0) {
                            dSubType.setText(getResources().getString(descResource));
                        }else {
                            dSubType.setText(di.getTypeDesc());
                        }
                        dSubType.setVisibility(View.VISIBLE);
                    }
                    TextView tStatus = (TextView) view.findViewById(R.id.dtcStatus);
                    TextView tTitleStatus = (TextView) view.findViewById(R.id.dtcStatusTitle);
                    tStatus.setText(String.format("%02X", d.getStatus()));
                    tStatus.setVisibility(View.VISIBLE);
                    tTitleStatus.setVisibility(View.VISIBLE);
                }
                mdata.addView(view);
            }
        }
        // Inflated without a parent, so its layout comes only from params2, which is set further
        // down.
        View clearButton=inflater.inflate(R.layout.dtcclearbutton,null);
        Button buttonClear = (Button)clearButton.findViewById(R.id.dtcClear);
        // The button is enabled only when the list holds more than one record: 3 records give the
        // label (2), while a single record shows the no-codes text with the button disabled.
        if(dtcs.size()>1) {
            buttonClear.setText(String.format("%s\n(%d)", getString(R.string.clearDTC), dtcs.size()-1));
            buttonClear.setEnabled(true);
        }else{
            buttonClear.setText(getString(R.string.nodtcfound));
            buttonClear.setEnabled(false);
        }
        buttonsRow.addView(buttonClear);
        View reScan=inflater.inflate(R.layout.rescan,null);
        Button buttonReScan = (Button) reScan.findViewById(R.id.rescanButton);
                buttonReScan.setLayoutParams(params2);
                buttonReScan.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((ScrollView)findViewById(R.id.moduleDatasScroll)).fullScroll(ScrollView.FOCUS_UP);
                        // Scrolls to the top, shows progress, then sends command 7 with the
                        // current module id; the progress dialog is dismissed when showDtcList
                        // runs again.
                        ActivityDTCList.this.showProgressWithMessage(ActivityDTCList.this.getString(R.string.ConnectingTitle),ActivityDTCList.this.getString(R.string.ModuleConnecting));
                        ActivityDTCList.this.sendToService(7,ActivityDTCList.this.moduleId);
                    }
                });
        buttonClear.setLayoutParams(params2);
        buttonsRow.addView(buttonReScan);
        mdata.addView(buttonsRow);
        db.close();
        this.dismissProgress();
    }
    /**
     * Shows progress, then sends command 19 with no argument; the dialog is dismissed when
     * showDtcList next runs.
     */
    public void clearDTCDataClick(View v){
        this.showProgressWithMessage(this.getString(R.string.clearingDTC),this.getString(R.string.operationinProgress));
                this.sendToService(19,null);
                ((ScrollView)this.findViewById(R.id.moduleDatasScroll)).fullScroll(ScrollView.FOCUS_UP);
    }

}
