/*
 * Holds fixed DataItem request definitions as static constants, built once when the class loads.
 * Most pair address 0x07e0 with byte 1 and a one-byte payload, some with a unit set through the
 * chained setUnit. The VIN item instead uses address 0x07df and a sequence of 3, and overrides
 * parseValue to turn a raw response into text.
 */
package com.garnetia.opldtcreader;

import com.garnetia.bluetooth.DataItem;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public final class ObdCommandConstants {
    /**
     * Unlike the other items, uses address 0x101 with byte 0x3e and an empty payload.
     */
    public static final DataItem testerPresent=new DataItem (0x101,(byte)0x3e,new byte[]{});
    public static final DataItem fuelSystemStatus=new DataItem (0x07e0,(byte)1,new byte[]{3}){
        @Override
        public Object parseValue(byte[] value) {
            return 0;
        }
    };
    /**
     * The payload 04 is an octal literal equal to 4; a digit of 8 or 9 after the leading zero
     * would not compile.
     */
    public static final DataItem engineLoad=new DataItem (0x07e0,(byte)1,new byte[]{04}){
        @Override
        public Object parseValue(byte[] value) {
            return 0;
        }
    }.setUnit("%");
    public static final DataItem absoluteLoad=new DataItem (0x07e0,(byte)1,new byte[]{0x43}){
        @Override
        public Object parseValue(byte[] value) {
            return 0;
        }
    }.setUnit("%");
    /**
     * 05 is octal as well, equal to 5.
     */
    public static final DataItem coolantTemperature=new DataItem (0x07e0,(byte)1,new byte[]{05}){
        @Override
        public Object parseValue(byte[] value) {
            return 0;
        }
    }.setUnit("");
    public static final DataItem fuelPressure=new DataItem (0x07e0,(byte)1,new byte[]{0x0a}){
        @Override
        public Object parseValue(byte[] value) {
            return 0;
        }
    }.setUnit("");
    /**
     * Payload bytes in this list mix decimal and hex: 12 here is 0x0c, and 13, 17, 31, 47, 70 and
     * 90 below are 0x0d, 0x11, 0x1f, 0x2f, 0x46 and 0x5a.
     */
    public static final DataItem engineRpm=new DataItem (0x07e0,(byte)1,new byte[]{12}){
        @Override
        public Object parseValue(byte[] value) {
            return 0;
        }
    }.setUnit("");
    public static final DataItem vehicleSpeed=new DataItem (0x07e0,(byte)1,new byte[]{13}){
        @Override
        public Object parseValue(byte[] value) {
            return 0;
        }
    }.setUnit("");
    public static final DataItem throttlePosition=new DataItem (0x07e0,(byte)1,new byte[]{17}){
        @Override
        public Object parseValue(byte[] value) {
            return 0;
        }
    }.setUnit("%");
    public static final DataItem runTimeSinceStart=new DataItem (0x07e0,(byte)1,new byte[]{31}){
        @Override
        public Object parseValue(byte[] value) {
            return 0;
        }
    };
    public static final DataItem fuelRailPressure=new DataItem (0x07e0,(byte)1,new byte[]{0x22}){
        @Override
        public Object parseValue(byte[] value) {
            return 0;
        }
    }.setUnit("");
    public static final DataItem fuelLevel=new DataItem (0x07e0,(byte)1,new byte[]{47}){
        @Override
        public Object parseValue(byte[] value) {
            return 0;
        }
    }.setUnit("%");
    public static final DataItem barometricPressure=new DataItem (0x07e0,(byte)1,new byte[]{0x33}){
        @Override
        public Object parseValue(byte[] value) {
            return 0;
        }
    }.setUnit("");
    public static final DataItem controlModuleVoltage=new DataItem (0x07e0,(byte)1,new byte[]{0x42}){
        @Override
        public Object parseValue(byte[] value) {
            return 0;
        }
    }.setUnit("");
    public static final DataItem ambientTemperature=new DataItem (0x07e0,(byte)1,new byte[]{70}){
        @Override
        public Object parseValue(byte[] value) {
            return 0;
        }
    }.setUnit("");
    public static final DataItem fuelType=new DataItem (0x07e0,(byte)1,new byte[]{0x51}){
        @Override
        public Object parseValue(byte[] value) {
            return 0;
        }
    };
    public static final DataItem acceleratorPedalPosition=new DataItem (0x07e0,(byte)1,new byte[]{90}){
        @Override
        public Object parseValue(byte[] value) {
            return 0;
        }
    }.setUnit("%");
    public static final DataItem oilTemperature=new DataItem (0x07e0,(byte)1,new byte[]{0x5c}){
        @Override
        public Object parseValue(byte[] value) {
            return 0;
        }
    }.setUnit("");
    public static final DataItem fuelRate=new DataItem (0x07e0,(byte)1,new byte[]{0x5e}){
        @Override
        public Object parseValue(byte[] value) {
            return 0;
        }
    }.setUnit("");
    public static final DataItem engineTorque=new DataItem (0x07e0,(byte)1,new byte[]{0x62}){
        @Override
        public Object parseValue(byte[] value) {
            return 0;
        }
    }.setUnit("%");
    public static final DataItem referenceTorque=new DataItem (0x07e0,(byte)1,new byte[]{0x63}){
        @Override
        public Object parseValue(byte[] value) {
            return 0;
        }
    }.setUnit("");
    /**
     * Built with the four-argument constructor, like the VIN item below: an extra 0x01 before byte
     * 0x04, and an empty payload.
     */
    public static final DataItem clearDiagnosticCodes=new DataItem (0x07e0,0x01,(byte)0x04,new byte[]{});
    public static final DataItem vehicleIdentificationNumber=new DataItem (0x07df,0x02,(byte)0x09,new byte[]{0x02}){
        @Override
        public Object parseValue(byte[] value) {
            List<Byte> vinList=new ArrayList<>();
            for (byte b:value)
            {
                // Since b is a signed byte, this test keeps exactly 0x30 to 0x7f; bytes of 0x80
                // and up are negative and dropped. For example, {0x02, 0x41, 0x31} gives "A1".
                boolean isVinChar=b>=0x30&&b<=0x90;
                if(isVinChar) {
                    vinList.add(b);
                }
            }
            byte[] vin=new byte[vinList.size()];
            for(int i=0;i<vinList.size();i++){vin[i]=vinList.get(i);}
            // If decoding throws, the initial value is returned. US-ASCII is a charset every Java
            // platform must support.
            String vinText="";
            try{
                 vinText=new String(vin,"US-ASCII");
            }catch (UnsupportedEncodingException e){e.printStackTrace();}
            return vinText;
        }
    }.setSequence(3);


}
