/*
 * Loads the functions of one module as soon as it is constructed and reports them to replyTo
 * message by message. The node is chosen by the brand and by the hex address stored under key 99
 * of moduleData. Message 101 goes out before the query starts. The read is asynchronous: each
 * stored function with an index then arrives as its own 100, and a cancelled read ends with 102.
 * No message marks the end of a successful load.
 */
package com.garnetia.opldtcreader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.garnetia.bluetooth.AppLog;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.Map;

/**
 * Loads the functions of one module from functions/<brand>/<module address as hex>. replyTo gets
 * 101 while loading, 100 with each FBaseModuleFunction, and 102 when the read fails.
 */
public class FBaseModuleFunctions {

    private String logTag = "FBaseModuleFunctions";
    /**
     * Fixed at construction; every message of this load goes to it, through send.
     */
    private final Messenger replyTo;

    public FBaseModuleFunctions(String brand, int moduleAddress, Map<Integer, String> moduleData, Messenger replyTo) {
        this.replyTo = replyTo;
        // 99 holds the module address as %02X.
        String address = moduleData.get(99);
        AppLog.error(logTag, "load functions/" + brand + "/" + address);
        // Sent before the query is even registered, so the caller always gets 101 first, even when
        // the data comes from the local cache.
        send(101, null);

        // The path is functions/<brand>/<address>. The module address is taken from moduleData,
        // already formatted as hex, and is not formatted here.
        FBase.getDatabase().child("functions").child(brand).child(address)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // A module without functions is not an error: nothing is sent.
                        for (DataSnapshot child : dataSnapshot.getChildren()) {
                            FBaseModuleFunction function = child.getValue(FBaseModuleFunction.class);
                            // A child that maps to nothing, or that has no FunctionIndex, is
                            // skipped silently. The other children are sent in the order the
                            // snapshot lists them.
                            if (function != null && function.getFunctionIndex() != null) {
                                send(100, function);
                            }
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        AppLog.error(logTag, "load cancelled: " + databaseError.getMessage());
                        send(102, null);
                    }
                });
    }

    private void send(int what, Object obj) {
        try {
            // A failed send is only logged; the load carries on with the next function.
            replyTo.send(Message.obtain(null, what, obj));
        } catch (RemoteException e) {
            AppLog.error(logTag, "send " + what, e);
        }
    }
}
