// Stand-in for Cloud Firestore: set() with merge.
package com.google.firebase.firestore;

public final class SetOptions {
    private static final SetOptions MERGE = new SetOptions(true);
    final boolean merge;

    private SetOptions(boolean merge) {
        this.merge = merge;
    }

    // Only the given top-level fields change.
    public static SetOptions merge() {
        return MERGE;
    }
}
