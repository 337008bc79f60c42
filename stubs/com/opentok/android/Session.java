// Stand-in for the video SDK: sessions with the same sessionId meet in this process and drive the audio device.
package com.opentok.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Room state changes at once under ROOMS; listener callbacks and audio device calls are posted to
 * the main looper in order. Stream and connect callbacks are dropped if the session has since
 * disconnected.
 */
public class Session {

    public interface SessionListener {
        void onConnected(Session session);
        void onDisconnected(Session session);
        void onStreamReceived(Session session, Stream stream);
        void onStreamDropped(Session session, Stream stream);
        void onError(Session session, OpentokError error);
    }

    public static class Builder {
        private final String sessionId;

        /** The API key is not checked. */
        public Builder(Context context, String apiKey, String sessionId) {
            this.sessionId = sessionId;
        }

        public Session build() { return new Session(sessionId); }
    }

    // Connected sessions by sessionId, in process. Also guards connection and published.
    private static final Map<String, List<Session>> ROOMS = new HashMap<>();

    private final String sessionId;
    private volatile SessionListener listener;
    private volatile Connection connection;
    private final List<PublisherKit> published = new ArrayList<>();
    // Main thread only: the device this connection drives and what it has started on it.
    private BaseAudioDevice device;
    private boolean rendering;
    private boolean capturing;

    private Session(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() { return sessionId; }

    /** Null until connected and after disconnect. */
    public Connection getConnection() { return connection; }

    public void setSessionListener(SessionListener listener) { this.listener = listener; }

    /** The token must come from TokenRegistry.issue for this sessionId. */
    public void connect(String token) {
        String[] entry = TokenRegistry.lookup(token);
        if (entry == null || !sessionId.equals(entry[0])) {
            error(OpentokError.INVALID_TOKEN, "Token is not valid for session " + sessionId);
            return;
        }
        BaseAudioDevice d = AudioDeviceManager.getAudioDevice();
        List<Stream> existing = new ArrayList<>();
        Connection c;
        synchronized (ROOMS) {
            if (connection != null) return;
            c = connection = new Connection(UUID.randomUUID().toString(), entry[1]);
            List<Session> room = ROOMS.computeIfAbsent(sessionId, k -> new ArrayList<>());
            for (Session other : room) for (PublisherKit p : other.published) existing.add(p.stream);
            room.add(this);
        }
        post(() -> {
            if (connection != c) return;
            device = d;
            if (d != null && !rendering) {
                rendering = true;
                d.initRenderer();
                d.startRenderer();
            }
            SessionListener l = listener;
            if (l == null) return;
            l.onConnected(this);
            for (Stream s : existing) l.onStreamReceived(this, s);
        });
    }

    public void disconnect() {
        synchronized (ROOMS) {
            if (connection == null) return;
            for (PublisherKit p : published) {
                notifyOthers(p.stream, false);
                p.stream = null;
            }
            published.clear();
            List<Session> room = ROOMS.get(sessionId);
            room.remove(this);
            if (room.isEmpty()) ROOMS.remove(sessionId);
            connection = null;
        }
        post(() -> {
            stopCapture();
            if (rendering) {
                rendering = false;
                device.stopRenderer();
                device.destroyRenderer();
            }
            SessionListener l = listener;
            if (l != null) l.onDisconnected(this);
        });
    }

    /** Gives the publisher a new stream that the other connections receive; starts capture. */
    public void publish(PublisherKit publisher) {
        Connection c;
        synchronized (ROOMS) {
            c = connection;
            if (c == null) {
                error(OpentokError.NOT_CONNECTED, "Not connected");
                return;
            }
            if (publisher.stream != null) return;
            // The stream exists as soon as publish returns, and no publisher callback follows,
            // whereas the SDK creates the stream later and reports it through the publisher's own
            // listener.
            publisher.stream = new Stream(UUID.randomUUID().toString(), publisher.name, publisher.videoTrack, c);
            publisher.session = this;
            published.add(publisher);
            notifyOthers(publisher.stream, true);
        }
        post(() -> {
            if (connection != c || device == null || capturing) return;
            capturing = true;
            device.initCapturer();
            device.startCapturer();
        });
    }

    public void unpublish(PublisherKit publisher) {
        synchronized (ROOMS) {
            if (publisher.session != this || publisher.stream == null) return;
            notifyOthers(publisher.stream, false);
            publisher.stream = null;
            published.remove(publisher);
            if (!published.isEmpty()) return;
        }
        post(this::stopCapture);
    }

    /** Accepts a stream that another connection of this session currently publishes. */
    public void subscribe(SubscriberKit subscriber) {
        synchronized (ROOMS) {
            if (connection == null) {
                error(OpentokError.NOT_CONNECTED, "Not connected");
                return;
            }
            for (Session other : ROOMS.get(sessionId)) {
                if (other == this) continue;
                for (PublisherKit p : other.published) {
                    if (p.stream == subscriber.getStream()) {
                        // Only the session is recorded, so no audio or video reaches the
                        // subscriber, whereas the SDK's subscriber plays the stream's media.
                        subscriber.session = this;
                        return;
                    }
                }
            }
        }
        error(OpentokError.STREAM_NOT_FOUND, "Stream is not in session " + sessionId);
    }

    public void unsubscribe(SubscriberKit subscriber) {
        // Only the link is cleared here, because subscribe started no media to stop.
        if (subscriber.session == this) subscriber.session = null;
    }

    public void onPause() {
        BaseAudioDevice d = AudioDeviceManager.getAudioDevice();
        if (d != null) d.onPause();
    }

    public void onResume() {
        BaseAudioDevice d = AudioDeviceManager.getAudioDevice();
        if (d != null) d.onResume();
    }

    // Main thread.
    private void stopCapture() {
        if (!capturing) return;
        capturing = false;
        device.stopCapturer();
        device.destroyCapturer();
    }

    // Under ROOMS: tells every other connected session of this sessionId.
    private void notifyOthers(Stream stream, boolean received) {
        for (Session other : ROOMS.get(sessionId)) {
            if (other == this) continue;
            Connection oc = other.connection;
            post(() -> {
                SessionListener l = other.listener;
                if (l == null || other.connection != oc) return;
                if (received) l.onStreamReceived(other, stream);
                else l.onStreamDropped(other, stream);
            });
        }
    }

    private void error(int code, String message) {
        post(() -> {
            SessionListener l = listener;
            if (l != null) l.onError(this, new OpentokError(code, message));
        });
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
