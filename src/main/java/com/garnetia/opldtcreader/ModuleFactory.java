/*
 * Builds diagnostic module objects, either from a received message or from a stored address and
 * category. The constructor fills the inherited request list and probe message. Each createModule
 * picks a parser class, configures it and returns it. Only category 1 or a mode byte in 0x10–0x17
 * yields an ExtendedObdModeParser; every other case gets an ObdModeParser.
 */
package com.garnetia.opldtcreader;

import com.garnetia.bluetooth.CommandFactory;
import com.garnetia.bluetooth.DataItem;

public class ModuleFactory extends ModuleBase {
	public ModuleFactory() {
		// Both requests use the same receive mask and differ only in their receive address.
		requests.add( new DataItem(257, new byte[] { } ).
				addCommand(CommandFactory.receiveAddressCommand(0x7E8) ).
				addCommand(CommandFactory.receiveMaskCommand(2016)));
		
		requests.add( new DataItem(257, new byte[] { } ).
				addCommand(CommandFactory.receiveAddressCommand(0x640) ).
				addCommand(CommandFactory.receiveMaskCommand(2016)));
		
		this.probeMessage = new DataItem(2016, new byte[] { 1, 0x3E });
	}

	@Override
	public DiagnosticModule createModule(final DataItem dataItem) {
		// ObdModeParser is the fallback whenever no range below matches.
		DiagnosticModule instance = new ObdModeParser(dataItem.getAddress());
		
		// The second payload byte selects the parser, so the payload must hold at least two bytes
		// or this index throws.
		byte mode = dataItem.getBytes()[1];
		
		// For example, a mode byte of 0x12 lands here and yields an ExtendedObdModeParser.
		if (mode >= 0x10 && mode <= 0x17) {
			instance = new ExtendedObdModeParser(dataItem.getAddress());
			
		} else if (mode >= 0x18 && mode <= 0x1F) {
			instance = new ObdModeParser(dataItem.getAddress());
			
		} else if (mode >= 0x20 && mode <= 0x27) {
			instance = new ObdModeParser(dataItem.getAddress());
			
		} else if (mode >= 0x28 && mode <= 0x2F) {
			instance = new ObdModeParser(dataItem.getAddress());
			
		} else if (mode >= 0x30 && mode <= 0x37) {
			instance = new ObdModeParser(dataItem.getAddress());
			
		} else if (mode >= 0x38 && mode <= 0x3F) { 
			instance = new ObdModeParser(dataItem.getAddress());
			
		} else if (mode >= 0x40 && mode <= 0x57) {
			instance = new ObdModeParser(dataItem.getAddress());
			
		} else if (mode >= 0x58 && mode <= 0x5F) {
			instance = new ObdModeParser(dataItem.getAddress());
			
		} else if (mode >= 0x60 && mode <= 0x6F) {
			instance = new ObdModeParser(dataItem.getAddress());
			
		} else if (mode >= 0x70 && mode <= 0x7F) {
			instance = new ObdModeParser(dataItem.getAddress());
			
		} else if (mode >= 0x80 && mode <= 0x8F) {
			instance = new ObdModeParser(dataItem.getAddress());
			
		} else if (mode >= 0x90 && mode <= 0x97) {
			instance = new ObdModeParser(dataItem.getAddress());
			
		} else if (mode >= 0x98 && mode <= 0x9F) {
			instance = new ObdModeParser(dataItem.getAddress());
			
		} else if (mode >= 0xAF && mode <= 0xBF) {
			instance = new ObdModeParser(dataItem.getAddress());
			
		} else if (mode >= 0xC0 && mode <= 0xC7) {
			instance = new ObdModeParser(dataItem.getAddress());
			
		}
		
		// The chosen parser handles the message that triggered its creation before it is returned.
		instance.handleMessage(dataItem);
		
		return instance;
	}

	@Override
	public DiagnosticModule createModule(final int address, final int category, String name) {
		
		DiagnosticModule instance =  null;
		
		// Category 1 maps to ExtendedObdModeParser, and any other value, including 0, gets
		// ObdModeParser.
		switch (category) {
		case 1:
			instance = new ExtendedObdModeParser(address);
			break;

		default:
			instance = new ObdModeParser(address);
		}
		
		instance.setCategory(category);
		// Modules built this way get virtual address 0 and keep the requested category.
		instance.setVirtualAddress((byte) 0);
		
		return instance;
	}

}
