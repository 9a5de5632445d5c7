// Stand-in for Firebase Auth's FirebaseUser: an e-mail account held in the stand-in FirebaseAuth.
package com.google.firebase.auth;

public class FirebaseUser {

    private final String uid;
    private final String email;

    FirebaseUser(String uid, String email) {
        this.uid = uid;
        this.email = email;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    /** The stand-in only has e-mail accounts, so no user is anonymous. */
    public boolean isAnonymous() {
        return false;
    }
}
