// Stand-in for the video SDK: an error reported through a session's listener.
package com.opentok.android;

public class OpentokError {
    static final int INVALID_TOKEN = 1004;
    static final int NOT_CONNECTED = 1010;
    static final int STREAM_NOT_FOUND = 1112;

    private final int errorCode;
    private final String message;

    OpentokError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() { return errorCode; }
    public String getMessage() { return message; }
}
