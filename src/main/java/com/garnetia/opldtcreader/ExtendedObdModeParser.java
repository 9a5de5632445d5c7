/*
 * Builds a parser that, after ObdModeParser's constructor has registered its messages, registers
 * seven more, all to address 0x07e0 with sequence 1. Two of them override calculateValue to turn a
 * matching 0x62 response into ModuleData and return null for any other response.
 */
package com.garnetia.opldtcreader;

import com.garnetia.bluetooth.AppLog;
import com.garnetia.bluetooth.DataItem;

public class ExtendedObdModeParser extends ObdModeParser {
    public ExtendedObdModeParser(int destination)
    {
        super(destination);
        addMessage(new DataItem(0x07e0,new byte[]{}){
            @Override
            public Object calculateValue(DataItem source) {
                AppLog.error(logTag,"getMessageCalculatedValue");
                // Matches only when data has at least five bytes and starts 0x32 0x76. data[2..4]
                // form an unsigned 24-bit big-endian value, e.g. 0x01 0x02 0x03 gives 66051.
                if(source.getService()==0x62&&(source.getData().length>=5&&source.getData()[0]==0x32&&source.getData()[1]==0x76))
                {
                    int value=(source.getData()[2]&0xff)<<16|(source.getData()[3]&0xff)<<8;
                    value=value|source.getData()[4]&0xff;
                    return new ModuleData(107, value);
                }else
                    return null;
            }
        }.setSequence(1));
        addMessage(new DataItem(0x07e0,new byte[]{}){
            @Override
            public Object calculateValue(DataItem source) {
                AppLog.error(logTag,"getMessageCalculatedValue");

                // data[0] is not checked here. data[2] is scaled from 0..255 to 0..100 by integer
                // division, e.g. 0x80 (128) gives 12800/255 = 50.
                if(source.getService()==0x62&&(source.getData().length>=3&&source.getData()[1]==0x2f))
                {
                    int value=(source.getData()[2]&0xff)*100/255;
                    return new ModuleData(116, value);
                }else
                    return null;
            }
        }.setSequence(1));
        addMessage(new DataItem(0x07e0,new byte[]{}).setSequence(1));
        addMessage(new DataItem(0x07e0,new byte[]{}).setSequence(1));
        addMessage(new DataItem(0x07e0,new byte[]{}).setSequence(1));
        addMessage(new DataItem(0x07e0,new byte[]{}).setSequence(1));
        addMessage(new DataItem(0x07e0,new byte[]{}).setSequence(1));
    }
}
