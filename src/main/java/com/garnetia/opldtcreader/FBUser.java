/*
 * Reads and writes the FBUserAccount of the Firebase user who is signed in, at users/<uid> in the
 * realtime database. getUserData and create both get their path from userReference, which is null
 * when nobody is signed in; in that case they log and return without touching the database.
 * getUserData returns at once. Its single-value listener later sends the account to the caller's
 * Messenger as message 103. When the snapshot holds no account, the read is cancelled or the send
 * fails, it only logs, so the caller may never hear back.
 */
package com.garnetia.opldtcreader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.garnetia.bluetooth.AppLog;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

/**
 * Reads and stores the signed-in user's FBUserAccount at users/<uid>.
 */
public class FBUser {

    private String logTag = "FBUser";

    /**
     * Sends message 103 with the FBUserAccount to replyTo. Nothing is sent when no user is signed
     * in or no account is stored.
     */
    public void getUserData(final Messenger replyTo) {
        DatabaseReference reference = userReference();
        if (reference == null) {
            AppLog.error(logTag, "getUserData: no user signed in");
            return;
        }
        reference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // getValue maps the snapshot onto the public fields of FBUserAccount and gives
                // null when nothing is stored at the path.
                FBUserAccount account = dataSnapshot.getValue(FBUserAccount.class);
                if (account == null) {
                    AppLog.error(logTag, "getUserData: no account stored");
                    return;
                }
                try {
                    // The message has no target handler of its own; replyTo delivers it, with the
                    // account object as obj.
                    replyTo.send(Message.obtain(null, 103, account));
                } catch (RemoteException e) {
                    AppLog.error(logTag, "getUserData send", e);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                AppLog.error(logTag, "getUserData cancelled: " + databaseError.getMessage());
            }
        });
    }

    /** Stores the account for the signed-in user. */
    public void create(FBUserAccount account) {
        DatabaseReference reference = userReference();
        if (reference == null) {
            AppLog.error(logTag, "create: no user signed in");
            return;
        }
        // setValue replaces whatever is stored at users/<uid> with this account. A null account
        // here would clear that node.
        reference.setValue(account);
    }

    private DatabaseReference userReference() {
        FirebaseUser user = FBase.getAuth().getCurrentUser();
        if (user == null) {
            return null;
        }
        // The signed-in uid decides the node, so two users never share an account entry.
        return FBase.getDatabase().child("users").child(user.getUid());
    }
}
