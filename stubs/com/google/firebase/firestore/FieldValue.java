// Stand-in for Cloud Firestore: sentinel field values.
package com.google.firebase.firestore;

public final class FieldValue {
    static final FieldValue DELETE = new FieldValue();
    static final FieldValue SERVER_TIMESTAMP = new FieldValue();

    private FieldValue() {
    }

    // Removes the field in a merge.
    public static FieldValue delete() {
        return DELETE;
    }

    // Stored as com.google.firebase.Timestamp.now().
    public static FieldValue serverTimestamp() {
        return SERVER_TIMESTAMP;
    }
}
