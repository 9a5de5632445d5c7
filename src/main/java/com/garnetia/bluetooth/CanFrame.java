/*
 * Holds one request's CAN id and data for the connector, which writes toString() after the header
 * and waits getTimeout() ms for the answer.
 */
package com.garnetia.bluetooth;

/**
 * One CAN frame: the id and its data bytes.
 */
public class CanFrame {

    public int id;
    /**
     * Kept by reference; changes to the caller's array show up in toString().
     */
    public byte[] data;

    public CanFrame(int id, byte[] data) {
        this.id = id;
        this.data = data;
    }

    /**
     * Milliseconds the connector waits for the answer.
     */
    public int getTimeout() {
        // Fixed for every frame.
        return 1000;
    }

    /**
     * The data as written to the adapter after its header is set: hex without spaces, e.g.
     * "0902". Replies have spaces, so the connector can strip this text from them.
     */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (byte b : data) {
            // Masking with 0xFF keeps negative bytes to two digits, so (byte) 0xA9 gives "A9".
            // {0x09, 0x02} gives "0902".
            text.append(String.format("%02X", b & 0xFF));
        }
        return text.toString();
    }
}
