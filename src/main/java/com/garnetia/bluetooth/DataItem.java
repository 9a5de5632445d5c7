/*
 * Builds requests and gathers replies as raw CAN bytes, and reads payload, service and data out of
 * them by frame kind. An id whose high byte is 5 marks a UUDT frame, which is read whole; any
 * other id is ISO-TP, where the PCI gives the length. A multi-frame reply starts from its first
 * frame and grows through addFrame until isComplete is true. getParts then hands the payload,
 * without PCI, to the connector as one CanFrame after the prefix commands. The index fields carry
 * ELM327Service's next states.
 */
package com.garnetia.bluetooth;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A request to a module and, built from received frames, a reply. The bytes are kept as given:
 * an ISO-TP frame with its PCI first (single frame 0x0L, first frame 0x1L LL; consecutive frames
 * add their bytes after their PCI), or a whole UUDT frame of a 0x5xx id, which has no PCI.
 */
public class DataItem {

    /**
     * The CAN id a request goes to, or the id a reply came from.
     */
    private int address;
    /**
     * Replaced by a longer copy on each addFrame.
     */
    private byte[] bytes;
    /**
     * Written before the frame in the order added; duplicates are kept.
     */
    private List<ConnectorCommand> prefixCommands = new ArrayList<ConnectorCommand>();
    // -1: no next state for ELM327Service
    private int messageIndex = -1;
    private int acceptedIndex = -1;
    private int notAcceptedIndex = -1;
    private int response;
    private String unit;
    private int sequence;

    /**
     * frame starts with its PCI; an empty frame sends nothing.
     */
    public DataItem(int address, byte[] frame) {
        this.address = address;
        // Stored by reference, not copied, so later changes to the caller's array change this
        // item.
        this.bytes = frame;
    }

    public DataItem(int address, byte service, byte[] data) {
        // The PCI is 1 + data.length. For example, service 0x09 with data {0x02} gives PCI 0x02.
        this(address, 1 + data.length, service, data);
    }

    /**
     * count is the PCI byte, e.g. (0x7DF, 0x02, 0x09, {0x02}) gives 02 09 02.
     */
    public DataItem(int address, int count, byte service, byte[] data) {
        // Two bytes for PCI and service, then the data.
        this(address, new byte[2 + data.length]);
        bytes[0] = (byte) count;
        bytes[1] = service;
        System.arraycopy(data, 0, bytes, 2, data.length);
    }

    /**
     * The GMLAN message type nibble of the id; 5 is a UUDT frame.
     */
    public int getMessageType() {
        // For example, 0x5E8 gives 5 (UUDT) and 0x7E8 gives 7.
        return address >> 8;
    }

    public int getAddress() {
        return address;
    }

    public DataItem setAddress(int address) {
        this.address = address;
        return this;
    }

    private boolean isFirstFrame() {
        // Needs a non-UUDT id, at least two bytes, and a high PCI nibble of 1.
        return getMessageType() != 5 && bytes.length > 1 && (bytes[0] & 0xF0) == 0x10;
    }

    /**
     * Index of the first payload byte: UUDT frames have no PCI, a first frame has two PCI bytes.
     */
    private int payloadStart() {
        if (getMessageType() == 5) {
            return 0;
        }
        // Math.min gives 0 for an empty array, so later slicing stays in bounds.
        return isFirstFrame() ? 2 : Math.min(1, bytes.length);
    }

    /**
     * Payload length: all bytes of a UUDT frame, the 12-bit length of a first frame, else the low
     * nibble of the PCI.
     */
    public int getLength() {
        if (getMessageType() == 5) {
            return bytes.length;
        } else if (isFirstFrame()) {
            // For example, PCI bytes 10 14 give a length of 0x014 = 20.
            return ((bytes[0] & 0x0F) << 8) | (bytes[1] & 0xFF);
        } else if (bytes.length == 0) {
            return 0;
        }
        // For example, 03 41 0C 1A gives 3.
        return bytes[0] & 0x0F;
    }

    /**
     * Appends the bytes of a consecutive frame after its PCI byte.
     */
    public void addFrame(byte[] consecutiveFrame) {
        // A frame of one byte or none adds nothing. For example, 21 followed by 7 bytes appends
        // those 7.
        int count = Math.max(0, consecutiveFrame.length - 1);
        byte[] joined = Arrays.copyOf(bytes, bytes.length + count);
        System.arraycopy(consecutiveFrame, 1, joined, bytes.length, count);
        bytes = joined;
    }

    public boolean isComplete() {
        // For example, an 8-byte first frame 10 14 … holds 6 payload bytes against a length of 20,
        // so it is incomplete. Two consecutive frames of 7 bytes each bring it to exactly 20.
        return bytes.length - payloadStart() >= getLength();
    }

    /**
     * Payload without PCI, cut to getLength().
     */
    private byte[] payload() {
        int start = payloadStart();
        // Padding after the length is cut: 03 41 0C 1A 00 00 00 00 gives 41 0C 1A. If fewer bytes
        // than the length are present, all the present ones are returned.
        return Arrays.copyOfRange(bytes, start, start + Math.min(getLength(), bytes.length - start));
    }

    /**
     * First payload byte, unsigned; 0 when there is no payload.
     */
    public int getService() {
        byte[] payload = payload();
        return (payload.length > 0) ? payload[0] & 0xFF : 0;
    }

    /**
     * Payload after the service byte.
     */
    public byte[] getData() {
        byte[] payload = payload();
        // An empty payload gives an empty array.
        return Arrays.copyOfRange(payload, Math.min(1, payload.length), payload.length);
    }

    public byte[] getDataAt(int from) {
        byte[] data = getData();
        // from is clamped, so 10 on 3 data bytes gives an empty array and a negative value starts
        // at 0.
        return Arrays.copyOfRange(data, Math.max(0, Math.min(from, data.length)), data.length);
    }

    /**
     * The message bytes as given or received, PCI included.
     */
    public byte[] getBytes() {
        // The internal array itself, not a copy.
        return bytes;
    }

    public byte[] getBytes(int from) {
        return getBytes(from, bytes.length);
    }

    /**
     * Bytes [from, to), clamped to the array.
     */
    public byte[] getBytes(int from, int to) {
        // For example, (1, 100) on 5 bytes gives bytes 1 to 4, and from > to gives an empty array.
        int end = Math.max(0, Math.min(to, bytes.length));
        return Arrays.copyOfRange(bytes, Math.max(0, Math.min(from, end)), end);
    }

    /**
     * What to write after the prefix commands: one frame of the payload (the adapter adds the
     * PCI), or nothing for an empty request.
     */
    public List<Object> getParts() {
        List<Object> parts = new ArrayList<Object>();
        byte[] payload = payload();
        if (payload.length > 0) {
            // Only the payload goes out, since the adapter adds the PCI. For example, 02 09 02
            // becomes a frame whose text is "0902".
            parts.add(new CanFrame(address, payload));
        }
        return parts;
    }

    public List<ConnectorCommand> getPrefixCommands() {
        return prefixCommands;
    }

    public DataItem addCommand(ConnectorCommand command) {
        prefixCommands.add(command);
        return this;
    }

    /**
     * -100 would keep the reply quiet; no item uses that.
     */
    public int getPriority() {
        return 0;
    }

    public DataItem setMessageIndex(int messageIndex) {
        this.messageIndex = messageIndex;
        return this;
    }

    public int getMessageIndex() {
        return messageIndex;
    }

    public DataItem setAcceptedIndex(int acceptedIndex) {
        this.acceptedIndex = acceptedIndex;
        return this;
    }

    public int getAcceptedIndex() {
        return acceptedIndex;
    }

    public DataItem setNotAcceptedIndex(int notAcceptedIndex) {
        this.notAcceptedIndex = notAcceptedIndex;
        return this;
    }

    public int getNotAcceptedIndex() {
        return notAcceptedIndex;
    }

    public DataItem setResponse(int response) {
        this.response = response;
        return this;
    }

    public DataItem setUnit(String unit) {
        this.unit = unit;
        return this;
    }

    public DataItem setSequence(int sequence) {
        this.sequence = sequence;
        return this;
    }

    public Object getValueFrom(DataItem reply) {
        // Passes the reply on to calculateValue.
        return calculateValue(reply);
    }

    /**
     * The value of a reply to this request; subclasses override it.
     */
    public Object calculateValue(DataItem source) {
        return null;
    }

    /**
     * Turns reply bytes into a value; subclasses override it.
     */
    public Object parseValue(byte[] value) {
        return value;
    }

    /**
     * E.g. "7E8: 03 41 0C 1A".
     */
    @Override
    public String toString() {
        // The address is printed with at least three hex digits.
        StringBuilder text = new StringBuilder(String.format("%03X:", address));
        for (byte b : bytes) {
            text.append(String.format(" %02X", b & 0xFF));
        }
        return text.toString();
    }
}
