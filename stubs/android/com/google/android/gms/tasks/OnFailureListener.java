/* Stand-in for Play services' OnFailureListener (served by no registry here). */
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception error);
}
