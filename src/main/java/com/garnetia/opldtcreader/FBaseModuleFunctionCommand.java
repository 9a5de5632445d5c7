/*
 * Request of a module function as mapped from the database, with helpers that turn its hex strings
 * into bytes for sending.
 */
package com.garnetia.opldtcreader;

/**
 * One request of a module function, as stored in the database:
 * {"Command": {"Mode": "AE", "Command": "01 FF"}}.
 */
public class FBaseModuleFunctionCommand {

    public Request Command;

    public static class Request {
        /** Service byte as hex, e.g. "AE". */
        public String Mode;
        /** Data bytes as hex, e.g. "01 FF"; may be null. */
        public String Command;
        /** Passed to DataItem.setResponse when set. */
        public Integer Responce;

        public byte getModeByte() {
            // Surrounding spaces are trimmed first. "AE" parses to 174, and the cast keeps it as
            // the byte 0xAE (-82 when read as signed).
            return (byte) Integer.parseInt(Mode.trim(), 16);
        }

        /** Command parsed from hex; spaces between bytes are optional. */
        public byte[] getCommandBytes() {
            // Every whitespace character is removed, so "01 FF" becomes "01FF": four digits, two
            // bytes, 0x01 and 0xFF.
            String hex = Command.replaceAll("\\s", "");
            byte[] bytes = new byte[hex.length() / 2];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
            }
            return bytes;
        }
    }
}
