// Stand-in for the video SDK: the local publisher; its view is a plain View, no camera is opened.
package com.opentok.android;

import android.content.Context;
import android.view.View;

public class PublisherKit {
    final String name;
    final boolean videoTrack;
    private final View view;
    Stream stream;
    Session session;

    PublisherKit(Context context, String name, boolean videoTrack) {
        this.name = name;
        this.videoTrack = videoTrack;
        this.view = new View(context);
    }

    public View getView() { return view; }

    /** Null until published. */
    public Stream getStream() { return stream; }

    /** Unpublishes first if still published. */
    public void destroy() {
        if (session != null && stream != null) session.unpublish(this);
    }
}
