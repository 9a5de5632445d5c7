/*
 * Lets the user sign in, register, reset a password and sign out through Firebase email
 * authentication, and shows the signed-in account. Three panels, the log-in, register and account
 * forms, are switched by visibility. An auth state listener, attached in onStart and removed in
 * onStop, picks the panel. No user or an anonymous user gets the log-in form; a real user gets the
 * account form plus a request for stored user data, which comes back as a message to
 * UserDataHandler. Button presses arrive in btPress and start the matching Firebase task.
 */
package com.garnetia.opldtcreader;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.garnetia.bluetooth.AppLog;

public class ActivityMyAccount extends AppCompatActivity {

    private String logTag = "ActivityMyAccount";
    private ProgressBar progressBar;
    private FirebaseAuth.AuthStateListener authListener;
    /**
     * Built with the activity on the main thread, so its Handler uses the main looper and may
     * touch views. FBUser receives it as the reply address.
     */
    private final Messenger replyMessenger = new Messenger(new UserDataHandler());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_my_account);
        progressBar = (ProgressBar)findViewById(R.id.progressBar);

        // Firebase calls this right after it is added and again on each sign-in or sign-out, so
        // the panels follow the auth state without the buttons having to set them.
        authListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(FirebaseAuth firebaseAuth) {
                final com.google.firebase.auth.FirebaseUser user = firebaseAuth.getCurrentUser();

                if( user == null || user.isAnonymous() ){
                    findViewById(R.id.logInForm).setVisibility(View.VISIBLE);
                    findViewById(R.id.registerForm).setVisibility(View.GONE);
                    findViewById(R.id.accountForm).setVisibility(View.GONE);
                }else if (user != null && !user.isAnonymous() ) {
                    if (user.isAnonymous() == false) {
                        FBUser userFB = new FBUser();
                        // The stored account comes back through replyMessenger as message 103,
                        // which UserDataHandler turns into the displayed name.
                        userFB.getUserData(replyMessenger);
                        TextView accountEmail = (TextView)findViewById(R.id.accountEmailValue);
                        accountEmail.setText(FBase.getAuth().getCurrentUser().getEmail());
                        findViewById(R.id.logInForm).setVisibility(View.GONE);
                        findViewById(R.id.registerForm).setVisibility(View.GONE);
                        findViewById(R.id.accountForm).setVisibility(View.VISIBLE);
                    }
                }
            }
        };

        // Initial panels only; the listener added in onStart sets the full state when it first
        // fires.
        if(FBase.getAuth() == null){
            findViewById(R.id.logInForm).setVisibility(View.VISIBLE);
            findViewById(R.id.registerForm).setVisibility(View.GONE);
        }else{
            findViewById(R.id.logInForm).setVisibility(View.GONE);
        }




    }

    @Override
    public void onStart() {
        super.onStart();
        // Added on every start and removed on every stop, so no auth callback touches the views
        // while the activity is stopped.
        FBase.getAuth().addAuthStateListener(authListener);
    }
    @Override
    public void onStop() {
        super.onStop();
        if (authListener != null) {
            FBase.getAuth().removeAuthStateListener(authListener);
        }
    }

    class UserDataHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            AppLog.error(logTag,"FBHandler: " + msg.what);
            // Only code 103 is acted on, and its obj must be an FBUserAccount; other codes are
            // only logged.
            switch (msg.what){
                case 103:
                    FBUserAccount account = (FBUserAccount) msg.obj;
                    AppLog.error(logTag,"FBASE FBUser Name: " + account.name);
                    TextView accountName = (TextView)findViewById(R.id.accountNameValue);
                    accountName.setText(account.name);
                    break;
            }
        }
    }

    /**
     * Dispatches by the id of the pressed view; any other id returns without effect.
     */
    public void btPress(View view) {
        switch (view.getId() ) {
            case R.id.sign_in_button:
                signIn();
                break;
            case R.id.btn_reset_password:
                resetPassword();
                break;
            case R.id.sign_up_button:

                // Opens the register form and hides the sign-in controls; register_cancel undoes
                // these same four changes.
                findViewById(R.id.registerForm).setVisibility(View.VISIBLE);
                findViewById(R.id.sign_in_button).setVisibility(View.GONE);
                findViewById(R.id.addButtons).setVisibility(View.GONE);
                findViewById(R.id.accountForm).setVisibility(View.GONE);
                break;
            case R.id.register_button:
                register();
                break;
            case R.id.register_cancel:

                findViewById(R.id.registerForm).setVisibility(View.GONE);
                findViewById(R.id.sign_in_button).setVisibility(View.VISIBLE);
                findViewById(R.id.addButtons).setVisibility(View.VISIBLE);
                findViewById(R.id.accountForm).setVisibility(View.GONE);
                break;
            case R.id.btnLogOff:
                logOff();
                break;
            default:
                return;
        }
    }

    /**
     * Reads the same email field that sign-in and register use.
     */
    private void resetPassword(){
        String email = ((EditText)findViewById(R.id.email)).getText().toString().trim();

        if (TextUtils.isEmpty(email)) {
            ((TextView) findViewById(R.id.textView7)).setText(R.string.noEmailAddress);
        } else {
            // Unlike the listeners in register and signIn, this one is not tied to the activity,
            // so it can still run after the activity has stopped.
            FBase.getAuth().sendPasswordResetEmail(email).addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<Void>() {
                @Override
                public void onComplete(com.google.android.gms.tasks.Task<Void> task) {
                    if (task.isSuccessful()) {
                        Toast.makeText(ActivityMyAccount.this, getString(R.string.passwordReset), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(ActivityMyAccount.this, getString(R.string.passwordResetError), Toast.LENGTH_SHORT).show();
                    }
                    progressBar.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Checks run in order, and only the first failure is shown in textView7: empty email, empty
     * password, passwords that differ, then the unchecked agreement. Passwords are trimmed, so "
     * abc " and "abc" match here and the account gets "abc".
     */
    private void register(){
        String email = ((EditText)findViewById(R.id.email)).getText().toString().trim();
        String password = ((EditText)findViewById(R.id.password)).getText().toString().trim();
        String confirmPassword = ((EditText)findViewById(R.id.confirm_password)).getText().toString().trim();
        // final because the completion listener uses it to build the stored account.
        final String userId = ((EditText)findViewById(R.id.userName)).getText().toString().trim();
        boolean agreement = ((CheckBox)findViewById(R.id.agreement)).isChecked();

        if (TextUtils.isEmpty(email)){
            ((TextView) findViewById(R.id.textView7)).setText(R.string.noEmailAddress);
        }else if (TextUtils.isEmpty(password)) {
            ((TextView) findViewById(R.id.textView7)).setText(R.string.noPassword);
        } else if(!TextUtils.equals(password,confirmPassword)){
            ((TextView) findViewById(R.id.textView7)).setText(R.string.noPasswordnoMach);
        } else if(!agreement){
            ((TextView) findViewById(R.id.textView7)).setText(R.string.mustAcceptAgreement);
        } else {
            progressBar.setVisibility(View.VISIBLE);

            // Activity-scoped listener: Firebase drops it when the activity stops, so it never
            // runs on a stopped screen.
            FBase.getAuth()
                    .createUserWithEmailAndPassword(email, password)
                    .addOnCompleteListener(ActivityMyAccount.this, new com.google.android.gms.tasks.OnCompleteListener<com.google.firebase.auth.AuthResult>() {
                        @Override
                        public void onComplete(com.google.android.gms.tasks.Task<com.google.firebase.auth.AuthResult> task) {
                            progressBar.setVisibility(View.GONE);
                            if (!task.isSuccessful()) {
                                // On failure, the exception message goes to the log, to textView7
                                // and to a toast.
                                AppLog.error(logTag,"RegistrationError" + task.getException().getLocalizedMessage());
                                ((TextView) findViewById(R.id.textView7)).setText(task.getException().getLocalizedMessage());
                                Toast.makeText(ActivityMyAccount.this, "Registration Error:\n" + task.getException().getLocalizedMessage(), Toast.LENGTH_LONG).show();
                            } else {

                                Toast.makeText(ActivityMyAccount.this, getString(R.string.registrationComplete), Toast.LENGTH_LONG).show();
                                //User Data storing
                                FBUser userFB = new FBUser();
                                // The stored profile is built from the userName field and written
                                // only after the auth account was created.
                                FBUserAccount account = new FBUserAccount(userId);
                                userFB.create(account);
                                // Same panel changes as register_cancel, plus showing the account
                                // form.
                                findViewById(R.id.registerForm).setVisibility(View.GONE);
                                findViewById(R.id.sign_in_button).setVisibility(View.VISIBLE);
                                findViewById(R.id.addButtons).setVisibility(View.VISIBLE);
                                // Creating the account also signed the user in.
                                findViewById(R.id.accountForm).setVisibility(View.VISIBLE);
                            }
                        }
                    });

        }
    }

    private void signIn() {
        String email = ((EditText)findViewById(R.id.email)).getText().toString().trim();
        // The password field is cleared before validation, so even an empty-email error makes the
        // user type the password again.
        String password = ((EditText)findViewById(R.id.password)).getText().toString().trim();
        ((EditText)findViewById(R.id.password)).setText("");

        if (TextUtils.isEmpty(email)) {
            ((TextView) findViewById(R.id.textView7)).setText(R.string.noEmailAddress);
        } else if (TextUtils.isEmpty(password)){
            ((TextView) findViewById(R.id.textView7)).setText(R.string.noPassword);
        } else {
            ((TextView) findViewById(R.id.textView7)).setText(R.string.Login);
            progressBar.setVisibility(View.VISIBLE);
            // Success needs no handling here: the auth state listener switches to the account form
            // once the user is signed in.
            FBase.getAuth()
                    .signInWithEmailAndPassword(email, password)
                    .addOnCompleteListener(ActivityMyAccount.this, new com.google.android.gms.tasks.OnCompleteListener<com.google.firebase.auth.AuthResult>() {
                        @Override
                        public void onComplete(com.google.android.gms.tasks.Task<com.google.firebase.auth.AuthResult> task) {
                            progressBar.setVisibility(View.GONE);
                            if (!task.isSuccessful()) {
                                Toast.makeText(ActivityMyAccount.this, getString(R.string.auth_failed), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
        }
    }

    private void logOff(){
        AppLog.error(logTag,"logOFF Button");
        // Only signs out; the auth state listener then shows the log-in form.
        FBase.getAuth().signOut();
    }
}
