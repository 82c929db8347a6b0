// Stand-in for Cloud Functions, which here stands for the game's server, not rebuilt: a run or a
// test registers a handler for each function name, and a call's data goes to that handler, whose
// return value is the result. A name with no handler fails, as an unknown function would.
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public class FirebaseFunctions {
    private static final FirebaseFunctions INSTANCE = new FirebaseFunctions();

    private final Map<String, Function<Object, Object>> handlers = new HashMap<>();

    public static FirebaseFunctions getInstance() {
        return INSTANCE;
    }

    /** Plays the server's part for one function name; null removes it. */
    public void setHandler(String name, Function<Object, Object> handler) {
        handlers.put(name, handler);
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference(this, name);
    }

    Task<HttpsCallableResult> call(String name, Object data) {
        Function<Object, Object> handler = handlers.get(name);
        if (handler == null) {
            return Task.forException(new IllegalStateException("NOT_FOUND: no function " + name));
        }
        try {
            return Task.forResult(new HttpsCallableResult(handler.apply(data)));
        } catch (RuntimeException e) {
            return Task.forException(e);
        }
    }
}
