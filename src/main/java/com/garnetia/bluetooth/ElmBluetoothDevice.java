/*
 * Bluetooth transport for an ELM-style adapter. It checks the adapter state and the selected MAC
 * address before opening a BluetoothConnection, sends each command followed by a terminator, and
 * reports paired and discovered devices. Results go back to the Adapter base class as numeric
 * events through sendEvent: connect() and write() raise error codes directly, while state changes
 * and received data arrive on messageHandler and are turned into events there. startListening
 * registers discoveryReceiver and stopListening unregisters it; close drops the connection, so the
 * next connect builds a new one.
 */
package com.garnetia.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;

import java.util.Set;
import java.util.regex.Pattern;

public class ElmBluetoothDevice extends Adapter {
/**
 * Null on hardware without Bluetooth, so every method checks it first; connect and startListening
 * report this as event 100.
 */
private BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
/**
 * Created on the first connect and reused by later connects until close sets it back to null.
 */
private BluetoothConnection connection;
private Context context;
public ElmBluetoothDevice(Context context,Handler notify){
    super(context,notify);
    this.context=context;
}
@Override
public void connect(){
    // The checks run in a fixed order, and the first failure reports its event and stops: no
    // adapter gives 100, adapter off gives 101, and no address or a malformed address gives 102.
    if (adapter == null) {
        sendEvent(100);
        return;
    }

    if (!adapter.isEnabled()) {
        AppLog.error("Elm327DeviceBT","BT Adapter Not Enabled");
        sendEvent(101);
        return;
    }
    if (getDeviceAddress() == null) {
        AppLog.error("Elm327DeviceBT","BT DEVICE NOT SELECTED");
        sendEvent(102);
        return;
    }
    // Get the Bluetooth Mac and then connect to the BluetoothDevice
    AppLog.error("Elm327DeviceBT","Connectiong to MAC:"+getDeviceAddress());
    // BluetoothAdapter.getRemoteDevice throws IllegalArgumentException for a malformed address, so
    // a bad address is reported as event 102 before that call is reached.
    if (!isValidAddress(getDeviceAddress())) {
        AppLog.error("Elm327DeviceBT","BT DEVICE NOT SELECTED - WRONG ADDRESS");
        sendEvent(102);
        return;
    }
    BluetoothDevice btDevice = adapter.getRemoteDevice(getDeviceAddress());
    if (this.connection == null) {
        this.connection = new BluetoothConnection(context, messageHandler);
    }
    this.connection.connect(btDevice, false);

}
@Override
public void close(){
    if(connection!=null){
        connection.close();
        connection=null;
    }
}
@Override
public void write(String message){
    AppLog.error("Elm327DeviceBT","SendMessage:"+message);
    // state 3 = connected
    if (this.connection != null && this.connection.getState() == 3) {
        // The string is encoded with the platform default charset, and the terminator goes out as
        // a second, separate write.
        this.connection.write(message.getBytes() );
        this.connection.write(ObdMessages.TERMINATOR);
    }else{
        // Uses the same event, 12, that messageHandler sends for the none or listen state, so
        // callers see a write attempted while disconnected as a not-connected state.
        sendEvent(12);
    }
}
@Override
public void enable(){
    if(adapter!=null && !adapter.isEnabled()){
        adapter.enable();
    }
}
@Override
public void startListening(){
    if (adapter == null) {
        sendEvent(100);
        return;
    }
    // BluetoothAdapter.enable is asynchronous, so the thread sleeps for 500 ms before the bonded
    // devices are read; this blocks the calling thread for that time.
    if(!adapter.isEnabled()) {
        adapter.enable();
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    // Paired devices are reported as event 104, the same event used for discovered devices, so a
    // bonded device that discovery also finds is reported twice.
    Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
    if(pairedDevices.size()>0){
        for(BluetoothDevice device : pairedDevices){
            sendEvent(104,device);
        }
    }

    IntentFilter filter = new IntentFilter();
    filter.addAction(BluetoothDevice.ACTION_FOUND);
    filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
    filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
    context.registerReceiver(discoveryReceiver,filter);
    adapter.startDiscovery();
}
@Override
public void stopListening(){
    // Event 106 is sent here only when a discovery was actually cancelled, since the finished
    // broadcast is not received once the receiver is unregistered below.
    if(adapter!=null && adapter.isDiscovering()){
        adapter.cancelDiscovery();
        AppLog.error("Elm327DeviceBT","cancelDiscovery()");
        sendEvent(106);
    }
    try {
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
        // for example when stopListening runs without a prior startListening or runs twice, so
        // that case is ignored.
        context.unregisterReceiver(discoveryReceiver);
    }catch (IllegalArgumentException ignore){}
}
private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
            AppLog.error("DeviceReceiver", "ACTION_DISCOVERY_STARTED");
            sendEvent(105);

        }else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            AppLog.error("DeviceReceiver", "ACTION_DISCOVERY_FINISHED");
            sendEvent(106);
        } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            BluetoothDevice device=intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            AppLog.error("DeviceReceiver","FOUNDED BT DEVICE:"+device.getName()+" Address:["+device.getAddress()+"] ("+device.getBondState()+")");
            sendEvent(104,device);
        }
    }
};
private boolean isValidAddress(String mac) {
    // Six upper-case hex pairs joined by ':', e.g. "00:11:22:AA:BB:CC", the only form that
    // getRemoteDevice takes.
    return Pattern.compile("^([A-F0-9]{2}:){5}[A-F0-9]{2}$").matcher(mac).find();
}
/**
 * Turns BluetoothConnection messages into events. msg.what 1 is a state change in arg1 (0 or 1
 * gives 12, 2 gives 10, 3 gives 11), 2 is received data, 3 echoes a write, 4 and 5 are only
 * logged, and 6 becomes event 15.
 */
private final Handler messageHandler = new Handler() {

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                switch (msg.arg1) {
                    case 0:
                    case 1:
                        AppLog.error("Elm327DeviceBT","STATE NONE");
                        sendEvent(12);
                        break;
                    case 2:
                        AppLog.error("Elm327DeviceBT","STATE CONNECTING");
                        sendEvent(10);
                        break;
                    case 3:
                        AppLog.error("Elm327DeviceBT","STATE CONNECTED");
                        sendEvent(11);
                        break;
                }
                break;
            case 3:
                byte[] writeBuf = (byte[]) msg.obj;
                // The echoed bytes are decoded with the platform default charset and only logged,
                // not passed on as an event.
                String writeMessage = new String(writeBuf);
                AppLog.error("Elm327DeviceBT","Write Message: "+writeMessage);
                break;
            case 2:
                byte[] readBuf = (byte[]) msg.obj;
                // Only the first arg1 bytes of the buffer hold data: a 1024-byte buffer with arg1
                // = 4 yields a 4-character string, which is passed on as event 14.
                String readMessage = new String(readBuf, 0, msg.arg1);
                AppLog.error("Elm327DeviceBT","Read Message: "+readMessage);
                sendEvent(14,readMessage);
                break;
            case 4:
                String connectedDeviceName = msg.getData().getString("device_name");
                AppLog.error("Elm327DeviceBT","ConnectedDevice :"+connectedDeviceName);
                break;
            case 5:
                String message = msg.getData().getString("toast");
                AppLog.error("Elm327DeviceBT","Message TOAST: "+message);
                break;
            case 6:
                sendEvent(15);
                break;
        }
    }
};
}
