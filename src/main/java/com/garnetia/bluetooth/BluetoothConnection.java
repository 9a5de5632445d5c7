/*
 * Keeps one RFCOMM link to an ELM327 adapter. connect() starts a thread that opens the socket,
 * publishes it under the lock, and then reads the adapter's output byte by byte. write() sends on
 * the caller's thread through the published stream. state, socket, output and attempt are shared
 * and guarded by the object's lock. Each connect or close bumps attempt, so a thread left from an
 * earlier attempt closes what it opened and posts nothing. write() drops data until a connect has
 * reached state 3.
 */
package com.garnetia.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * One RFCOMM link to an ELM327 adapter. It connects on its own thread, which then reads the
 * adapter's output. Reports to the handler (what): 1 state change (arg1 the state), 2 one reply
 * line (obj the bytes, arg1 the length), 3 bytes written (obj), 4 connected ("device_name"),
 * 5 failure text ("toast"), 6 the prompt '>' arrived.
 */
public class BluetoothConnection {

    private static final String TAG = "BluetoothConnection";
    // Serial port profile
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * The only receiver of reports. Both the link thread and write() post to it, so its thread
     * must not be the one that blocks in read().
     */
    private final Handler handler;
    /**
     * 0 none, 1 listen, 2 connecting, 3 connected.
     */
    private int state = 0;
    /**
     * Counts connects and closes; a thread reports only while its attempt is the current one.
     */
    private int attempt = 0;
    /**
     * Set only by a thread whose attempt is still current; closeSocket() clears it together with
     * output.
     */
    private BluetoothSocket socket;
    /**
     * Null before a connect succeeds and after any close or failure; write() drops its data while
     * it is null.
     */
    private OutputStream output;

    public BluetoothConnection(Context context, Handler handler) {
        this.handler = handler;
    }

    public synchronized int getState() {
        return state;
    }

    /**
     * Runs under the lock, so state changes and their what-1 messages reach the handler in the
     * same order.
     */
    private synchronized void setState(int newState) {
        state = newState;
        handler.obtainMessage(1, newState, -1).sendToTarget();
    }

    /**
     * Any earlier link is closed first, and the new attempt number silences its thread. For
     * example, if attempt was 4, the new thread holds 5, and a thread still holding 4 fails its
     * current != attempt check.
     */
    public synchronized void connect(final BluetoothDevice device, boolean secure) {
        // ELM327 adapters take the same SPP socket either way, so secure chooses nothing.
        closeSocket();
        final int current = ++attempt;
        // State 2 is reported before the thread exists, so the handler sees "connecting" before
        // any result of this attempt.
        setState(2);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // connect() blocks, so it runs here and not on the caller's thread.
                open(device, current);
            }
        }).start();
    }

    /**
     * Runs on the link thread: connects, then reads until the link fails or is closed.
     */
    private void open(BluetoothDevice device, int current) {
        BluetoothSocket newSocket = null;
        InputStream input;
        try {
            newSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            // Blocks outside the lock, so close() or another connect() can run meanwhile and make
            // this attempt stale.
            newSocket.connect();
            input = newSocket.getInputStream();
            // The check and the publishing of socket and output happen under one lock hold, so
            // close() cannot slip in between. A stale attempt closes its socket and returns
            // without posting anything.
            synchronized (this) {
                if (current != attempt) {
                    newSocket.close();
                    return;
                }
                socket = newSocket;
                output = newSocket.getOutputStream();
                // The device name goes out before state 3, so the handler has it when the state
                // change arrives.
                Message msg = handler.obtainMessage(4);
                Bundle bundle = new Bundle();
                bundle.putString("device_name", device.getName());
                msg.setData(bundle);
                handler.sendMessage(msg);
                setState(3);
            }
        } catch (IOException | SecurityException e) {
            AppLog.error(TAG, "connect failed", e);
            // newSocket is still null if createRfcommSocketToServiceRecord itself threw.
            if (newSocket != null) {
                try {
                    newSocket.close();
                } catch (IOException ignore) {
                }
            }
            // If close() or a new connect() ran in the meantime, fail() posts nothing.
            fail(current, "Unable to connect device");
            return;
        }
        // Reading runs on this same thread, outside the lock, and returns only after the link has
        // failed.
        read(input, current);
    }

    /**
     * Splits the input into lines at '\r', drops '\n' and blank lines, and reports the prompt.
     */
    private void read(InputStream input, int current) {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        try {
            while (true) {
                // One byte per call. This blocks until the adapter sends something or the socket
                // is closed.
                int b = input.read();
                // End of stream is handled as a lost link by the catch below.
                if (b < 0) {
                    throw new IOException("end of stream");
                } else if (b == '\r' || b == '>') {
                    // Lines that are blank after trimming are skipped, but a kept line is sent
                    // untrimmed. For example, "41 0C 1A\r" posts what 2 with arg1 8 and those 8
                    // bytes.
                    if (line.toString().trim().length() > 0) {
                        byte[] bytes = line.toByteArray();
                        report(current, 2, bytes.length, bytes);
                    }
                    line.reset();
                    // A '>' also flushes a pending partial line before the prompt message. So
                    // "OK\r>" posts the line "OK" and then what 6.
                    if (b == '>') {
                        report(current, 6, -1, null);
                    }
                } else if (b != '\n') {
                    line.write(b);
                }
            }
        } catch (IOException e) {
            // A read that fails because close() closed the socket still reaches fail(), but by
            // then attempt has moved on and nothing is posted.
            AppLog.error(TAG, "read failed", e);
            fail(current, "Device connection was lost");
        }
    }

    /**
     * Synchronized so the attempt check and the post cannot interleave with close() or connect().
     */
    private synchronized void report(int current, int what, int arg1, Object obj) {
        if (current == attempt) {
            handler.obtainMessage(what, arg1, -1, obj).sendToTarget();
        }
    }

    /**
     * A failed connect or a lost link goes back to state 0.
     */
    private synchronized void fail(int current, String text) {
        if (current != attempt) {
            return;
        }
        // The failure text is posted before the socket is closed and the state falls to 0.
        Message msg = handler.obtainMessage(5);
        Bundle bundle = new Bundle();
        bundle.putString("toast", text);
        msg.setData(bundle);
        handler.sendMessage(msg);
        closeSocket();
        setState(0);
    }

    /**
     * Runs on the caller's thread.
     */
    public void write(byte[] buffer) {
        OutputStream out;
        synchronized (this) {
            // Only the reference is read under the lock.
            out = output;
        }
        if (out == null) {
            return;
        }
        // Written outside the lock: a full pipe must not block the reading thread's reports.
        try {
            out.write(buffer);
            out.flush();
            // Posted only after write and flush succeed.
            handler.obtainMessage(3, -1, -1, buffer).sendToTarget();
        } catch (IOException e) {
            // A failed write is only logged; no message is posted and the state is left as it was.
            AppLog.error(TAG, "write failed", e);
        }
    }

    /**
     * Closes the link; its threads report nothing after this, not even the state change.
     */
    public synchronized void close() {
        // Bumping attempt first silences the connecting and reading threads before the socket goes
        // away.
        attempt++;
        closeSocket();
        // Set directly rather than through setState, so no what-1 message is posted.
        state = 0;
    }

    /**
     * Used by connect(), fail() and close(). Closing the socket makes a read() blocked on it fail,
     * which ends the reading thread.
     */
    private synchronized void closeSocket() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                AppLog.error(TAG, "close failed", e);
            }
        }
        // Both fields are cleared even when close() threw.
        socket = null;
        output = null;
    }
}
