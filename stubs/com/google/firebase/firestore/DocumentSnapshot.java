// Stand-in for Cloud Firestore: a copy of one document at one moment.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;
import java.util.Date;
import java.util.Map;

public class DocumentSnapshot {
    private final DocumentReference reference;
    private final Map<String, Object> data;

    DocumentSnapshot(DocumentReference reference, Map<String, Object> data) {
        this.reference = reference;
        this.data = data;
    }

    public String getId() {
        return reference.getId();
    }

    public boolean exists() {
        return data != null;
    }

    // null when the document does not exist.
    public Map<String, Object> getData() {
        return data;
    }

    public Object get(String field) {
        return data == null ? null : data.get(field);
    }

    public String getString(String field) {
        return (String) get(field);
    }

    // A stored Timestamp or Date; anything else gives null.
    public Date getDate(String field) {
        Object value = get(field);
        if (value instanceof Timestamp) return ((Timestamp) value).toDate();
        return value instanceof Date ? (Date) value : null;
    }

    public DocumentReference getReference() {
        return reference;
    }
}
