// Stand-in for Firebase Auth: the signed-in user type (never produced here).
package com.google.firebase.auth;

public abstract class FirebaseUser {
    public abstract String getUid();
}
