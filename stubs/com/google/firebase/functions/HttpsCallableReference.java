// Stand-in for Cloud Functions: runs the named callable in-process; the task is complete on return.
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.opentok.android.TokenRegistry;
import java.util.Collections;
import java.util.Map;

public class HttpsCallableReference {
    private final String name;

    HttpsCallableReference(String name) {
        this.name = name;
    }

    public Task<HttpsCallableResult> call(Object data) {
        // Only a callable named token exists here; other names fail without any request to a
        // server.
        if (!"token".equals(name)) return Tasks.forException(new Exception("No callable named " + name));
        Map<?, ?> args = data instanceof Map ? (Map<?, ?>) data : Collections.emptyMap();
        Object sessionId = args.get("sessionId");
        if (!(sessionId instanceof String) || ((String) sessionId).trim().isEmpty()) {
            return Tasks.forException(new IllegalArgumentException("token: sessionId is required"));
        }
        Object extra = args.get("data");
        String token = TokenRegistry.issue((String) sessionId, extra instanceof String ? (String) extra : null);
        return Tasks.forResult(new HttpsCallableResult(Collections.singletonMap("token", token)));
    }
}
