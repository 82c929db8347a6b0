// Stand-in for Cloud Firestore's SetOptions: the stand-in DocumentReference merges every set.
package com.google.firebase.firestore;

public class SetOptions {
    private static final SetOptions MERGE = new SetOptions();

    public static SetOptions merge() {
        return MERGE;
    }
}
