/*
 * Static shortcuts to the default FirebaseAuth and FirebaseDatabase instances. Each call asks the
 * SDK for the instance again and keeps nothing here.
 */
package com.garnetia.opldtcreader;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

/**
 * Access points to the Firebase services the app uses.
 */
public class FBase {

    public static FirebaseAuth getAuth() {
        return FirebaseAuth.getInstance();
    }

    /** Root of the realtime database. */
    public static DatabaseReference getDatabase() {
        return FirebaseDatabase.getInstance().getReference();
    }
}
