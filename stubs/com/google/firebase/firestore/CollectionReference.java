// Stand-in for Cloud Firestore: a collection of the in-memory store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.concurrent.ThreadLocalRandom;

public class CollectionReference {
    private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private final FirebaseFirestore store;
    private final String path;

    CollectionReference(FirebaseFirestore store, String path) {
        this.store = store;
        this.path = path;
    }

    // A new document with a random 20-character id.
    public DocumentReference document() {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 20; i++) id.append(ID_CHARS.charAt(ThreadLocalRandom.current().nextInt(ID_CHARS.length())));
        return document(id.toString());
    }

    public DocumentReference document(String id) {
        return new DocumentReference(store, path + "/" + id);
    }

    public Task<QuerySnapshot> get() {
        // This task is already complete on return, unlike Cloud Firestore, whose get() finishes
        // later.
        return Tasks.forResult(new QuerySnapshot(store.list(path)));
    }
}
