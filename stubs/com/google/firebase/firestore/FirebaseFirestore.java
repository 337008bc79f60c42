// Stand-in for Cloud Firestore: one in-memory document store per process.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;
import com.google.firebase.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseFirestore {
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();
    // Document path -> fields; sorted, so a collection lists its documents by id.
    private static final TreeMap<String, Map<String, Object>> DOCS = new TreeMap<>();
    private static final Map<String, List<Registration>> LISTENERS = new HashMap<>();

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(this, path);
    }

    DocumentSnapshot read(DocumentReference ref) {
        synchronized (DOCS) {
            Map<String, Object> data = DOCS.get(ref.getPath());
            return new DocumentSnapshot(ref, data == null ? null : copyMap(data));
        }
    }

    List<DocumentSnapshot> list(String collectionPath) {
        synchronized (DOCS) {
            List<DocumentSnapshot> out = new ArrayList<>();
            String prefix = collectionPath + "/";
            // '0' follows '/', so this is every path starting with prefix.
            for (Map.Entry<String, Map<String, Object>> e : DOCS.subMap(prefix, collectionPath + "0").entrySet()) {
                String id = e.getKey().substring(prefix.length());
                if (id.indexOf('/') < 0) {
                    out.add(new DocumentSnapshot(new DocumentReference(this, e.getKey()), copyMap(e.getValue())));
                }
            }
            return out;
        }
    }

    // data null deletes; merge changes only the given fields (FieldValue.delete() removes one).
    void write(DocumentReference ref, Map<String, ?> data, boolean merge) {
        synchronized (DOCS) {
            String path = ref.getPath();
            if (data == null) {
                DOCS.remove(path);
            } else {
                // With merge, a nested map replaces the stored one whole here, while Cloud
                // Firestore merges nested maps field by field.
                Map<String, Object> doc = merge ? DOCS.get(path) : null;
                if (doc == null) doc = new LinkedHashMap<>();
                for (Map.Entry<String, ?> e : data.entrySet()) {
                    // A delete sentinel is applied even without merge here, where Cloud Firestore
                    // throws for it.
                    if (e.getValue() == FieldValue.DELETE) doc.remove(e.getKey());
                    else doc.put(e.getKey(), copy(e.getValue()));
                }
                DOCS.put(path, doc);
            }
            List<Registration> regs = LISTENERS.get(path);
            if (regs != null) {
                for (Registration reg : regs) reg.post(read(ref));
            }
        }
    }

    ListenerRegistration listen(DocumentReference ref, EventListener<DocumentSnapshot> listener) {
        synchronized (DOCS) {
            Registration reg = new Registration(ref.getPath(), listener);
            LISTENERS.computeIfAbsent(ref.getPath(), k -> new ArrayList<>()).add(reg);
            reg.post(read(ref));
            return reg;
        }
    }

    private static Map<String, Object> copyMap(Map<?, ?> map) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : map.entrySet()) {
            if (e.getValue() != FieldValue.DELETE) out.put((String) e.getKey(), copy(e.getValue()));
        }
        return out;
    }

    private static Object copy(Object value) {
        if (value instanceof Map) return copyMap((Map<?, ?>) value);
        if (value instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object item : (List<?>) value) out.add(copy(item));
            return out;
        }
        // Uses this device's clock at write time, where Cloud Firestore lets its server set the
        // time.
        if (value == FieldValue.SERVER_TIMESTAMP) return Timestamp.now();
        return value;
    }

    // Events are posted to the main looper; none is delivered after remove().
    private static final class Registration implements ListenerRegistration {
        private final String path;
        private final EventListener<DocumentSnapshot> listener;
        private volatile boolean active = true;

        Registration(String path, EventListener<DocumentSnapshot> listener) {
            this.path = path;
            this.listener = listener;
        }

        void post(DocumentSnapshot snapshot) {
            new Handler(Looper.getMainLooper()).post(() -> {
                // The error argument is always null here; Cloud Firestore can report errors to a
                // listener.
                if (active) listener.onEvent(snapshot, null);
            });
        }

        @Override
        public void remove() {
            active = false;
            synchronized (DOCS) {
                List<Registration> regs = LISTENERS.get(path);
                if (regs != null && regs.remove(this) && regs.isEmpty()) LISTENERS.remove(path);
            }
        }
    }
}
