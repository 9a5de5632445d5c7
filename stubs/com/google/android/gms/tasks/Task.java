// Stand-in for Google Play services' Task, returned by the stand-in Firebase services. Completion
// listeners are called on the main thread, posted once the task is complete.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class Task<T> {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ArrayList<OnCompleteListener<T>> listeners = new ArrayList<>();
    private boolean complete = false;
    private T result;
    private Exception exception;

    public boolean isSuccessful() {
        return complete && exception == null;
    }

    public T getResult() {
        // Play services throws when the task failed or is unfinished; this just returns the stored
        // result, null then.
        return result;
    }

    public Exception getException() {
        return exception;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        synchronized (this) {
            if (!complete) {
                listeners.add(listener);
                return this;
            }
        }
        post(listener);
        return this;
    }

    /**
     * The activity is not tracked by the stand-in; the listener is called as with the plain form.
     */
    public Task<T> addOnCompleteListener(Activity activity, OnCompleteListener<T> listener) {
        return addOnCompleteListener(listener);
    }

    /** Completes the task successfully. Called by the stand-in services. */
    public void setResult(T result) {
        this.result = result;
        finish();
    }

    /** Completes the task with a failure. Called by the stand-in services. */
    public void setException(Exception exception) {
        this.exception = exception;
        finish();
    }

    private void finish() {
        ArrayList<OnCompleteListener<T>> waiting;
        synchronized (this) {
            complete = true;
            waiting = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (OnCompleteListener<T> listener : waiting) {
            post(listener);
        }
    }

    private void post(final OnCompleteListener<T> listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Task.this);
            }
        });
    }
}
