/*
 * Diagnostic module bound to the given address that always starts in category 1.
 */
package com.garnetia.opldtcreader;

public class DefaultModule extends DiagnosticModule {

	public DefaultModule(int address) {
		super(address);
		setCategory(1);
	}
	
}
