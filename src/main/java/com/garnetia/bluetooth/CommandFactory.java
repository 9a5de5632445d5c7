/*
 * Builds the AT command objects: fixed set-up commands as shared constants, plus factories for
 * commands that carry a number. Each command holds its text, an id the connector uses to mirror
 * the setting (0 when none applies), whether it is enabled, a code (the number it carries), and a
 * wait in ms. Most commands wait 1000 ms; reset waits 1500 ms.
 */
package com.garnetia.bluetooth;

/**
 * The ELM327 AT commands the app sends. The set-up leaves the adapter as ELM327Connector parses
 * it: echo off, spaces on, headers on, CAN auto formatting on (the adapter adds the PCI byte),
 * one frame a line.
 */
public class CommandFactory {

    /**
     * The only command with a 1500 ms wait; its code is 0.
     */
    public static final ConnectorCommand resetCommand = new ConnectorCommand("ATZ", 1, true, 0, 1500);
    public static final ConnectorCommand echoOffCommand = command("ATE0", 2, false);
    public static final ConnectorCommand linefeedsOffCommand = command("ATL0", 3, false);
    public static final ConnectorCommand spacesOnCommand = command("ATS1", 4, true);
    // Id 5: a rejection marks headers unsupported in the connector.
    public static final ConnectorCommand headersOnCommand = command("ATH1", 5, true);
    // ISO 15765-4 CAN, 11 bit id, 500 kbaud
    public static final ConnectorCommand protocolCommand = command("ATSP6", 0, true);
    public static final ConnectorCommand adaptiveTimingCommand = command("ATAT1", 7, true);
    public static final ConnectorCommand memoryOffCommand = command("ATM0", 8, false);
    public static final ConnectorCommand dlcOffCommand = command("ATD0", 9, false);
    /**
     * 200 / 4 = 50 = 0x32, so the text is "ATST32", with id 10 and code 200.
     */
    public static final ConnectorCommand defaultTimeoutCommand = timeoutCommand(200);
    public static final ConnectorCommand canAutoFormatCommand = command("ATCAF1", 0, true);
    public static final ConnectorCommand canFlowControlCommand = command("ATCFC1", 0, true);
    /**
     * Text "ATSH7DF", id 17, code 0x7DF.
     */
    public static final ConnectorCommand broadcastHeaderCommand = headerCommand(0x7DF);
    public static final ConnectorCommand identifyCommand = command("ATI", 1, true);

    public static final ConnectorCommand CONNECT_INIT_COMMAND = command("ATAL", 0, true);
    /**
     * 600 / 4 = 150 = 0x96, so the text is "ATST96".
     */
    public static final ConnectorCommand CONNECT_SETUP_COMMAND = timeoutCommand(600);

    private static ConnectorCommand command(String text, int commandId, boolean enabled) {
        return new ConnectorCommand(text, commandId, enabled, 0, 1000);
    }

    /**
     * ATST takes the timeout in units of 4 ms, as two hex digits.
     */
    public static ConnectorCommand timeoutCommand(int ms) {
        // Values above 0xFF units are capped. 2000 ms gives 500, which is capped to "ATSTFF",
        // while code still holds 2000.
        return new ConnectorCommand(String.format("ATST%02X", Math.min(ms / 4, 0xFF)), 10, true, ms, 1000);
    }

    /**
     * ATSH: the CAN id the following requests are sent to.
     */
    public static ConnectorCommand headerCommand(int id) {
        // For example, 0x7E0 gives "ATSH7E0". Ids above 0xFFF print more than three digits.
        return new ConnectorCommand(String.format("ATSH%03X", id), 17, true, id, 1000);
    }

    /**
     * ATCRA: receive only frames of this CAN id.
     */
    public static ConnectorCommand receiveAddressCommand(int id) {
        // For example, 0x7E8 gives "ATCRA7E8". It uses id 0, so the connector mirrors nothing.
        return command(String.format("ATCRA%03X", id), 0, true);
    }

    /**
     * ATCM: the id bits the receive filter compares.
     */
    public static ConnectorCommand receiveMaskCommand(int mask) {
        // For example, 0x5FF gives "ATCM5FF".
        return command(String.format("ATCM%03X", mask), 0, true);
    }
}
