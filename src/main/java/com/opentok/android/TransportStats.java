package com.opentok.android;

import android.util.SparseArray;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Transport stats data class.
 */
public class TransportStats {

    /**
     * Network condition - excellent.
     */
    public static final int NETWORK_CONDITION_EXCELLENT = 5;

    /**
     * Network condition - good.
     */
    public static final int NETWORK_CONDITION_GOOD = 4;

    /**
     * Network condition - fair.
     */
    public static final int NETWORK_CONDITION_FAIR = 3;

    /**
     * Network condition - warning.
     */
    public static final int NETWORK_CONDITION_WARNING = 2;

    /**
     * Network condition - critical.
     */
    public static final int NETWORK_CONDITION_CRITICAL = 1;

    /**
     * Network condition - unknown.
     */
    public static final int NETWORK_CONDITION_UNKNOWN = 0;

    /**
     * Network condition reason - none.
     */
    public static final String NETWORK_CONDITION_REASON_NONE = "none";

    /**
     * Network condition reason - unknown reason.
     */
    public static final String NETWORK_CONDITION_REASON_UNKNOWN = "unknown";

    /**
     * Network condition reason - related to bandwidth.
     */
    public static final String NETWORK_CONDITION_REASON_BANDWIDTH = "bandwidth";

    /**
     * Network condition reason - related to packet loss.
     */
    public static final String NETWORK_CONDITION_REASON_PACKET_LOSS = "packet_loss";

    /**
     * Network condition estimated bandwidth.
     */
    public long connectionEstimatedBandwidth;

    /**
     * Network condition score.
     *
     * @see #NETWORK_CONDITION_UNKNOWN
     * @see #NETWORK_CONDITION_CRITICAL
     * @see #NETWORK_CONDITION_WARNING
     * @see #NETWORK_CONDITION_FAIR
     * @see #NETWORK_CONDITION_GOOD
     * @see #NETWORK_CONDITION_EXCELLENT
     */
    public @NetworkCondition
    int networkCondition;

    /**
     * Network Condition reason
     *
     * @see #NETWORK_CONDITION_REASON_NONE
     * @see #NETWORK_CONDITION_REASON_UNKNOWN
     * @see #NETWORK_CONDITION_REASON_BANDWIDTH
     * @see #NETWORK_CONDITION_REASON_PACKET_LOSS
     */
    public String networkConditionReason;

    /**
     * @hide
     */
    public TransportStats(long connectionEstimatedBandwidth,
                          @NetworkCondition int networkCondition, String networkConditionReason) {
        // Values are stored without range checks, and networkConditionReason may be null here.
        this.connectionEstimatedBandwidth = connectionEstimatedBandwidth;
        this.networkCondition = networkCondition;
        this.networkConditionReason = networkConditionReason;
    }

    // Maps native reason codes to reason strings.
    private static final SparseArray<String> NETWORK_REASON_MAP = new SparseArray<String>() {{
        // Codes 0 to 3 match the NETWORK_CONDITION_REASON constants; a new reason needs both an
        // entry here and a constant.
        put(0, NETWORK_CONDITION_REASON_NONE);
        put(1, NETWORK_CONDITION_REASON_UNKNOWN);
        put(2, NETWORK_CONDITION_REASON_BANDWIDTH);
        put(3, NETWORK_CONDITION_REASON_PACKET_LOSS);
    }};

    /**
     * Codes with no entry, such as 4 or -1, fall back to "unknown", so this never returns null.
     */
    private static String getReasonForCodeJNI(int reasonCode) {
        String reason = NETWORK_REASON_MAP.get(reasonCode);
        return reason == null ? NETWORK_CONDITION_REASON_UNKNOWN : reason;
    }

    /**
     * @hide
     */
    public TransportStats(long connectionEstimatedBandwidth,
                          @NetworkCondition int networkCondition, int networkConditionReason) {
        // Unlike the String constructor, which stores its argument as given, this one always sets
        // one of the four reason strings.
        this.connectionEstimatedBandwidth = connectionEstimatedBandwidth;
        this.networkCondition = networkCondition;
        this.networkConditionReason = getReasonForCodeJNI(networkConditionReason);
    }

    /**
     * Kept only in source, so nothing at runtime checks that networkCondition is 0 to 5.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface NetworkCondition {}
}
