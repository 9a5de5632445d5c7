// Stand-in for Firebase Auth. The sign-in service is not served to this machine, so e-mail accounts
// live in this class's memory. As with Firebase, work completes on the main thread and listener
// calls are posted there, the auth-state listeners' before a task's completion listener.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth firebaseAuth);
    }

    /** One registered e-mail account. */
    private static class Account {
        final String password;
        final String uid;

        Account(String password, String uid) {
            this.password = password;
            this.uid = uid;
        }
    }

    // e-mail (lower case) -> password and uid
    private static final Map<String, Account> accounts = new HashMap<>();
    private static FirebaseAuth instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ArrayList<AuthStateListener> listeners = new ArrayList<>();
    private volatile FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** Adds the listener and calls it once with the current state. */
    public void addAuthStateListener(final AuthStateListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean registered;
                synchronized (listeners) {
                    registered = listeners.contains(listener);
                }
                if (registered) {
                    listener.onAuthStateChanged(FirebaseAuth.this);
                }
            }
        });
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public Task<AuthResult> signInWithEmailAndPassword(final String email, final String password) {
        final Task<AuthResult> task = new Task<>();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // A null or empty e-mail simply fails here as an unknown account. Firebase throws
                // IllegalArgumentException on the call itself for an empty e-mail or password.
                Account account = accounts.get(key(email));
                if (account == null) {
                    // These failures are plain Exceptions with these messages. Firebase fails with
                    // FirebaseAuthException subclasses such as FirebaseAuthInvalidUserException,
                    // so code checking exception types behaves differently.
                    task.setException(new Exception("No account has this e-mail address."));
                } else if (!account.password.equals(password)) {
                    task.setException(new Exception("Wrong password."));
                } else {
                    signedIn(task, new FirebaseUser(account.uid, email));
                }
            }
        });
        return task;
    }

    /** Creates the account and signs it in. */
    public Task<AuthResult> createUserWithEmailAndPassword(final String email, final String password) {
        final Task<AuthResult> task = new Task<>();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Any string is taken as an e-mail here. Firebase rejects a malformed address with
                // FirebaseAuthInvalidCredentialsException.
                if (accounts.containsKey(key(email))) {
                    task.setException(new Exception("An account already has this e-mail address."));
                } else if (password == null || password.length() < 6) {
                    task.setException(new Exception("The password needs at least 6 characters."));
                } else {
                    String uid = UUID.randomUUID().toString().replace("-", "").substring(0, 28);
                    accounts.put(key(email), new Account(password, uid));
                    signedIn(task, new FirebaseUser(uid, email));
                }
            }
        });
        return task;
    }

    /** No e-mail is sent by the stand-in; only known addresses succeed. */
    public Task<Void> sendPasswordResetEmail(final String email) {
        final Task<Void> task = new Task<>();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (accounts.containsKey(key(email))) {
                    task.setResult(null);
                } else {
                    task.setException(new Exception("No account has this e-mail address."));
                }
            }
        });
        return task;
    }

    public void signOut() {
        if (currentUser != null) {
            currentUser = null;
            notifyListeners();
        }
    }

    private void signedIn(Task<AuthResult> task, FirebaseUser user) {
        currentUser = user;
        // The auth-state listeners are posted first, the task's listener after them.
        notifyListeners();
        task.setResult(new AuthResult(user));
    }

    private void notifyListeners() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ArrayList<AuthStateListener> copy;
                synchronized (listeners) {
                    copy = new ArrayList<>(listeners);
                }
                for (AuthStateListener listener : copy) {
                    listener.onAuthStateChanged(FirebaseAuth.this);
                }
            }
        });
    }

    private static String key(String email) {
        return email == null ? "" : email.trim().toLowerCase();
    }
}
