// Stand-in for Google Play services' OnCompleteListener, as used with the stand-in Task.
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
