// Stand-in for the video SDK: the publisher built by the app.
package com.opentok.android;

import android.content.Context;

public class Publisher extends PublisherKit {

    private Publisher(Context context, String name, boolean videoTrack) {
        super(context, name, videoTrack);
    }

    public static class Builder {
        private final Context context;
        private String name;
        private boolean videoTrack = true;

        public Builder(Context context) { this.context = context; }

        /**
         * Only name and videoTrack can be set here, whereas the SDK's builder also takes audio and
         * capture options.
         */
        public Builder name(String name) { this.name = name; return this; }

        public Builder videoTrack(boolean videoTrack) { this.videoTrack = videoTrack; return this; }

        public Publisher build() { return new Publisher(context, name, videoTrack); }
    }
}
