/*
 * Defines the base for a device link that reports what happens to it as numbered Android Handler
 * messages. Subclasses override the connect, write, enable and listening hooks, which do nothing
 * here, and call sendEvent to notify the Handler given to the constructor. The connector builds
 * its adapter with its own EventHandler, so these events drive its state machine.
 */
package com.garnetia.bluetooth;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public abstract class Adapter {
    
    public int status = 0;
    private String deviceAddress;
    private Handler handler;
    
    public Adapter(Context context, Handler handler){
        this.handler = handler;
    }
    
    public void setDeviceAddress(String address){
        deviceAddress = address;
    }
    
    public String getDeviceAddress(){
        return deviceAddress;
    }
    
    public void connect() {}
    
    public void close(){
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    public void write(String message){}
    
    /**
     * Posts the code as Message.what with an empty Bundle attached. The Handler runs it later on
     * its own Looper thread, not on the caller's thread.
     */
    public void sendEvent(int eventCode){
        Message msg = handler.obtainMessage(eventCode);
        Bundle bundle = new Bundle();
        msg.setData(bundle);
        handler.sendMessage(msg);
    }
    /**
     * Behaves the same as the Object overload, with the string carried in Message.obj.
     */
    public void sendEvent(int eventCode, String data){
        Message msg = handler.obtainMessage(eventCode, data);
        Bundle bundle = new Bundle();
        msg.setData(bundle);
        handler.sendMessage(msg);
    }
    
    public void sendEvent(int eventCode, Object data){
        Message msg = handler.obtainMessage(eventCode, data);
        Bundle bundle = new Bundle();
        msg.setData(bundle);
        handler.sendMessage(msg);
    }
    
    public void enable(){}

    public void startListening() {}
    
    public void stopListening() {}
}
