// Stand-in for the Realtime Database's server values: the stand-in DatabaseReference stores the
// current time in ms where it finds TIMESTAMP.
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public class ServerValue {
    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");
}
