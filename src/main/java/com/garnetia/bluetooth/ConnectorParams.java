/*
 * Holds the connection settings that ELM327Connector.connect reads, with defaults such as a 500 ms
 * delay and 3 retries. Every setter returns this, so settings can be chained in one expression.
 * toString prints every field for logging.
 */
package com.garnetia.bluetooth;

public class ConnectorParams {
    private String deviceAddress = "";            //BT - device address
    private int tcpPort = 0;
    private int connectionTimeout = 0;
    private boolean adapterAutoEnable = false;
    /**
     * 1 selects Bluetooth and 2 selects WiFi, as toString labels them. Any other value makes
     * connect send event 0 and build no adapter.
     */
    private int deviceType = 0;
    /**
     * The connector retries only while its failure count, incremented first, stays below this
     * value. With 3, the first two failures retry and the third gives up. A value of 0 or 1 means
     * there is no reconnect.
     */
    private int connectionTry = 0;
    private int atTimeout = 1000;
    /**
     * Milliseconds the connector sleeps after connecting. Between reconnect tries it waits at
     * least 500 ms, even when this value is lower.
     */
    private int connectionDelay = 500;
    private boolean interfaceTest = false;
    /**
     * Becomes the connector's maxRetries. Because the retry counter starts at 1, a value of 3 lets
     * the reply timer expire three times before the connector gives up. Nothing is rewritten
     * between expirations.
     */
    private int retries = 3;
    
    public ConnectorParams setDeviceType(int deviceType){
        this.deviceType = deviceType;
        return this;
    }
    
    public ConnectorParams setDeviceAddress(String deviceAddress){
        this.deviceAddress = deviceAddress;
        return this;
    }
    
    public ConnectorParams setTcpPort(int port){
        this.tcpPort = port;
        return this;
    }
    
    public ConnectorParams setAdapterAutoEnable(boolean autoEnable) {
        this.adapterAutoEnable = autoEnable;
        return this;
    }
    
    public ConnectorParams setInterfaceTest(boolean interfaceTest){
        this.interfaceTest = interfaceTest;
        return this;
    }
    
    public ConnectorParams setConnectionTry(int maxTry){
        this.connectionTry = maxTry;
        return this;
    }
    
    public ConnectorParams setAtTimeout(int timeout){
        this.atTimeout = timeout;
        return this;
    }
    
    public ConnectorParams setConnectionDelay(int delay){
        this.connectionDelay = delay;
        return this;
    }
    
    public String getDeviceAddress(){
        return deviceAddress;
    }

    public boolean isAdapterAutoEnable() {
        return adapterAutoEnable;
    }

    public int getDeviceType() {
        return deviceType;
    }
    
    public int getConnectionTry(){
        return connectionTry;
    }
    
    public boolean isInterfaceTest(){
        return interfaceTest;
    }
        
    @Override
    public String toString(){
        // deviceType is rendered by the same 1/2 mapping that connect switches on.
        return  "ELM327ConnectorParams:\n"
                + "deviceType: " + ((deviceType == 1)? "BT":((deviceType == 2)? "WiFi":"Unknown"))+ "\n"
                + "deviceAddress: " + deviceAddress + "\n"
                + "tcpPort:" + tcpPort + "\n"
                + "connectionTimeout:" + connectionTimeout + "\n"
                + "adapterAutoEnable:" + adapterAutoEnable + "\n"
                + "connectionTry:" + connectionTry + "\n"
                + "connectionDely:" + connectionDelay + "\n"
                + "at_timeout:" + atTimeout + "\n"
                + "interfaceTest" + interfaceTest;
    }

    public int getConnectionDelay() {
        return connectionDelay;
    }

    public int getRetries() {
        return retries;
    }
}
