// Stand-in for the video SDK: a subscriber to another connection's stream; its view is a plain View.
package com.opentok.android;

import android.content.Context;
import android.view.View;

public class SubscriberKit {
    private final Stream stream;
    private final View view;
    Session session;

    SubscriberKit(Context context, Stream stream) {
        this.stream = stream;
        this.view = new View(context);
    }

    public View getView() { return view; }

    public Stream getStream() { return stream; }

    /** Unsubscribes first if still subscribed. */
    public void destroy() {
        if (session != null) session.unsubscribe(this);
    }
}
