package com.garnetia.opldtcreader;

public class DefaultModule extends ModuleBase2 {

	public DefaultModule(int address) {
		super(address);
		setCategory(1);
	}
	
}
