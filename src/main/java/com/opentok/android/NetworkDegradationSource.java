package com.opentok.android;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class NetworkDegradationSource {

    /**
     * No degradation was detected.
     */
    public static final int NONE = 0;
    
    /**
     * Both sides had degraded quality, or the source of degradation could not be inferred.
     */
    public static final int BOTH_OR_UNCLEAR = 1;
    
    /**
     * The problem appeared to be on the local side.
     */
    public static final int LOCAL = 2;
    
    /**
     * The problem appeared to be on the remote side.
     */
    public static final int REMOTE = 3;

    private NetworkDegradationSource() {}

    /**
     * Kept only in source; it marks ints meant to hold these constants but is not checked at
     * runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Source {}
}
