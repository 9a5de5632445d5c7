/*
 * Turns diagnostic responses from one vehicle module into ModuleData entries tagged with numeric
 * ids. The constructor sets a tester-present message and registers request DataItems to 0x07e0.
 * Three of these override calculateValue: two check a response's service byte and leading data
 * bytes and return null when they don't match, and the third always returns a value.
 * onStatusMessage keys on the first two data bytes and onDataMessage on the first. Each decodes
 * the rest and passes the result to addModuleDataItem, except the 0xB0 response, which sets the
 * virtual address and category. getStartCommunication builds the opening command from the tester
 * address.
 */
package com.garnetia.opldtcreader;

import com.garnetia.bluetooth.AppLog;
import com.garnetia.bluetooth.DataItem;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class ObdModeParser extends DiagnosticModule {
    public ObdModeParser(int destination)
    {
        super(destination);
        setTesterPresentMessage(new DataItem(getTesterAddress(),
                new byte[]{0x01, 0x3e}));
        addMessage(new DataItem(0x07e0,new byte[]{}));
        addMessage(new DataItem(0x07e0,new byte[]{}).setSequence(1));
        addMessage(new DataItem(0x07e0,new byte[]{}).setSequence(1));
        addMessage(new DataItem(0x07e0,new byte[]{}){
            @Override
            public Object calculateValue(DataItem source) {
                AppLog.error(logTag,"getMessageCalculatedValue");
                // Folds every byte from getBytes(1) into a long, big-endian. The mask keeps the
                // low 32 bits, so with more than four bytes only the last four count, e.g. 0x12
                // 0x34 0x56 0x78 0x9a gives 0x3456789a. No service or prefix check is made, so any
                // response yields id 115.
                long value=0;
                byte [] values=source.getBytes(1);
                for(byte b:values)
                {
                    value=value<<8|b&0xff;
                    AppLog.error(logTag,"moduleDatas.add  PARTNO: "+ value);
                }
                value&=0x00000000ffffffffL;
                return  new ModuleData(115, value);
            }
        }.setSequence(1));
        addMessage(new DataItem(0x07e0,new byte[]{}).setSequence(1));
        addMessage(new DataItem(0x07e0,new byte[]{}));
        addMessage(new DataItem(0x07e0,new byte[]{}));
        addMessage(new DataItem(0x07e0,new byte[]{}));
        addMessage(new DataItem(0x07e0,new byte[]{}){
            @Override
            public Object calculateValue(DataItem source) {
                AppLog.error(logTag,"getMessageCalculatedValue");
                // Needs service 0x5a, at least five data bytes and 0xdf first. data[1..4] form a
                // 32-bit big-endian int that is divided by 64, e.g. 0x00 0x00 0x10 0x00 gives
                // 4096/64 = 64. A data[1] of 0x80 or more makes the int negative, and the division
                // then rounds toward zero. The 0xDF case in onDataMessage yields the same id 107.
                if(source.getService()==0x5a&&(source.getData().length>=5&&source.getData()[0]==(byte) 0xdf))
                {
                    int value=(source.getData()[1]&0xff)<<8|source.getData()[2]&0xff;
                    value=value<<8|source.getData()[3]&0xff;
                    value=value<<8|source.getData()[4]&0xff;
                    value=value/64;
                    return new ModuleData(107, value);
                }else
                return null;
            }
        });
        addMessage(new DataItem(0x07e0,new byte[]{}){
            @Override
            public Object calculateValue(DataItem source) {
                AppLog.error(logTag,"getMessageCalculatedValue");
                // Needs service 0x62, at least six data bytes and 0x90 0xf8 first. data[2] is
                // scaled by 100/128, so 0x40 gives 50 and 0xff gives 199; the result is stored
                // with unit %.
                if(source.getService()==0x62&&(source.getData().length>=6&&source.getData()[0]==(byte) 0x90&&source.getData()[1]==(byte) 0xf8))
                {
                    int value=(source.getData()[2]&0xff)*100/128;
                    return new ModuleData(117, value,"%");
                }else
                return null;
            }
        }.setSequence(1));
    }

    @Override
    public void onStatusMessage(DataItem message)
    {
        // The key is formed from data[0] and data[1] without masking, so a data[1] of 0x80 or more
        // sign-extends to a negative key that matches no case, and the message is only logged.
        // Every case but 0x0051 reads data[2] and data[3], so those cases need at least four data
        // bytes.
        AppLog.error(logTag,"diagnostic mode 0x62, PID:"+ (message.getData()[0]<<8|message.getData()[1]));
        switch (message.getData()[0]<<8|message.getData()[1]) {
            case 0x0021:
                AppLog.error(logTag, "moduleDatas.add 0x0021, Distance traveled with malfunction indicator lamp (MIL) on");
                // Each case joins data[2] and data[3] into an unsigned 16-bit big-endian value,
                // e.g. 0x01 0x2c gives 300.
                addModuleDataItem(new ModuleData(114, ((message.getData()[2]&0xff) << 8 | (message.getData()[3]&0xff))));
                break;
            case 0x0031:
                AppLog.error(logTag, "moduleDatas.add 0x0031, Distance since DTC Clear");
                addModuleDataItem(new ModuleData(111, ((message.getData()[2]&0xff) << 8 | message.getData()[3]&0xff)));
                break;
            case 0x0063:
                AppLog.error(logTag, "moduleDatas.add 0x0063, torque");
                addModuleDataItem(new ModuleData(109, ((message.getData()[2]&0xff) << 8 | (message.getData()[3]&0xff))));
                break;
            case 0x004d:
                AppLog.error(logTag, "moduleDatas.add 0x0063, Time run with MIL on");
                addModuleDataItem(new ModuleData(113, ((message.getData()[2] & 0xff) << 8 | (message.getData()[3] & 0xff))));
                break;
            case 0x004e:
                AppLog.error(logTag, "moduleDatas.add 0x004E Time since DTC Clear: "+((message.getData()[2] << 8|message.getData()[3]) & 0xffff));
                AppLog.error(logTag, "moduleDatas.add 0x004E Time since DTC Clear: B0 "+String.format("",message.getData()[2]));
                AppLog.error(logTag, "moduleDatas.add 0x004E Time since DTC Clear: B1 "+String.format("",message.getData()[3]));
                AppLog.error(logTag, "moduleDatas.add 0x004E Time since DTC Clear: B0<<8 | B1 HEX"+String.format("", ((message.getData()[2]&0xff) << 8 | (message.getData()[3]&0xff))));
                AppLog.error(logTag, "moduleDatas.add 0x004E Time since DTC Clear: B0<<8 | B1 DEC"+String.format("", ((message.getData()[2]&0xff) << 8 | (message.getData()[3]&0xff))));
                addModuleDataItem(new ModuleData(112, ((message.getData()[2]&0xff) << 8 | message.getData()[3]&0xff)));
                break;
            case 0x0051:
                AppLog.error(logTag, "moduleDatas.add 0x0051, Fuel Type");
                // Stores one raw byte from getBytes(1) rather than a 16-bit value.
                addModuleDataItem(new ModuleData(110, message.getBytes(1)[1]));
                break;

        }
    }

    @Override
    public void onDataMessage(DataItem message) {
        // value and vinList are fresh on each call; vinList collects the filtered bytes for
        // whichever text case runs.
        int value=0;
        List <Byte> vinList=new ArrayList<>();
        // Dispatches on data[0]; a first byte with no case adds nothing.
        switch (message.getData()[0])
        {
            case 0x27:
                AppLog.error(logTag,"moduleDatas.add 0x27");
                // getBytes(1)[1] is read unsigned and doubled, so 0x64 gives 200 and 0xff gives
                // 510.
                value=(message.getBytes(1)[1]&0xff)*2;
                addModuleDataItem(new ModuleData (108, value));
                break;
            case (byte)0x90:
                AppLog.error(logTag,"moduleDatas.add 0x90");
                // b is a signed byte, so this filter keeps exactly 0x30 to 0x7f, as do the text
                // cases below.
                for (byte b:message.getBytes(1))
                {
                    boolean isVinChar=b>=0x30&&b<=0x90;
                    if(isVinChar) {
                        vinList.add(b);
                    }
                }
                byte[] vin= {0x30,0x31,0x32,0x33,0x34,0x35,0x36,0x37,0x38,0x39,0x40,0x41,0x42,0x43,0x44,0x45,0x46};
                // The 17-byte buffer starts with preset bytes and is overwritten from the front by
                // at most 17 filtered bytes. With 10 found, positions 10 to 16 keep their preset
                // values; bytes past the 17th are dropped.
                for(int i=0;i<vinList.size()&&i<17;i++){vin[i]=vinList.get(i);}
                try {
                    AppLog.error(logTag,"moduleDatas.add VIN: "+ new String(vin, "US-ASCII"));
                    addModuleDataItem(new ModuleData(101, new String(vin, "US-ASCII")));
                } catch (UnsupportedEncodingException e) {
                    AppLog.error(logTag,"moduleDatas.add VIN",e);
                }
                break;
            case (byte)0x92:
                AppLog.error(logTag,"moduleDatas.add 0x92");
                // Unlike the 0x90 case, every filtered byte from getBytes(1, getLength()-1) is
                // kept, with no length limit or padding. The 0x98 and 0x97 cases repeat this with
                // ids 103 and 100.
                for (byte b:message.getBytes(1,message.getLength()-1))
                {
                    boolean isVinChar=b>=0x30&&b<=0x90;
                    if(isVinChar) {
                        vinList.add(b);
                    }
                }
                byte[] supplierId=new byte[vinList.size()];
                for(int i=0;i<vinList.size();i++){supplierId[i]=vinList.get(i);}

                try {
                    AppLog.error(logTag,"moduleDatas.add SUPPLIERID: "+ new String(supplierId, "US-ASCII"));
                    addModuleDataItem(new ModuleData(102, new String(supplierId, "US-ASCII")));
                } catch (UnsupportedEncodingException e) {
                    AppLog.error(logTag,"moduleDatas.add SUPPLIERID",e);
                }
                break;
            case (byte)0x98:
                AppLog.error(logTag,"moduleDatas.add 0x98");
                for (byte b:message.getBytes(1,message.getLength()-1))
                {
                    boolean isVinChar=b>=0x30&&b<=0x90;
                    if(isVinChar) {
                        vinList.add(b);
                    }
                }
                byte[] shopCode=new byte[vinList.size()];
                for(int i=0;i<vinList.size();i++){shopCode[i]=vinList.get(i);}

                try {
                    AppLog.error(logTag,"moduleDatas.add SHOPCODE: "+ new String(shopCode, "US-ASCII"));
                    addModuleDataItem(new ModuleData(103, new String(shopCode, "US-ASCII")));
                } catch (UnsupportedEncodingException e) {
                    AppLog.error(logTag,"moduleDatas.add SHOPCODE",e);
                }
                break;
            case (byte)0x97:
                AppLog.error(logTag,"moduleDatas.add 0x97");
                for (byte b:message.getBytes(1,message.getLength()-1))
                {
                    boolean isVinChar=b>=0x30&&b<=0x90;
                    if(isVinChar) {
                        vinList.add(b);
                    }
                }
                byte[] name=new byte[vinList.size()];
                for(int i=0;i<vinList.size();i++){name[i]=vinList.get(i);}

                try {
                    AppLog.error(logTag,"moduleDatas.add NAME: "+ new String(name, "US-ASCII"));
                    addModuleDataItem(new ModuleData(100, new String(name, "US-ASCII")));
                } catch (UnsupportedEncodingException e) {
                    AppLog.error(logTag,"moduleDatas.add NAME",e);
                }
                break;
            case (byte)0x99:
                AppLog.error(logTag,"moduleDatas.add 0x98");

                // Reads data[1] through data[4], so this response needs at least five data bytes.
                String timeStamp=String.format("",(message.getData()[1]<<8|message.getData()[2]))+"-"+String.format("",message.getData()[3])+"-"+String.format("",message.getData()[4]);
                AppLog.error(logTag,"moduleDatas.add PROGRAMMING DATE : " + timeStamp);
                addModuleDataItem(new ModuleData(104, timeStamp));
                break;
            case (byte)0xcb:
                AppLog.error(logTag,"moduleDatas.add 0xCB");
                int partNo=0;
                byte [] partNoBytes=message.getBytes(1);
                // As an int, partNo keeps only the last four bytes shifted in. A fourth-to-last
                // byte of 0x80 or more turns it negative, unlike the long used in the 0xCC case
                // below.
                for(byte b:partNoBytes)
                {
                    partNo=partNo<<8|b&0xff;
                    AppLog.error(logTag,"moduleDatas.add  PARTNO: "+ partNo);
                }
                partNo&=0x00000000ffffffff;
                AppLog.error(logTag,"moduleDatas.add  PARTNO: "+ partNo);

                addModuleDataItem(new ModuleData(106, partNo));
                break;
            case (byte)0xcc:
                AppLog.error(logTag, "moduleDatas.add 0xCC");
                long partNumber = 0;
                byte[] partno = message.getBytes(1);
                for (byte b : partno) {
                    partNumber = partNumber << 8 | b & 0xff;
                    AppLog.error(logTag, "moduleDatas.add  PARTNO: " + partNumber);
                }
                // The long mask yields an unsigned 32-bit number from the last four bytes, e.g.
                // 0xff 0xff 0xff 0xfe gives 4294967294.
                partNumber &= 0x00000000ffffffffL;
                AppLog.error(logTag, "moduleDatas.add  PARTNO: " + partNumber);

                addModuleDataItem(new ModuleData(105, partNumber));
                break;
            case (byte)0xb0:
                AppLog.error(logTag,"moduleDatas.add 0xB0");
                setVirtualAddress(message.getData()[1]);
                // The cast makes addresses of 0x80 and above negative. The upper ranges below use
                // (byte) casts so they compare in that signed space, e.g. (byte)0x80 is -128 and
                // (byte)0xc7 is -57.
                byte address = (byte)getVirtualAddress();
                // map the module's (signed) address byte to a module category
                if(address>=0x10&&address<=0x17)
                {
                    setCategory(1);
                }else if(address==0x1a&&message.getAddress()==0x064f)
                {
                    // Reached only for 0x1a sent from 0x064f; the same byte from any other sender
                    // falls to the 0x18 to 0x1f range and gets 2. Each exact address-and-sender
                    // check, here and for 52, 53 and 55, must stay ahead of the range that
                    // contains it.
                    setCategory(56);
                }else if(address>=0x18&&address<=0x1f)
                {
                    setCategory(2);
                }else if(address>=0x20&&address<=0x27)
                {
                    setCategory(3);
                }else if(address==0x28&&message.getAddress()==0x0643)
                {
                    setCategory(52);
                }else if(address==0x2b&&message.getAddress()==0x0654)
                {
                    setCategory(53);
                }else if(address>=0x28&&address<=0x2f)
                {
                    setCategory(4);
                }else if(address>=0x30&&address<=0x37)
                {
                    setCategory(5);
                }else if(address>=0x38&&address<=0x3f)
                {
                    setCategory(6);
                }else if(address>=0x40&&address<=0x57)
                {
                    setCategory(7);
                }else if(address>=0x58&&address<=0x5f)
                {
                    setCategory(8);
                }else if(address>=0x60&&address<=0x6f)
                {
                    setCategory(9);
                }else if(address>=0x70&&address<=0x7f)
                {
                    setCategory(10);
                }else if((address&0xFF)==0x8f&&message.getAddress()==0x0652)
                {
                    // Masks with 0xff because the signed byte for 0x8f is -113 and would never
                    // equal the int 0x8f.
                    setCategory(55);
                }else if(address>=(byte)0x80&&address<=(byte)0x8f)
                {
                    setCategory(11);
                }else if(address>=(byte)0x90&&address<=(byte)0x97)
                {
                    setCategory(12);
                }else if(address>=(byte)0x98&&address<=(byte)0x9f)
                {
                    setCategory(13);
                }else if(address>=(byte)0xa0&&address<=(byte)0xbf)
                {
                    setCategory(14);
                }else if(address>=(byte)0xc0&&address<=(byte)0xc7)
                {
                    setCategory(15);
                }
                // Addresses 0x00 to 0x0f and 0xc8 to 0xff match no branch and leave the category
                // unchanged.
                break;
            case 0x6d:
                AppLog.error(logTag,"moduleDatas.add 0x6D");
                value=message.getBytes(1)[1];
                // Scales 0..255 to 0..100 by integer division, e.g. 0xcc (204) gives 80.
                value=(value&0xff)*100/255;
                addModuleDataItem(new ModuleData(118, value));
                break;
            case (byte) 0xDF:
                AppLog.error(logTag,"moduleDatas.add 0xDF");
                // The first byte is not masked, but the three 8-bit shifts push its sign-extension
                // bits out, leaving the same 32-bit pattern as unsigned bytes, e.g. 0x00 0x00 0x10
                // 0x00 gives 4096/64 = 64. A first byte of 0x80 or more still gives a negative
                // int.
                value=message.getBytes(1)[1];
                value=value<<8|message.getBytes(1)[2]&0xff;
                value=value<<8|message.getBytes(1)[3]&0xff;
                value=value<<8|message.getBytes(1)[4]&0xff;
                value=value/64;
                addModuleDataItem(new ModuleData(107, value));
                break;
        }

    }
    @Override
    public DataItem getStartCommunication()
    {
        // Builds a new DataItem on every call from the tester address, byte 0xA9 and payload 0x81
        // 0x12.
        return new DataItem(getTesterAddress(), (byte) 0xA9, new byte[]{(byte)0x81,0x12});
    }
}
