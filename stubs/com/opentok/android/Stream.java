// Stand-in for the video SDK: a published stream as the other sessions see it.
package com.opentok.android;

public class Stream {
    private final String streamId;
    private final String name;
    private final boolean hasVideo;
    private final Connection connection;

    Stream(String streamId, String name, boolean hasVideo, Connection connection) {
        this.streamId = streamId;
        this.name = name;
        this.hasVideo = hasVideo;
        this.connection = connection;
    }

    public String getStreamId() { return streamId; }
    public String getName() { return name; }
    public boolean hasVideo() { return hasVideo; }
    /** Every stream carries audio. */
    public boolean hasAudio() { return true; }
    public Connection getConnection() { return connection; }
}
