// Stand-in for the Firebase Realtime Database DatabaseReference: a path in the stand-in's
// in-memory JSON tree.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * Addresses a node by segment list; child keeps its argument whole, where Firebase splits it on
 * slashes.
 */
public class DatabaseReference {

    private final FirebaseDatabase database;
    private final ArrayList<String> path;

    DatabaseReference(FirebaseDatabase database, ArrayList<String> path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String segment) {
        ArrayList<String> childPath = new ArrayList<>(path);
        childPath.add(segment);
        return new DatabaseReference(database, childPath);
    }

    /** Writes the value, serialised with Gson, at this path. */
    public void setValue(Object value) {
        // Returns void; Firebase returns a Task.
        database.write(path, FirebaseDatabase.gson.toJsonTree(value));
    }

    /** Reads this path once; the listener is called on the main thread. */
    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (database.getLoadError() != null) {
                    listener.onCancelled(new DatabaseError(database.getLoadError()));
                } else {
                    listener.onDataChange(new DataSnapshot(database.read(path)));
                }
            }
        });
    }
}
