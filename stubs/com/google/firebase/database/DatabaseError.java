// Stand-in for the Firebase Realtime Database DatabaseError: a failed read of the stand-in tree.
package com.google.firebase.database;

/**
 * Holds a message only, no code.
 */
public class DatabaseError {

    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
