// Stand-in for Play services' OnFailureListener, called by the stand-in Task.
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
