package com.garnetia.bluetooth;

/**
 * Fixed bytes of the ELM327 serial protocol.
 */
public class ObdMessages {

    /**
     * Ends every command written to the adapter.
     */
    public static final byte[] TERMINATOR = "\r".getBytes();
}
