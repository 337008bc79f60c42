// Stand-in for the video SDK: the in-memory tokens that Session.connect accepts.
package com.opentok.android;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class TokenRegistry {
    private static final Map<String, String[]> TOKENS = new HashMap<>();

    private TokenRegistry() {}

    /** Returns a fresh random token bound to sessionId and data (data may be null). */
    public static synchronized String issue(String sessionId, String data) {
        String token = "T1==" + UUID.randomUUID();
        TOKENS.put(token, new String[] {sessionId, data});
        return token;
    }

    /** {sessionId, data} for a known token, else null. */
    static synchronized String[] lookup(String token) {
        return TOKENS.get(token);
    }
}
