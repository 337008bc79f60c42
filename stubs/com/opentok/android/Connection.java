// Stand-in for the video SDK: one session's connection, with the data its token was issued with.
package com.opentok.android;

public class Connection {
    private final String connectionId;
    private final String data;

    Connection(String connectionId, String data) {
        this.connectionId = connectionId;
        this.data = data;
    }

    public String getConnectionId() { return connectionId; }

    /** May be null. */
    public String getData() { return data; }
}
