/*
 * Drives an ELM327-style adapter by writing one queued item at a time and turning the replies into
 * numbered events on callbackHandler. send appends to outBuffer, and sendNextFromBuffer expands
 * DataItems into their commands and writes the head item, then arms a MessageTimer. Adapter events
 * arrive on EventHandler: event 14 passes the reply to parseIncoming, which updates the option
 * flags or reassembles multi-frame replies in inBuffer, and event 15 reopens sending and drains
 * the queue. The Timer threads of MessageTimer and FrameRateCounter also read and change
 * readyToSend, outBuffer and messageCount.
 */
package com.garnetia.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ELM327Connector {

    private Context context;
    private Adapter adapter;
    private Handler callbackHandler;
    /**
     * The head of this list is written next. A DataItem at the head is replaced in place by its
     * prefix commands, its parts and, for multi-part items, a timeout command.
     */
    private List<Object> outBuffer = new ArrayList<Object>();
    /**
     * Holds multi-frame replies still being assembled, found by address through findBufferIndex.
     */
    private List<DataItem> inBuffer = new ArrayList<DataItem>();
    private MessageTimer messageTimer;
    private FrameRateCounter frameRateTimer;
    //configuration parameters
    private boolean autoEnable = false;
    private int maxConnectionTries = 0;
    private int connectionTries = 0;
    private boolean connected = false;
    /**
     * Cleared on each write and set by any incoming message. The retry timer gives up only while
     * this stays false.
     */
    private boolean responded = false;
    /**
     * Becomes false when an item is written. It returns to true only on event 15 or when the timer
     * gives up, so nothing else is written in between.
     */
    public Boolean readyToSend = true;
    /**
     * Set only by a Bluetooth connect and cleared by disconnect. Event 12 retries the connection
     * only while it is true.
     */
    private boolean reconnecting = false;
    /**
     * Counts headers-on frame replies. FrameRateCounter reports the count and resets it every
     * second.
     */
    private int messageCount = 0;
    //echo,linefeeds,spaces, headers, memory, dlc, adaptive timing, timeout, status inspect
    private int connectionDelay = 0;
    private boolean echoOn = false;
    private boolean linefeedsOn = false;
    private boolean spacesOn = true;
    private boolean headersOn = false;
    /**
     * While true, a CanFrame whose id differs from expectedAddress triggers a header command
     * before the frame itself is sent.
     */
    private boolean headersSupported = true;
    private boolean memoryOn = false;
    private boolean adaptiveTiming = true;
    private boolean dlcOn = false;
    private int defaultTimeout = 200;
    /**
     * Reset to 0 by connect and filled by the first accepted command 10. This value is passed to
     * the timeout command queued after a multi-part DataItem.
     */
    private int timeout = 1000;
    private int commandValue = 0;
    private int spare = 0;
    /**
     * Holds the code of the last accepted command 17. It goes back to 0 after command 21 or after
     * a rejected command 5 or 17.
     */
    private int expectedAddress = 0;
    private int lastDataLength = 0;
    private int lastHeaderCount = 0;
    private Object sentMessage;                 //last message for sending
    private Object pendingMessage;              //last message from buffer
    private EventHandler eventHandler = new EventHandler();
    private int maxRetries = 1;

    public ELM327Connector(Context context, Handler callbackHandler) {
        this.context = context;
        this.callbackHandler = callbackHandler;
    }

    /**
     * Copies the limits from params, then chooses the link by device type. Only Bluetooth creates
     * an adapter. For WiFi the method only sends event 26, so a later send finds adapter null and
     * reports event 7.
     */
    public void connect(ConnectorParams params) {
        AppLog.error("ELM327Connector", params.toString());
        autoEnable = params.isAdapterAutoEnable();
        connectionTries = 0;
        maxConnectionTries = params.getConnectionTry();
        connectionDelay = params.getConnectionDelay();
        maxRetries = params.getRetries();
        // Reset to 0 here so that the first accepted command 10 after this connect sets it.
        timeout = 0;
        switch (params.getDeviceType()) {
            case 1:     //Bluetooth
                adapter = new ElmBluetoothDevice(context, eventHandler);
                adapter.setDeviceAddress(params.getDeviceAddress());
                // Set before adapter.connect so that failure events arriving from this attempt are
                // retried.
                reconnecting = true;
                adapter.connect();
                break;
            case 2:     //WiFi
                sendEvent(26);
                break;
            default:
                sendEvent(0);
        }

    }

    public void disconnect() {
        // Cleared first so that any later event 12 gives up instead of reconnecting.
        reconnecting = false;
        stopAdapter();
        if (isConnected()) {
            adapter.close();
        }
        if (frameRateTimer != null) {
            frameRateTimer.stop();
        }       
        if (messageTimer != null) {
            messageTimer.stop();
        }
    }

    /**
     * Works on the head of outBuffer in one of three ways. A DataItem is expanded in place and the
     * method calls itself. A CanFrame whose id needs a new header gets a header command written in
     * its place. Anything else is removed, written, and timed. Example: a DataItem with prefix [P]
     * and parts [A, B] ahead of rest becomes [P, A, B, T, rest], where T is the timeout command,
     * and then P is written.
     */
    private void sendNextFromBuffer() {
        AppLog.error("ELM327Connector", "Messages Count waiting in Buffer: " + Integer.toString(outBuffer.size()));
        if (adapter == null) {
            sendEvent(7);
        } else if (((outBuffer.size() > 0) & (readyToSend))) {
            Object msg = outBuffer.get(0);
            if (msg instanceof DataItem) {
                outBuffer.remove(0);
                List<Object> cmdBuff = ((DataItem) msg).getParts();
                List<ConnectorCommand> prefixBuff = ((DataItem) msg).getPrefixCommands();
                // Inserted first, so the parts and prefix added later land before it. It therefore
                // runs after the parts.
                if (cmdBuff.size() > 1) {
                    outBuffer.add(0, CommandFactory.timeoutCommand(timeout));
                }
                // Remembered so that replies to the DataItem's frames are reported against the
                // whole item rather than against the frame.
                pendingMessage = msg;
                outBuffer.addAll(0, cmdBuff);
                outBuffer.addAll(0, prefixBuff);
                sendNextFromBuffer();
            } else if ((msg instanceof CanFrame) && ((((CanFrame) msg).id != expectedAddress) & headersSupported)) {
                sentMessage = CommandFactory.headerCommand(((CanFrame) msg).id);
                adapter.write(sentMessage.toString());
            } else {
                outBuffer.remove(0);
                sentMessage = msg;
                adapter.write(sentMessage.toString());
                responded = false;
                readyToSend = false;
                // Uses the item's own timeout. Other objects, such as plain strings, get 3000 ms.
                int timeoutms;
                if (msg instanceof ConnectorCommand) {
                    timeoutms = ((ConnectorCommand) msg).getTimeout();
                } else if (msg instanceof CanFrame) {
                    timeoutms = ((CanFrame) msg).getTimeout();
                } else {
                    timeoutms = 3000;
                }
                messageTimer = new MessageTimer(timeoutms, sentMessage);
            }
        } else if (outBuffer.size() == 0) {
            sendEvent(50);
        }

    }

    private void enqueue(Object msg) {
        outBuffer.add(msg);
        sendNextFromBuffer();
    }

    /**
     * Removes the echoed text of sentMessage from the reply, then classifies what remains. A "?"
     * is a rejection. Otherwise an accepted command updates option state, or a frame reply becomes
     * an error event or a decoded CAN frame. A null input or a null sentMessage is only logged.
     */
    private void parseIncoming(String inMessage) {
        String message = null;
        if (inMessage == null) {
            AppLog.error("ELM327Connector", "ParseIncomingMessage(), Incoming Message is NULL");
        } else if (sentMessage == null) {
            AppLog.error("ELM327Connector", "ParseIncomingMessage(), SendedMessage is NULL");
        } else {
            AppLog.error("ELM327Connector", "ParseIncomingMessage(), RetriveIncomingMessage: " + sentMessage.toString() + ", Responce: " + inMessage + ", Message lenght:" + Integer.toString(inMessage.length()));
            //in the first step strip sended message, once more if we have echo on
            message = inMessage.replace(sentMessage.toString(), "");
            if (echoOn) {
                message = message.replace(sentMessage.toString(), "");
            }
            boolean omitReplay = echoOn;          //with echo on, the reply may be only the echo of the sent message
            omitReplay = (omitReplay & ((message.length() <= 1) | (message.contains(sentMessage.toString()))));     //if incoming message is at most 1 char OR contains body of sent message
            // A reply that is only the echo, or that is empty, produces no event.
            if (omitReplay | (message.length() == 0)) {
                //nothing to parse
            } else if (message.contains("?")) {
                CommandResult commandResult;
                if (sentMessage instanceof ConnectorCommand) {
                    switch (((ConnectorCommand) sentMessage).getCommandId()) {
                        // A rejected headers command (id 5) or header request (id 17) marks
                        // headers unsupported, so later frames are written without a header request.
                        case 5:
                        case 17:
                            headersSupported = false;
                            expectedAddress = 0;
                            break;
                    }
                    AppLog.error("ELM327Connector", "Sended Command: " + sentMessage.toString() + ", Not Accepted (" + message + ")");
                    commandResult = new CommandResult(sentMessage, message, 2);
                } else if (sentMessage instanceof CanFrame) {
                    AppLog.error("ELM327Connector", "Sended Command: " + sentMessage.toString() + ", Not Accepted (" + message + ")");
                    // A frame is reported against the DataItem it came from, not against the
                    // single frame.
                    commandResult = new CommandResult(pendingMessage, message, 2);
                } else {
                    AppLog.error("ELM327Connector", "Sended Command: " + sentMessage.toString() + ", Not Accepted (" + message + ")");
                    commandResult = new CommandResult(sentMessage, message, 2);
                }
                sendEvent(9, commandResult);
            } else if (sentMessage instanceof ConnectorCommand) {
                AppLog.error("ELM327Connector", "Sended Command: " + sentMessage.toString() + ", Accepted (" + message + ")");
                ConnectorCommand cmd = (ConnectorCommand) sentMessage;
                switch (cmd.getCommandId()) {
                    case 1:
                        sendEvent(10, message);
                        break;
                    case 2:
                        echoOn = cmd.isEnabled();
                        break;
                    case 3:
                        linefeedsOn = cmd.isEnabled();
                        break;
                    case 4:
                        spacesOn = cmd.isEnabled();
                        break;
                    case 5:
                        headersOn = cmd.isEnabled();
                        headersSupported = true;
                        break;
                    case 8:
                        memoryOn = cmd.isEnabled();
                        break;
                    case 7:
                        adaptiveTiming = cmd.isEnabled();
                        break;
                    case 9:
                        dlcOn = cmd.isEnabled();
                        break;
                    case 10:
                        defaultTimeout = cmd.getCode();
                        // Only the first command 10 after connect fills timeout, because connect
                        // resets timeout to 0.
                        if (timeout == 0) {
                            timeout = defaultTimeout;
                        }
                        break;
                    case 12:
                        commandValue = cmd.getCode();
                        break;
                    case 15:
                        lastDataLength = cmd.getCode();
                        break;
                    case 16:
                        lastHeaderCount = cmd.getCode();
                        break;
                    case 17:
                        expectedAddress = cmd.getCode();
                        break;
                    case 21:
                        expectedAddress = 0;
                        break;
                }
                // Reports success only when the queue has drained, so only the last command of a
                // sequence raises event 9 with type 1. Priority -100 suppresses the report.
                if ((outBuffer.size() == 0) && (((ConnectorCommand) sentMessage).getPriority() != -100)) {
                    sendEvent(9, new CommandResult(sentMessage, message, 1));
                }

            } else if (sentMessage instanceof CanFrame) {            //response to a sent frame
                AppLog.error("ELM327Connector", "Sended Frame: " + sentMessage.toString() + ", Responce (" + message + ")");
                AppLog.error("ELM327Connector", "Sended Message: " + pendingMessage + ", Responce Frame(" + message + ")");
                // Replies are checked in this order: NO DATA gives event 21 with type 4, ERROR
                // gives event 22 with type 3, and ALERT gives event 22 with type 9.
                if (message.contains("NO DATA")) {
                    sendEvent(21, new CommandResult(pendingMessage, message, 4));
                } else if (message.contains("ERROR")) {               
                    sendEvent(22, new CommandResult(pendingMessage, message, 3));

                } else if (message.contains("ALERT")) {
                    sendEvent(22, new CommandResult(pendingMessage, message, 9));
                } else if (!headersOn) {
                    AppLog.error("ELM327Connector", "CONVERSION FOR TYPE: AT HEADERS OFF");
                    // With headers off, the reply is split on colons and only logged; no result
                    // event is sent.
                    if (message.contains(":")) {
                        String sourceMessage = message.replace(" ", "");
                        String[] buff = sourceMessage.split(":");
                        String addressString = buff[0].substring(0, 3);
                        for (String line : buff) {
                            AppLog.error("ELM327Connector", line);
                        }
                    }

                } else {
                    AppLog.error("ELM327Connector", "CONVERSION FOR TYPE: AT HEADERS ON");
                    // Counted before validation, so invalid replies also add to the per-second
                    // rate.
                    messageCount++;
                    String canMessage = message.replace(" ", "");
                    DataItem responseFrame;
                    // After spaces are removed, only a string of hex digits is decoded as a frame.
                    if (canMessage.matches("-?[0-9a-fA-F]+")) {    //valid can message
                        String addressString;
                        String dataString;
                        // An odd length means 3 address digits followed by an even number of data
                        // digits. Example: "7E8064100BE3FA813" has 17 characters, giving address
                        // 0x7E8 and data 06 41 00 BE 3F A8 13.
                        if (canMessage.length() % 2 == 1) {     //if supplied format is valid to this line for 11bit can frame
                            AppLog.error("ELM327Connector", "Sended OBD Message: " + sentMessage.toString() + ", Responce is valid 11bit-OBD Message(" + canMessage + ")");
                            addressString = canMessage.substring(0, 3);
                            dataString = canMessage.substring(3);
                        } else if (canMessage.length() > 8) {       //supplied format is valid for 29bit can frame
                            AppLog.error("ELM327Connector", "Sended OBD Message: " + sentMessage.toString() + ", Responce is valid 29bit-OBD Message(" + canMessage + ")");
                            addressString = canMessage.substring(0, 8);
                            dataString = canMessage.substring(8);
                        } else {                    //supplied format is invalid
                            AppLog.error("ELM327Connector", "Sended OBD Message: " + sentMessage.toString() + ", Responce is NOT VALID OBD Message(" + canMessage + ")");
                            sendEvent(22, new CommandResult(pendingMessage, canMessage, 0));
                            return;
                        }
                        AppLog.error("ELM327Connector", "String Address: " + addressString);
                        AppLog.error("ELM327Connector", "String Data: " + dataString);
                        int addressValue = Integer.parseInt(addressString, 16);
                        AppLog.error("ELM327Connector", "String Address Parse OK: " + Integer.toString(addressValue, 16));
                        // Both layouts leave an even number of data digits, so each pair becomes
                        // one byte, with the high nibble shifted left by 4.
                        byte[] dataBytes = new byte[dataString.length() / 2];
                        CanFrame inFrame;
                        for (int i = 0; i < dataString.length(); i += 2) {
                            dataBytes[i / 2] = (byte) ((Character.digit(dataString.charAt(i), 16) << 4)
                                    + Character.digit(dataString.charAt(i + 1), 16));

                        }
                        inFrame = new CanFrame(addressValue, dataBytes);
                        int index = findBufferIndex(inFrame.id);
                        // A first byte below 0x08 is taken as a single frame, for example 0x06.
                        // Bytes from 0x08 to 0x30 are parts of a multi-frame message, for example
                        // 0x10 for the first frame and 0x21 for the next.
                        if (((inFrame.data[0] < 0x08) | (inFrame.data[0] > 0x30))) {      // if this is single frame message
                            AppLog.error("ELM327Connector", "inFrame is a single Message");
                            responseFrame = new DataItem(inFrame.id, inFrame.data);

                        } else {
                            AppLog.error("ELM327Connector", "inFrame is MultiPart Message");
                            // The first part seen for an address starts a new entry in inBuffer.
                            if (index == -1) {
                                AppLog.error("ELM327Connector", "Message on buffer NOT FOUND - creating NEW");
                                inBuffer.add(new DataItem(inFrame.id, inFrame.data));
                                responseFrame = inBuffer.get(findBufferIndex(inFrame.id));
                            } else {
                                AppLog.error("ELM327Connector", "Message on buffer FOUND");
                                // A new first frame, 0x10, replaces any half-built entry left for
                                // that address.
                                if (inFrame.data[0] == 0x10) {
                                    AppLog.error("ELM327Connector", "This is First Part of MultiFrame Message, Deleting Existing from Buffer");
                                    inBuffer.remove(findBufferIndex(inFrame.id));
                                    AppLog.error("ELM327Connector", "Adding new frame to Buffer");
                                    inBuffer.add(new DataItem(inFrame.id, inFrame.data));
                                    responseFrame = inBuffer.get(findBufferIndex(inFrame.id));
                                } else {
                                    AppLog.error("ELM327Connector", "This is Next of MultiFrame Message, Adding Second Frame");
                                    inBuffer.get(findBufferIndex(inFrame.id)).addFrame(inFrame.data);
                                    responseFrame = inBuffer.get(findBufferIndex(inFrame.id));
                                }
                            }
                        }
                        byte[] data = responseFrame.getData();
                        String isoMessage = "";
                        for (byte responseBit : data) {
                            isoMessage += String.format(" %02X", responseBit);
                        }
                        AppLog.error("ELM327Connector", "ResponceMessageData: " + isoMessage);
                        AppLog.error("ELM327Connector", "isFrameCompleated: " + responseFrame.isComplete());
                        // Only a complete message is reported, as event 20 with type 8. Incomplete
                        // parts stay in inBuffer.
                        if (responseFrame.isComplete()) {
                            AppLog.error("ELM327Connector", "InMessage: " + responseFrame.toString());
                            CommandResult commandResult = new CommandResult(pendingMessage, responseFrame, 8);
                            // pendingMessage is the DataItem stored when it was expanded, or null
                            // for a frame sent on its own.
                            if (pendingMessage == null || ((DataItem) pendingMessage).getPriority() != -100) {
                                sendEvent(20, commandResult);
                            }
                        }
                    } else {
                        AppLog.error("ELM327Connector", "Sended OBD Message: " + sentMessage.toString() + ", Response is NOT VALID OBD Message(" + canMessage + ")");
                        CommandResult commandResult = new CommandResult(sentMessage, canMessage, 6);
                        sendEvent(22, commandResult);
                    }
                }
            }
        }
    }

    /**
     * Scans the whole list and returns the last index whose address matches, or -1 if there is
     * none.
     */
    private int findBufferIndex(int id) {
        int result = -1;
        for (int i = 0; i < inBuffer.size(); i++) {
            if (inBuffer.get(i).getAddress() == id) {
                result = i;
            }
        }
        return result;
    }

    /**
     * Posts to the caller's handler, just as Adapter.sendEvent does, with the code as what and an
     * empty Bundle.
     */
    private void sendEvent(int eventCode) {
        Message msg = callbackHandler.obtainMessage(eventCode);
        Bundle bundle = new Bundle();
        msg.setData(bundle);
        callbackHandler.sendMessage(msg);
    }

    private void sendEvent(int eventCode, Object data) {
        Message msg = callbackHandler.obtainMessage(eventCode, data);
        Bundle bundle = new Bundle();
        msg.setData(bundle);
        callbackHandler.sendMessage(msg);
    }

    /**
     * Public entry point: it appends the item and immediately tries to write the head of the
     * queue.
     */
    public void send(Object msg) {
        enqueue(msg);
    }

    public void startAdapter() {
        if (adapter != null) {
            adapter.startListening();
        }
    }

    public void stopAdapter() {
        if (adapter != null) {
            adapter.stopListening();
        }
    }

    /**
     * Runs on its own Timer thread. After 1 s, and then every second, it posts event 100 with
     * messageCount and resets the count.
     */
    private class FrameRateCounter {

        Timer timer;

        public FrameRateCounter() {
            timer = new Timer();
            timer.schedule(new CounterTask(), 1 * 1000, 1 * 1000);
        }

        void stop() {
            AppLog.error("ELM327Connector", "Stopping EVENT_TIMER_FRAME_RATE_COUNTER");
            if (timer != null) {
                timer.cancel();
            }
        }

        class CounterTask extends TimerTask {

            @Override
            public void run() {
                AppLog.error("ELM327Connector", "MessageCounterTimer: " + messageCount + "/s");
                sendEvent(100, messageCount);
                messageCount = 0;
                if (!connected) {
                    // This cancels only this task. The Timer itself is ended by stop.
                    cancel();
                }
            }
        }
    }

    /**
     * Fires every `time` ms after the write until a reply or readyToSend stops it, or until
     * maxRetries expirations have passed.
     */
    private class MessageTimer {

        Object message;
        Timer timer;
        /**
         * Starts at 1, so maxRetries counts the total number of expirations. With 3, the timer
         * gives up on its third firing.
         */
        private int retryCount = 1;

        public MessageTimer(int time, Object sendedMessage) {
            message = sendedMessage;
            timer = new Timer();
            timer.schedule(new RetryTask(), time, time);
            AppLog.error("ELM327Connector", "SeededMessageTimer for: " + message.toString() + ", timeout" + time);
        }

        void stop() {
            if (timer != null) {
                timer.cancel();
            }
        }

        class RetryTask extends TimerTask {

            @Override
            public void run() {
                // Once a reply has arrived or sending has reopened, the task only cancels itself.
                if ((!responded) & (!readyToSend)) {
                    if (retryCount < maxRetries) {
                        retryCount++;
                        AppLog.error("ELM327Connector", "SeededMessageTimer EXPIRED Retry: " + message.toString() + ", try: " + retryCount + "/" + maxRetries);
                    } else {
                        AppLog.error("ELM327Connector", "SeededMessageTimer EXPIRED for: " + message.toString());
                        // Giving up reopens sending, discards everything still queued, including
                        // the remaining parts of the same DataItem, and reports event 51 with the
                        // item that timed out.
                        readyToSend = true;
                        if (outBuffer.size() > 0) {
                            AppLog.error("ELM327Connector", "outBuff clearing");
                            outBuffer.clear();
                        }
                        sendEvent(51, message);
                        timer.cancel();
                    }
                } else {
                    cancel();
                }
            }
        }
    }

    //handles events coming from the adapter
    private class EventHandler extends Handler {

        /**
         * Translates adapter event codes into caller event codes. For example, 103 becomes 4, 105
         * becomes 24, 104 becomes 23 with the device, 106 becomes 25, 100 becomes 1, 101 becomes
         * 2, 102 becomes 3, 10 becomes 5 and 11 becomes 6. Codes 12, 14, 15 and 30 drive retries,
         * replies, sending and queueing.
         */
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 103:
                    AppLog.error("ELM327Connector", "EVENT_BT_LISTEN_MODE");
                    sendEvent(4);
                    break;
                case 105:
                    sendEvent(24);
                    AppLog.error("ELM327Connector", "EVENT_BT_DISCOVERY_STARTED");
                    break;
                case 104:
                    AppLog.error("ELM327Connector", "EVENT_BT_DEVICE_FOUND");
                    BluetoothDevice device = (BluetoothDevice) msg.obj;
                    AppLog.error("ELM327Connector", "FOUNDED BT DEVICE:" + device.getName() + " Address:[" + device.getAddress() + "] (" + device.getBondState() + ")");
                    sendEvent(23, device);
                    break;
                case 106:
                    sendEvent(25);
                    adapter.stopListening();
                    AppLog.error("ELM327Connector", "EVENT_BT_DISCOVERY_FINISHED");
                    break;
                case 100:
                    AppLog.error("ELM327Connector", "EVENT_BT_DEVICE_NOT_AVILABLE");
                    sendEvent(1);
                    connected = false;
                    break;
                case 101:
                    AppLog.error("ELM327Connector", "EVENT_BT_DEVICE_NOT_ENABLE");
                    sendEvent(2);
                    connected = false;
                    // With auto-enable on, the method enables the adapter and blocks this handler
                    // thread for 500 ms before connecting again.
                    if (autoEnable) {
                        AppLog.error("ELM327Connector", "ENABLING BlueTooth Adapter");
                        adapter.enable();
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                        adapter.connect();
                    }
                    break;
                case 102:
                    AppLog.error("ELM327Connector", "EVENT_BT_DEVICE_NOT_SELECTED");
                    sendEvent(3);
                    connected = false;
                    break;
                // The adapter is ready for input, so sending reopens and the queue is drained from
                // its head.
                case 15:
                    connected = true;
                    readyToSend = true;
                    AppLog.error("ELM327Connector", "EVENT_AWAITING_COMMANDS");
                    sendNextFromBuffer();
                    break;
                case 10:
                    AppLog.error("ELM327Connector", "EVENT_CONNECTING");
                    // Reports the number of failed tries made so far.
                    sendEvent(5, connectionTries);
                    connected = false;
                    break;
                case 11:
                     AppLog.error("ELM327Connector", "EVENT_CONNECTED");
                    connected = true;
                   
                    // The sleep blocks this handler thread, so no other adapter event is handled
                    // until the delay ends.
                    try {
                        if (connectionDelay > 0) {
                            Thread.sleep(connectionDelay);
                        }
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                    connectionTries = 0;
                    sendEvent(6);
                    // Stops the old counter first so that only one counter reports event 100.
                    if (frameRateTimer != null) {
                        frameRateTimer.stop();
                    }
                    frameRateTimer = new FrameRateCounter();
                    break;
                case 12:
                    // Example with maxConnectionTries 3: the first failure makes tries 1 and
                    // retries, the second makes 2 and retries, and the third makes 3 and gives up.
                    connectionTries++;
                    AppLog.error("ELM327Connector", "connectionTry: " + connectionTries + ", connectionMaxTry;" + maxConnectionTries + ", reconnect_state:" + reconnecting);

                    if ((connectionTries < maxConnectionTries) & (reconnecting)) {
                        AppLog.error("ELM327Connector", "EVENT_NOT_CONNECTED......... NEXT TRY:" + Integer.toString(connectionTries));
                        //waiting
                        try {
                            Thread.sleep((connectionDelay > 500) ? connectionDelay : 500);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                        adapter.connect();
                    } else {
                        // Giving up stops both timers and closes the adapter. Event 7 is raised
                        // only if no connection was ever made.
                        AppLog.error("ELM327Connector", "EVENT_NOT_CONNECTED");
                        if (frameRateTimer != null) {
                            frameRateTimer.stop();
                        }
                        if (messageTimer != null) {
                            messageTimer.stop();
                        }
                        adapter.close();
                        if (!connected) {
                            sendEvent(7);
                        }
                        connected = false;
                    }
                    break;
                case 14:
                    // Marks the reply and stops the timer before parsing, so the pending item is
                    // not given up on.
                    connected = true;
                    responded = true;
                    if (messageTimer != null) {
                        messageTimer.stop();
                    }
                    String inMessage = (String) msg.obj;
                    AppLog.error("ELM327Connector", "EVENT_INCOMING_MESSAGE");
                    if (inMessage == null) {
                        AppLog.error("ELM327Connector", "EVENT_INCOMING_MESSAGE is NULL");
                    } else {
                        AppLog.error("ELM327Connector", "EVENT_INCOMING_MESSAGE");
                        parseIncoming(inMessage);
                    }
                    break;
                // Queues an item handed in through the adapter's handler, ignoring a null payload.
                case 30:
                    AppLog.error("ELM327Connector", "EVENT_SEND_MESSAGE");
                    if (msg.obj != null) {
                        enqueue(msg.obj);
                    }
                    break;
                default:
            }
        }
    }
    
    public boolean isConnected() {
        return connected;
    }
}
