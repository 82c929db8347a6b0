// Stand-in for the Realtime Database error handed to onCancelled; the in-memory stand-in never
// cancels a listener, so it only gives the listeners their type.
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public RuntimeException toException() {
        return new RuntimeException(message);
    }
}
