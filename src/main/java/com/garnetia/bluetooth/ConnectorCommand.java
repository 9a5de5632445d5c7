/*
 * Holds one AT command as plain values set at construction. The index fields default to -1 and are
 * set through chainable setters. For example, command(...).setAcceptedIndex(n) returns the same
 * object, so a shared constant from CommandFactory changes for every user.
 */
package com.garnetia.bluetooth;

/**
 * One ELM327 AT command. toString() is the text written to the adapter; the command id tells
 * ELM327Connector which of its mirrored settings an accepted command changes (0: none).
 */
public class ConnectorCommand {

    /**
     * Written verbatim, so it must already be the full command text.
     */
    private String command;
    /**
     * Several commands share 0, and reset and identify both use 1.
     */
    private int commandId;
    /**
     * Stored as given; this class does not read it.
     */
    private boolean enabled;
    /**
     * The number the command carries: the timeout in ms (id 10) or the CAN id (id 17).
     */
    private int code;
    /**
     * Wait for the answer in ms, kept apart from code. For example, a timeout command carries code
     * 600 but waits 1000.
     */
    private int timeout;
    // -1: no next state for ELM327Service
    private int messageIndex = -1;
    /**
     * Both stay -1 unless set through the setters below.
     */
    private int acceptedIndex = -1;
    private int notAcceptedIndex = -1;

    public ConnectorCommand(String command, int commandId, boolean enabled, int code, int timeout) {
        this.command = command;
        this.commandId = commandId;
        this.enabled = enabled;
        this.code = code;
        this.timeout = timeout;
    }

    public int getCommandId() {
        return commandId;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getCode() {
        return code;
    }

    /**
     * -100 would keep the command's result quiet; no command uses that.
     */
    public int getPriority() {
        // Fixed at 0 for every command.
        return 0;
    }

    /**
     * Milliseconds the connector waits for the answer.
     */
    public int getTimeout() {
        return timeout;
    }

    /**
     * Returns this, so calls chain; the constructor never sets these indices.
     */
    public ConnectorCommand setMessageIndex(int messageIndex) {
        this.messageIndex = messageIndex;
        return this;
    }

    public int getMessageIndex() {
        return messageIndex;
    }

    public ConnectorCommand setAcceptedIndex(int acceptedIndex) {
        this.acceptedIndex = acceptedIndex;
        return this;
    }

    public int getAcceptedIndex() {
        return acceptedIndex;
    }

    public ConnectorCommand setNotAcceptedIndex(int notAcceptedIndex) {
        this.notAcceptedIndex = notAcceptedIndex;
        return this;
    }

    public int getNotAcceptedIndex() {
        return notAcceptedIndex;
    }

    /**
     * The command text as written, without spaces or terminator, e.g. "ATE0".
     */
    @Override
    public String toString() {
        return command;
    }
}
