/*
 * Holds what the app knows of one diagnostic module on the CAN bus: its ids, its functions, its
 * decoded data and its trouble codes. The constructor derives the tester, reply and filter ids
 * from the module's own address. getInitRequests turns those ids into the AT commands that aim the
 * adapter at the module, and the get…Requests methods turn a named function's command lists into
 * DataItems sent to the tester id. Replies come back through handleMessage, which dispatches on
 * frame kind and service byte and fills moduleDatas and dtcs; clearData empties both.
 */
package com.garnetia.opldtcreader;

import com.garnetia.bluetooth.AppLog;
import com.garnetia.bluetooth.CommandFactory;
import com.garnetia.bluetooth.ConnectorCommand;
import com.garnetia.bluetooth.DataItem;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Only subclasses can be created.
 */
abstract class DiagnosticModule {
	/**
	 * Holds one mode value; 6 unless given another, and setMode stores whatever it is given.
	 */
	class ModeSetting {
		private int value = 6;
		
		public ModeSetting(int value) {
			this.setMode(value);
		}
		
		public void setMode(final int value) {
			switch(value) {
			case 0:
			case 6:
			case 7:
			case 8:
			case 9:
				this.value = value;
				break;
			default:
				this.value = value;
			}
		}
	}
	
	/**
	 * One decoded item: a type number, a value and an optional tag. parseVin stores the VIN as
	 * type 101.
	 */
	class ModuleData {
		private int type = 0;
		private Object payload = null;
		private String tag = null;
		
		public ModuleData(int type, Object value) {
			this.type = type;
			this.payload = value;
		}
		
		public ModuleData(int type, Object value, String tag) {
			this(type, value);
			this.tag = tag;
		}
		
		public int getType() {
			return this.type;
		}
		
		public Object getPayload() {
			return this.payload;
		}
		
		public String getTag() {
			return this.tag;
		}
	}
	
	/**
	 * One trouble code read from a UUDT reply with service 0x81. Any other reply leaves it not
	 * valid, not present and with code 0.
	 */
	class DtcRecord {
		private int code = 0;
		private Boolean valid = false;
		private byte type = 0;
		private Boolean present = false;
		private byte status = 0;
		
		private Boolean testFailed = false;
		private Boolean pending = false;
		private Boolean milRequested = false;
		private Boolean ready = true;
		
		public DtcRecord(DataItem dataItem) {
			AppLog.error("", "Create DTC Data");
			AppLog.error("getBytes()[0]", String.format("", dataItem.getBytes()[0]));
			AppLog.error("getBytes()[1]", String.format("", dataItem.getBytes()[1]));
			AppLog.error("getBytes()[2]", String.format("", dataItem.getBytes()[2]));
			AppLog.error("getBytes()[3]", String.format("", dataItem.getBytes()[3]));
			AppLog.error("getBytes()[4]", String.format("", dataItem.getBytes()[4]));
			
			// A UUDT frame has no PCI, so bytes[0] is the service. For example, 81 41 23 08 02
			// gives code 0x4123, status 0x08 and type 0x02.
			if (dataItem.getService() == 0x81) {
				this.code = ((dataItem.getBytes()[1] & 0xFF) << 8) | (dataItem.getBytes()[2] & 0xFF);
				this.type = dataItem.getBytes()[4];
				this.status = dataItem.getBytes()[3];
				this.present = true;
				this.valid = true;
				
				this.setTestFailed((((this.type >> 8) & 1) == 1));
				// Pending is bit 1 of the type byte, so type 0x02 sets it.
				this.setPending((((this.type >> 1) & 1) == 1));
				// MIL requested is bit 4, so type 0x12 sets both this and pending.
				this.setMilRequested((((this.type >> 4) & 1) == 1));
				
				AppLog.error("", String.format("", this.code));
				AppLog.error("new DTCType", String.format("", this.type));
				AppLog.error("new DTCStatus", String.format("", this.status));
			}
		}
		
		public int getCode() {
			return this.code;
		}
		
		public byte getType() {
			return this.type;
		}
		
		public byte getStatus() {
			return this.status;
		}
		
		public Boolean isValid() {
			return this.valid;
		}
		
		public Boolean isPresent() {
			return this.present;
		}
		
		@Override
		public String toString() {
			String first = "?"; 
			// The top two bits of the 16-bit code pick the first character; 0x4123 gives 1.
			switch (this.getCode() >> 14) {
			case 0:
				first = "";
				break;
			case 1:
				first = "";
				break;
			case 2:
				first = "";
				break;
			case 3:
				first = "";
				break;
			}
			
			// The low 14 bits; 0x4123 gives 0x0123.
			int code = (this.getCode() & 0x3FFF);
			String tmp = String.format("", code);
			
			AppLog.error("new First DTC character ", String.format("", this.getCode() >> 14));
			
			return first+tmp;
		}

		public Boolean isTestFailed() {
			return testFailed;
		}

		public void setTestFailed(Boolean testFailed) {
			this.testFailed = testFailed;
		}

		public Boolean isPending() {
			return pending;
		}

		public void setPending(Boolean pending) {
			this.pending = pending;
		}

		public Boolean isMilRequested() {
			return milRequested;
		}

		public void setMilRequested(Boolean milRequested) {
			this.milRequested = milRequested;
		}
	}
	
	String logTag = "DiagnosticModule";
		 
	private ModeSetting modeSetting = new ModeSetting(6);
	
	/**
	 * The id the module answers on, as given to the constructor.
	 */
	private int moduleAddress = -1;
	/**
	 * Requests go to this id; it stays -1 when the address is in neither range.
	 */
	private int testerAddress = -1;
	/**
	 * The UUDT reply id; -1 under the same condition.
	 */
	private int responseAddress = -1;
	/**
	 * -1 until setVirtualAddress is called.
	 */
	private byte virtualAddress = -1;

	
	private int category = -1;
	
	/**
	 * Written as the ATCM mask, while sourceAddress is written as ATCRA; both stay 0 outside the
	 * two ranges.
	 */
	private int maxAddress = 0;
	private int sourceAddress = 0;

	private ArrayList<ModuleData> moduleDatas = new ArrayList<ModuleData>();
	private ArrayList<ConnectorCommand> initRequests = new ArrayList<ConnectorCommand>();
	private ArrayList<DataItem> messages =  new ArrayList<DataItem>();
	/**
	 * Filled by handleMessage, emptied by clearData and getClearDtcMessage.
	 */
	private ArrayList<DtcRecord> dtcs =  new ArrayList<DtcRecord>();
	private ArrayList<FBaseModuleFunction> functions =  new  ArrayList<FBaseModuleFunction>();
	
	/**
	 * One shared item that getClearDtcMessage readdresses each call.
	 */
	private DataItem clearDtcMessage = new DataItem(2016, new byte[] { 1, 0x04 });
	private DataItem testerPresentMessage = new DataItem(2016, new byte[] { 1, 0x3E });
	private DataItem readDataMessage = new DataItem(2016, new byte[] { 1, 0x3E }).setResponse(1);
	/**
	 * Set by the last get…Requests call that found a command set; read through isTesterPresent.
	 */
	private Boolean testerPresentFlag = false;

	public DiagnosticModule(final int address) {
		
		this.moduleAddress = address;
		this.modeSetting = new ModeSetting(6);
		
		// For example, 0x7E8 gives tester 0x7E0, reply 0x5E8, mask 0x5FF and source 0x7E8.
		if (address >= 0x7E8) {
			this.testerAddress = address - 8;
			this.responseAddress = address - 512;
			this.sourceAddress = address;
			this.maxAddress = 0x600 - 1;
		} else if (address > 0x640 && address < 0x65F) {
			this.testerAddress = address - 1024;
			this.responseAddress = address - 256;
			this.sourceAddress = address;
			this.maxAddress = 0x500 - 1;
		}
		
	
		AppLog.error("moduleAddress", " :" + address);
		AppLog.error("testerAddress", " :" + testerAddress);
		AppLog.error("uudtresponceAddress", " :" + responseAddress);
		
		
		// Rebuilt with the derived tester id: bytes 01 3E.
		testerPresentMessage = new DataItem(this.testerAddress, new byte[] { 1, 0x3E });
	}

	public ArrayList<ConnectorCommand> getInitRequests() {
		// The same list is cleared and refilled each call, so a reference kept by a caller changes
		// with the next call. For 0x7E8 the list is ATSH7E0, ATAL, ATST96, ATCRA7E8, ATCM5FF.
		initRequests.clear();
		initRequests.add(CommandFactory.headerCommand(testerAddress));
		initRequests.add(CommandFactory.CONNECT_INIT_COMMAND);
		initRequests.add(CommandFactory.CONNECT_SETUP_COMMAND);
		initRequests.add(CommandFactory.receiveAddressCommand(this.sourceAddress));
		initRequests.add(CommandFactory.receiveMaskCommand(this.maxAddress));
		return initRequests;
	}
	
	/**
	 * The byte is sign-extended, so -1 stays -1 and (byte) 0x80 gives -128.
	 */
	public int getVirtualAddress() {
		return virtualAddress;
	}
	
	public int getCategory() {
		return this.category;
	}
	
	public void setCategory(final int category) {
		this.category = category;
	}

	public void setVirtualAddress(byte value) {
		this.virtualAddress = value;
	}


	public int getModuleAddress() {
		return moduleAddress;
	}
	

	public int getTesterAddress() {
		return testerAddress;
	}

	
	
	/**
	 * messages and functions are kept.
	 */
	public void clearData() {
		moduleDatas.clear();
		dtcs.clear();
	}
	
	public void addMessage(final DataItem dataItem) {
		messages.add(dataItem);
	}
	
	/**
	 * Copies the entries, so later changes to f are not seen. Passing the list from getFunctions
	 * empties it, since the list is cleared before the copy.
	 */
	public void setFunctions(ArrayList<FBaseModuleFunction> f) {
		functions.clear();
		functions.addAll(f);
	}
	public ArrayList<FBaseModuleFunction> getFunctions() {
		return functions;
	}
	
	
	/**
	 * Returns the first function whose index equals the name, or null.
	 */
	public FBaseModuleFunction findFunction(String functionName) {
		
		Iterator it = functions.iterator();
		FBaseModuleFunction mf = null;
		while(it.hasNext()){
			mf = (FBaseModuleFunction) it.next();
		    
		    if(mf.getFunctionIndex().equals(functionName)){
		    	return mf;
		    }
		   
		} 
		
		return null;
	}
	
	/**
	 * Finds the first function with this index; a subIndex other than -1 selects an entry of its
	 * CommandSET. The function's ON commands become DataItems sent to the tester id. Returns null
	 * when nothing matches or no command is built.
	 */
	public ArrayList<DataItem> getOnRequests(String functionIndex, int subIndex) {
		AppLog.error(logTag, "getModuleFunctionON "+functionIndex);
		for (FBaseModuleFunction fb : functions ) {
			if (!fb.getFunctionIndex().equals(functionIndex)) {
				continue;
			}
			
			AppLog.error(logTag, "found " +functionIndex+", subIndex" + subIndex);
			
			if (subIndex != -1) {
				AppLog.error(logTag, "Executing command for sunction: "+ functionIndex+", SubIndex"+subIndex );
				// A null entry ends the search with null.
				FBaseModuleFunction subFunction = fb.CommandSET.get(subIndex);
					if (subFunction == null) {
						 return null;
					}
					
					fb = subFunction;
				}
			
				
					if ((fb.CommandON != null) && (fb.CommandON.Commands != null)) {
						// Taken from the command set even when no command ends up being built.
						testerPresentFlag = fb.CommandON.TesterPresent;
						
						AppLog.error(logTag, String.format("Ilosc Komend %d", fb.CommandON.Commands.size()) );
							ArrayList<DataItem> commands = new ArrayList<DataItem>();
							for (FBaseModuleFunctionCommand fbfc : fb.CommandON.Commands) {
								// Entries without a Mode are skipped.
								if (fbfc.Command.Mode != null) {
									AppLog.error(logTag, "Command"+fbfc.Command.Mode+" "+ (fbfc.Command.Command != null ? fbfc.Command.Command : " no Command"));
									
									DataItem dataitem = null;
									if (fbfc.Command.Command != null) {
										// The PCI is 1 + the number of command bytes. For example,
										// mode 0x22 with {0x01, 0x02} gives 03 22 01 02.
										dataitem =(new DataItem(this.getTesterAddress(), fbfc.Command.getModeByte(), fbfc.Command.getCommandBytes())) ;
									} else {
										// Mode only gives 01 followed by the mode byte.
										dataitem =(new DataItem(this.getTesterAddress(), new byte[] { 1, fbfc.Command.getModeByte() }));
									}
									

									// Only a Responce value that is set replaces the default
									// response of 0.
									if (fbfc.Command.Responce != null) {
										dataitem.setResponse(fbfc.Command.Responce);
									}

									commands.add(dataitem);

								}
							}
							
							if (commands.size() > 0) {
								return commands;
							}
					}
			
			// Only the first function with a matching index is tried, even if another has the same
			// index.
			break;
			
		}
		
		return null;
	}

	/**
	 * Works like getOnRequests, but uses the OFF command set.
	 */
	public ArrayList<DataItem> getOffRequests(String functionIndex, int subIndex) {
		AppLog.error(logTag, "getModuleFunctionOFF "+functionIndex);
		
		for (FBaseModuleFunction fb : functions ) {
			if (!fb.getFunctionIndex().equals(functionIndex)) {
				continue;
			}
			
			AppLog.error(logTag, "found " +functionIndex);
			
			if (subIndex != -1) {
				AppLog.error(logTag, "found " +functionIndex);
				FBaseModuleFunction subFunction = fb.CommandSET.get(subIndex);
					if (subFunction == null) {
						 return null;
					}
					
					fb = subFunction;
				}
			
				
					if ((fb.CommandOFF != null) && (fb.CommandOFF.Commands != null)) {
						testerPresentFlag = fb.CommandOFF.TesterPresent;
						
						AppLog.error(logTag, String.format("Ilosc Komend %d", fb.CommandOFF.Commands.size()) );
							ArrayList<DataItem> commands = new ArrayList<DataItem>();
							for (FBaseModuleFunctionCommand fbfc : fb.CommandOFF.Commands) {
								if (fbfc.Command.Mode != null) {
									AppLog.error(logTag, "Command"+fbfc.Command.Mode+" "+ (fbfc.Command.Command != null ? fbfc.Command.Command : " no Command"));
									
									
									DataItem dataitem = null;
									if (fbfc.Command.Command != null) {
										dataitem =(new DataItem(this.getTesterAddress(), fbfc.Command.getModeByte(), fbfc.Command.getCommandBytes())) ;
									} else {
										dataitem =(new DataItem(this.getTesterAddress(), new byte[] { 1, fbfc.Command.getModeByte() }));
									}
									

									if (fbfc.Command.Responce != null) {
										dataitem.setResponse(fbfc.Command.Responce);
									}

									commands.add(dataitem);

								}
							}
							
							if (commands.size() > 0) {
								return commands;
							}
					}
			
			break;
			
		}
		
		return null;
	}
	
	
	/**
	 * Works like getOnRequests, but uses the EXIT commands and handles subIndex more leniently.
	 */
	ArrayList<DataItem> getExitRequests(String functionIndex, int subIndex)  {
	AppLog.error(logTag, "getModuleFunctionEXIT "+functionIndex);
		
		for (FBaseModuleFunction fb : functions ) {
			if (!fb.getFunctionIndex().equals(functionIndex)) {
				continue;
			}
			
			AppLog.error(logTag, "found " +functionIndex);
			
			if (subIndex != -1) {
				AppLog.error(logTag, "found " +functionIndex);
				FBaseModuleFunction subFunction = null;
				// Without a CommandSET, subIndex is ignored and the function itself is used.
				if ((fb.CommandSET != null) && (fb.CommandSET.size() >0)) {
					subFunction = fb.CommandSET.get(subIndex);
				} else {
					subFunction = fb; 
				}
				
				// A sub-function without EXIT commands leaves the parent's EXIT commands in use.
				if (subFunction.CommandEXIT != null) {
					fb = subFunction;
				}
				}
			
				
					if ((fb.CommandEXIT != null) && (fb.CommandEXIT.Commands != null)) {
						testerPresentFlag = fb.CommandEXIT.TesterPresent;
						
						AppLog.error(logTag, String.format("Ilosc Komend %d", fb.CommandEXIT.Commands.size()) );
							ArrayList<DataItem> commands = new ArrayList<DataItem>();
							for (FBaseModuleFunctionCommand fbfc : fb.CommandEXIT.Commands) {
								if (fbfc.Command.Mode != null) {
									AppLog.error(logTag, "Command"+fbfc.Command.Mode+" "+ (fbfc.Command.Command != null ? fbfc.Command.Command : " no Command"));
									DataItem dataitem = null;
									if (fbfc.Command.Command != null) {
										dataitem =(new DataItem(this.getTesterAddress(), fbfc.Command.getModeByte(), fbfc.Command.getCommandBytes())) ;
									} else {
										dataitem =(new DataItem(this.getTesterAddress(), new byte[] { 1, fbfc.Command.getModeByte() }));
									}
									

									if (fbfc.Command.Responce != null) {
										dataitem.setResponse(fbfc.Command.Responce);
									}

									commands.add(dataitem);

								}
							}
							
							if (commands.size() > 0) {
								return commands;
							}
					}
			
			break;
			
		}
		
		return null;
	}
	
	public ArrayList<DataItem> getMessages() {
		return messages;
	}
	
	/**
	 * Built anew each call: 03 A9 81 12, sent to the tester id.
	 */
	public DataItem getStartCommunication() {
		return new DataItem(this.testerAddress, (byte) 0xA9,  new byte [] {(byte) 0x81, 0x12});
	}
	
	public ArrayList<DtcRecord> getDtcs() {
		return dtcs;
	}

	/**
	 * Null returns false. A ModuleData, or each ModuleData inside an ArrayList, is appended; other
	 * list elements are skipped. Any other object is accepted but not stored, and still returns
	 * true.
	 */
	public Boolean addModuleData(Object moduleData) {
		if (moduleData == null) {
			return false;
		}
		if (moduleData instanceof ModuleData) {
			this.moduleDatas.add((ModuleData) moduleData);
		} else try {
			 
				if (moduleData instanceof ArrayList) {
					for ( Object data : (ArrayList<Object>) moduleData) {
						
						if (data instanceof ModuleData) {
							this.moduleDatas.add((ModuleData) data);
						}
					}
				}
			

		} catch(NullPointerException e) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Always returns true, whatever the reply held.
	 */
	public Boolean handleMessage(DataItem dataItem) {
		
		AppLog.error(logTag,"addModuleDataMessage service: "+Integer.toHexString(dataItem.getService()));
		AppLog.error(logTag, "getMessageType: " +Integer.toHexString(dataItem.getMessageType()));
		
		// For UUDT, the service is the first raw byte, and only 0x81 is kept, as a DtcRecord.
		if (dataItem.getMessageType() == 5) {
			 if (dataItem.getService() == 0x81) {
				 dtcs.add(new DtcRecord(dataItem));
			 }
		} else {
			// For ISO-TP, the service is read after the PCI; services not listed are ignored.
			switch (dataItem.getService()) {
			case 0x49:
				parseVin(dataItem);
				break;
			case 0x62:
				onStatusMessage(dataItem);
				break;
			case 0x5A:
				onDataMessage(dataItem);
				break;
			}
		}
		    

		return true;
	}
	
	/**
	 * An empty hook here; the same holds for onDataMessage.
	 */
	public void onStatusMessage(final DataItem dataItem) {
		
	}
	
	public void onDataMessage(final DataItem dataItem) {
		
	}

	private void parseVin(final DataItem dataItem) {
		
		// Switches on the first stored byte; only 0x0A is read, and any other leaves moduleDatas
		// unchanged.
		switch (dataItem.getBytes()[0]) {
		case 0x0A:
			List<Byte> bytes = new ArrayList<Byte>();
			
			AppLog.error(logTag, "moduleDatas.add 0x90");
			
			// Scanning starts after the first byte, and only bytes that pass the character test
			// are kept.
			for (byte b : dataItem.getBytes(1)) {
				Boolean isVinChar = (b <= 144) & (b >= '0');
				
				if (isVinChar) {
					bytes.add(b);
				}
			}
						
			// At most 17 bytes are kept. For example, 20 passing bytes keep the first 17.
			byte[] payload = new byte[Math.min(bytes.size(), 17)];
			for (int i = 0; (i < bytes.size()) && (i < 17); i++) {
				payload[i] = bytes.get(i);
			}  
			
			try {
				AppLog.error(logTag, "moduleDatas.add VIN: "+new String(payload, "US-ASCII"));
				
				// Stored as type 101 with the ASCII text.
				moduleDatas.add(  new ModuleData(101, new String(payload, "US-ASCII")) );
			} catch (UnsupportedEncodingException e) {
				AppLog.error(logTag, "moduleDatas.add VIN", e);
			}
		}
	}
	

	public ArrayList<ModuleData> getModuleDatas() {
		return moduleDatas;
	}
	
	public void addModuleDataItem(ModuleData item) {
		moduleDatas.add(item);
	}
	
	public DataItem getTesterPresentMessage() {
		return testerPresentMessage;
	}

	public void setTesterPresentMessage(DataItem testerPresentMessage) {
		this.testerPresentMessage = testerPresentMessage;
	}
	
	public DataItem getClearDtcMessage() {
		// Stored DTCs are dropped as soon as the message is asked for, before anything is sent.
		dtcs.clear();
		// The same instance is readdressed and returned each call.
		return clearDtcMessage.setAddress(testerAddress);
	}
	
	@Override
	public String toString() {
		String result = "";
		
		result = result
				+ String.format("", 
						"testerAddress", testerAddress);
		
		result = result
				+ String.format("", 
						"moduleAddress", moduleAddress);
		
		result = result
				+ String.format("", 
						"moduleVirtualAddress", virtualAddress);
		
		result = result
				+ String.format("", 
						"moduleCategory", category);
		
		return result;
	}

	/**
	 * Like the clear message, one shared item is readdressed to the tester id on every call.
	 */
	public DataItem getReadDataMessage() {
		return readDataMessage.setAddress(getTesterAddress());
	}

	public Boolean isTesterPresent() {
		return testerPresentFlag;
	}

}
