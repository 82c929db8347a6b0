// Stand-in for Cloud Firestore's error type; the in-memory stand-in never raises it, so it only
// gives the snapshot listeners their type.
package com.google.firebase.firestore;

public class FirebaseFirestoreException extends Exception {
}
