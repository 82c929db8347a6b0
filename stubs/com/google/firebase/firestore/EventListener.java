// Stand-in for Cloud Firestore's snapshot listener, called by the stand-in DocumentReference.
package com.google.firebase.firestore;

public interface EventListener<T> {
    void onEvent(T value, FirebaseFirestoreException error);
}
