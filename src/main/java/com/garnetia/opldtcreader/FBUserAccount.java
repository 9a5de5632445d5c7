/*
 * Plain record mapped to and from the database; the empty constructor and public field let the
 * mapper fill it.
 */
package com.garnetia.opldtcreader;

/**
 * Profile stored for a signed-in user at users/<uid>.
 */
public class FBUserAccount {

    /** Public name, the user name given at registration. */
    public String name;

    /** For Gson. */
    public FBUserAccount() {
    }

    public FBUserAccount(String name) {
        this.name = name;
    }
}
