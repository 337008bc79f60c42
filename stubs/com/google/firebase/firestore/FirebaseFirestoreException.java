// Stand-in for Cloud Firestore: the error a snapshot listener may receive.
package com.google.firebase.firestore;

public class FirebaseFirestoreException extends Exception {
    public FirebaseFirestoreException(String message) {
        super(message);
    }
}
