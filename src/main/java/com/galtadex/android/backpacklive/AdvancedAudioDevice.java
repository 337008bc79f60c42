/*
 * Runs the session's audio through the platform audio stack as a custom BaseAudioDevice. A capture
 * thread reads 10 ms microphone blocks, applies gain and mute, and hands each block to the
 * session's audio bus and to an optional headphone monitor. While recording, it also feeds a faded
 * copy to an AAC encoder whose output goes to a local file and to Firestore chunk documents. A
 * render thread pulls render data from the bus into a voice-call AudioTrack. Routing state
 * (speakerRoute, outputDeviceId, the logical output type and Bluetooth SCO state) is refreshed on
 * the main looper from routing, device and broadcast callbacks, and a speaker route always forces
 * the microphone muted. setRoomActive(true) must come first, because capture, monitoring,
 * recording and Bluetooth setup return early while the room is inactive.
 */
package com.galtadex.android.backpacklive;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioRouting;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.DynamicsProcessing;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.firestore.Blob;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.opentok.android.BaseAudioDevice;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The SDK drives this class through init, start, stop and destroy calls for the capturer and the
 * renderer. The room lifecycle comes separately through setRoomActive, which owns the device
 * callback, the receivers and the speakerphone state while the room is active.
 */
class AdvancedAudioDevice extends BaseAudioDevice {
    private static final String TAG = AdvancedAudioDevice.class.getSimpleName();

    private static final int DEFAULT_SAMPLE_RATE = 44100;
    private static final int NUM_CHANNELS_RENDERING = 1;
    private static final int NUM_CHANNELS_CAPTURING = 1;
    private static final int STEREO_CHANNELS = 2;
    private static final int SAMPLE_SIZE_IN_BYTES = 2;

    // Delay before starting Bluetooth SCO after a headset connects
    private static final int DEFAULT_BLUETOOTH_SCO_START_DELAY = 2000;
    /**
     * Wait in milliseconds after the phone returns to idle before startRendererAndCapturer
     * restarts whatever the call interrupted.
     */
    private static final int DEFAULT_START_RENDERER_AND_CAPTURER_DELAY = 5000;
    /**
     * Used both as the SharedPreferences file name and as the key inside it that holds the
     * generated device id.
     */
    private static final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";


    private int bigcount;

    /**
     * Receives routeChange() on the main looper whenever routing, microphone or capture state
     * changes; every call site checks it for null first.
     */
    public MainActivity ui;

    /**
     * Only drives the volumeDelta fade in captureLoop, so it shapes the recorded copy and never
     * the audio sent to the bus.
     */
    public boolean micOn;
    /**
     * Fade factor kept between 0 and 1 by captureLoop and applied only to the block handed to the
     * AAC encoder.
     */
    private double volumeDelta;
    /**
     * Starts true and is forced back to true whenever output lands on a speaker route. While it is
     * true, captureLoop writes zero samples and writeMonitor stays silent.
     */
    public volatile boolean muteMic = true;
    /**
     * When set, the render thread zeroes each block before writing, so playback timing and delay
     * estimates continue with silence.
     */
    public volatile boolean muteSpeaker = false;

    /**
     * Every routing callback and every reposted routing call runs on this main-looper handler, so
     * route state is changed from one thread.
     */
    private final Handler audioRouteHandler = new Handler(Looper.getMainLooper());
    /**
     * True unless the last routed output is a headphone-type device. Read from the capture thread
     * to decide whether to zero the microphone.
     */
    private volatile boolean speakerRoute = true;
    /**
     * Id of the output device last passed to updateAudioOutput, or 0 when no route is known. The
     * device callback compares removed sinks against it.
     */
    private int outputDeviceId;

    // Configuration of Audio

    private int samplesPerBuffer;
    private int outputSamplingRate;

    private int captureSamplingRate;

    /**
     * Attached to both the renderer track and the silent route probe, so any route change re-runs
     * refreshAudioRoute.
     */
    private final AudioRouting.OnRoutingChangedListener routingChangeListener = new AudioRouting.OnRoutingChangedListener() {
        @Override
        public void onRoutingChanged(AudioRouting router) {
            refreshAudioRoute();
        }
    };
    /**
     * A capture route change only asks the UI to re-read the microphone state; it does not change
     * the output route.
     */
    private final AudioRouting.OnRoutingChangedListener captureRoutingListener = router -> updateMicrophoneSelection();
    /**
     * Volatile and checked first in both callbacks, so events already queued on the handler after
     * unregistration are ignored.
     */
    private volatile boolean isAudioDeviceCallbackRegistered;
    private final AudioDeviceCallback audioDeviceCallback = new AudioDeviceCallback() {
        @Override
        public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
            if (!isAudioDeviceCallbackRegistered) return;
            updateMicrophoneSelection();
            for (AudioDeviceInfo addedDevice : addedDevices) {
                // A newly attached wired or USB output takes precedence. updateWiredAudioOutput
                // switches to headphones and refreshes the route itself, so no further refresh is
                // needed here.
                if (isWiredOrUsbOutput(addedDevice)) {
                    updateWiredAudioOutput();
                    return;
                }
            }
            refreshAudioRoute();
        }

        @Override
        public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
            if (!isAudioDeviceCallbackRegistered) return;
            boolean activeRouteChanged = false;
            boolean wiredOutputRemoved = false;
            for (AudioDeviceInfo removedDevice : removedDevices) {
                // If the selected microphone goes away, selection falls back to the system default
                // (id 0), which clears the recorder's preferred device.
                if (removedDevice.isSource() && removedDevice.getId() == selectedMicrophoneId) selectMicrophone(0);
                // The active output vanished, so the route is cleared at once. A null device
                // counts as a speaker route, which mutes the mic and silences the monitor.
                if (removedDevice.isSink() && removedDevice.getId() == outputDeviceId) {
                    updateAudioOutput(null);
                    activeRouteChanged = true;
                }
                wiredOutputRemoved |= isWiredOrUsbOutput(removedDevice);
            }
            // With no wired removal, the route is only re-read when it was not already cleared
            // above, which avoids reporting a stale routed device.
            updateMicrophoneSelection();
            if (wiredOutputRemoved) updateWiredAudioOutput();
            else if (!activeRouteChanged) refreshAudioRoute();
        }
    };

    // Audio rendering.
    private final ReentrantLock rendererLock = new ReentrantLock(true);
    /**
     * The render thread waits on this while isRendering is false; startRenderer and
     * destroyAudioTrack signal it.
     */
    private final Condition renderEvent = rendererLock.newCondition();
    /**
     * Volatile because the main-looper routing code reads it while the render thread and SDK calls
     * replace or null it.
     */
    private volatile AudioTrack audioTrack;
    /**
     * Direct buffer that the audio bus fills. Sized for 441 samples of 16-bit mono, one 10 ms
     * block at 44100 Hz.
     */
    private ByteBuffer playBuffer;
    private byte[] tempBufPlay;

    private volatile boolean isRendering = false;
    private volatile boolean shutdownRenderThread = false;

    // Audio capturing.
    private final ReentrantLock captureLock = new ReentrantLock(true);
    /**
     * The capture thread waits on this while capture is off. Start, stop, init and destroy signal
     * it so the thread re-checks its flags.
     */
    private final Condition captureEvent = captureLock.newCondition();
    private volatile AudioRecord audioRecord;
    private ByteBuffer recBuffer;
    private ShortBuffer recBufferShort;

    private volatile boolean isCapturing = false;
    private volatile boolean shutdownCaptureThread = false;
    /**
     * Incremented by initCapturer and destroyCapturer. Each capture thread remembers the value it
     * started with and exits once the field moves on, so at most the newest thread keeps reading.
     */
    private volatile long captureGeneration = 0;

    // Audio modes.
    private int estimatedCaptureDelay = 0;
    /**
     * Samples written to audioTrack that the play head has not yet passed; the render thread uses
     * it for estimatedRenderDelay.
     */
    private int bufferedPlaySamples = 0;
    /**
     * Last play-head position seen by the render thread, used to measure how far playback advanced
     * between writes.
     */
    private int playPosition = 0;
    private int estimatedRenderDelay = 0;
    private AudioManagerMode audioManagerMode = new AudioManagerMode();

    private Context context;

    private AudioManager audioManager;
    private BluetoothProfile bluetoothProfile;
    private BluetoothAdapter bluetoothAdapter;

    /**
     * Set to Connected only by the SCO_AUDIO_STATE_CONNECTED broadcast. Reset to Disconnected by
     * the SCO disconnect broadcast and by forceInvokeConnectBluetooth.
     */
    private BluetoothState bluetoothState = BluetoothState.Disconnected;
    private final Object bluetoothLock = new Object();

    private boolean isHeadsetReceiverRegistered;
    private boolean isBluetoothHeadSetReceiverRegistered;

    private AudioSettings captureSettings;
    private AudioSettings rendererSettings;

    /**
     * Passed unchanged as the audio source argument when initCapturer builds the AudioRecord.
     */
    public int voiceMode;

    private TelephonyManager telephonyManager;
    private boolean isPhoneStateListenerRegistered;
    /**
     * Set by stopRendererAndCapturer when a phone call interrupts capture, so the call-idle
     * handler restarts only what was running before.
     */
    private boolean wasCapturing;
    private boolean wasRendering;
    private boolean isPaused;


    private int totalBytesRead;
    private int totalBytesWritten;

    /**
     * Capture scratch arrays sized for one 441-sample block: raw shorts from the recorder, their
     * little-endian bytes, and the faded copy for the encoder.
     */
    private short[] tempBufRecShort;
    private byte[] tempBufRecByte;
    private byte[] tempBufRecByteMuted;

    /**
     * The logical output choice (speaker, earpiece, headphones, Bluetooth) used to restore
     * routing. It is separate from speakerRoute, which reflects what the system actually routed.
     */
    private OutputType audioOutputType = OutputType.SPEAKER_PHONE;

    private OutputType getOutputType() { return audioOutputType;}

    private enum OutputType { SPEAKER_PHONE, EAR_PIECE, HEAD_PHONES, BLUETOOTH}

    /**
     * 0 means the system default. A nonzero id is applied to each new AudioRecord in initCapturer
     * and cleared if that device disappears.
     */
    private volatile int selectedMicrophoneId;
    
    /** Get if speaker route has been set. used by ui  */
    public boolean isSpeaker() { return speakerRoute;}

    /** Available microphones, sorted by label.
    * @return a list of recording devices
    */
    public List<Microphone> getAvailableMicrophones() {
        // Queries the current inputs on every call and keeps only the types isMicrophone accepts,
        // so the list reflects devices attached right now.
        List<Microphone> microphones = new ArrayList<>();
        for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)) {
            if (isMicrophone(device)) microphones.add(new Microphone(device.getId(), microphoneLabel(device)));
        }
        // Sorting compares label strings only, so two devices with the same label keep no defined
        // order relative to each other.
        Collections.sort(microphones, Comparator.comparing(microphone -> microphone.label));
        return microphones;
    }

    /**
     * This is the requested id; getActiveMicrophoneId reports what the recorder is actually routed
     * to, and the two can differ.
     */
    public int getSelectedMicrophoneId() { return selectedMicrophoneId; }

    public int getActiveMicrophoneId() {
        AudioDeviceInfo device = getActiveMicrophone();
        // 0 when there is no recorder, when it has been released, or when the system reports no
        // routed input.
        return device == null ? 0 : device.getId();
    }

    public String getActiveMicrophoneLabel() {
        AudioDeviceInfo device = getActiveMicrophone();
        return device == null ? "System default" : microphoneLabel(device);
    }

    private AudioDeviceInfo getActiveMicrophone() {
        // Reads the volatile field once so a concurrent destroyCapturer cannot null it between the
        // check and the call.
        AudioRecord recorder = audioRecord;
        if (recorder == null) return null;
        try {
            return recorder.getRoutedDevice();
        } catch (IllegalStateException ended) {
            return null;
        }
    }

    /**
     * @param id 0 for the system default or a value from getAvailableMicrophones(). Returns true if OK.
     */
    public boolean selectMicrophone(int id) {
        AudioDeviceInfo device = null;
        // Id 0 skips the lookup and leaves device null, and a null preferred device returns the
        // recorder to system routing.
        if (id != 0) {
            for (AudioDeviceInfo input : audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)) {
                if (input.getId() == id && isMicrophone(input)) {
                    device = input;
                    break;
                }
            }
            // An id that is absent or is not a microphone type returns false and leaves the
            // current selection unchanged.
            if (device == null) return false;
        }
        // Held so initCapturer or destroyCapturer cannot release the recorder during
        // setPreferredDevice.
        captureLock.lock();
        try {
            // Without a recorder the id is only stored and is applied by the next initCapturer. If
            // the recorder rejects the device, the selection is left unchanged.
            if (audioRecord != null && !audioRecord.setPreferredDevice(device)) return false;
            selectedMicrophoneId = id;
        } catch (IllegalStateException ended) {
            Log.w(TAG, "Microphone selection unavailable while capture is stopping", ended);
            return false;
        } finally {
            captureLock.unlock();
        }
        // The monitor is paused and flushed so audio from the previous microphone is not played;
        // writeMonitor resumes it on the next captured block.
        synchronized (monitorLock) {
            silenceMonitorLocked();
        }
        updateMicrophoneSelection();
        return true;
    }

    /**
     * Only input endpoints of the listed types count as microphones; every other source type
     * returns false.
     */
    private boolean isMicrophone(AudioDeviceInfo device) {
        if (!device.isSource()) return false;
        switch (device.getType()) {
            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
            case AudioDeviceInfo.TYPE_LINE_ANALOG:
            case AudioDeviceInfo.TYPE_LINE_DIGITAL:
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
            case AudioDeviceInfo.TYPE_USB_DEVICE:
            case AudioDeviceInfo.TYPE_USB_ACCESSORY:
            case AudioDeviceInfo.TYPE_BUILTIN_MIC:
            case AudioDeviceInfo.TYPE_USB_HEADSET:
            case AudioDeviceInfo.TYPE_BLE_HEADSET:
                return true;
            default:
                return false;
        }
    }

    /**
     * Built-in mics always get a fixed label. Others get a kind label, prefixed by the product
     * name when it is set and differs from the phone model; for example, a USB headset reporting
     * product name P becomes "P · USB microphone".
     */
    private String microphoneLabel(AudioDeviceInfo device) {
        String kind;
        switch (device.getType()) {
            case AudioDeviceInfo.TYPE_BUILTIN_MIC: return "Phone microphone";
            case AudioDeviceInfo.TYPE_WIRED_HEADSET: kind = "Headset microphone"; break;
            case AudioDeviceInfo.TYPE_USB_HEADSET:
            case AudioDeviceInfo.TYPE_USB_DEVICE:
            case AudioDeviceInfo.TYPE_USB_ACCESSORY: kind = "USB microphone"; break;
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
            case AudioDeviceInfo.TYPE_BLE_HEADSET: kind = "Bluetooth microphone"; break;
            default: kind = "External microphone"; break;
        }
        String product = device.getProductName() == null ? "" : device.getProductName().toString().trim();
        return (product.isEmpty() || product.equals(android.os.Build.MODEL)) ? kind : product + " · " + kind;
    }

    /**
     * Posted rather than called directly because callers run on the capture, render or SDK threads
     * and the UI must be touched on the main looper.
     */
    private void updateMicrophoneSelection() {
        audioRouteHandler.post(() -> { if (ui != null) ui.routeChange(); });
    }

    /**
     * Activates a silent playback route while entering the room so incoming audio
     * is routed immediately; deactivates and clears Bluetooth state on leave.
     */
    public void setRoomActive(boolean active) {
        // Clearing the flag before the thread check makes a leave visible to the capture loop and
        // monitor at once, even before the posted call runs.
        if (!active) roomActive = false;
        if (Looper.myLooper() != Looper.getMainLooper()) {
            audioRouteHandler.post(() -> setRoomActive(active));
            return;
        }
        if (roomActive == active && active) return;
        roomActive = active;
        if (active) {
            registerAudioDeviceCallback();
            registerBtReceiver();
            registerHeadsetReceiver();
            // A wired or USB output takes the headphone path; otherwise speakerphone is turned on
            // and a Bluetooth headset is sought.
            if (hasWiredOrUsbOutput()) updateWiredAudioOutput();
            else {
                audioManager.setSpeakerphoneOn(true);
                enableBluetoothEvents();
                // Resets bluetoothState and asks for a headset proxy. If a headset is connected,
                // the proxy callback replays a connected broadcast, which starts SCO after a
                // delay.
                forceInvokeConnectBluetooth();
            }
        } else {
            // Recording stops first, while the encoder still exists, so its last output is
            // uploaded; capture, monitor and the route probe go down after it.
            stopCloud();
            stopCapturer();
            wasCapturing = false;
            setMonitor(false);
            releaseRouteProbe();
            muteMic = true;
            muteSpeaker = false;
            unregisterAudioDeviceCallback();
            disableBluetoothEvents();
            unregisterHeadsetReceiver();
            audioManager.setSpeakerphoneOn(false);
        }
        // With the room inactive this passes a null device, which leaves the state on a speaker
        // route with the mic muted.
        refreshAudioRoute();
    }

    /**
     * Keeps a silent, looping voice-call track playing while the room is active, so the system
     * reports a route even before or without the renderer.
     */
    private void ensureRouteProbePlaying() {
        if (!roomActive) return;
        try {
            if (routeProbeTrack == null) {
                int minimum = AudioTrack.getMinBufferSize(outputSamplingRate,
                        AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
                // The frame count covers at least one block and the platform minimum, halved from
                // bytes to 16-bit mono frames; for example, a 3528-byte minimum gives 1764 frames
                // rather than 441.
                int frames = Math.max(samplesPerBuffer, (minimum + 1) / 2);
                byte[] silence = new byte[frames * 2];
                routeProbeTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, outputSamplingRate,
                        AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                        silence.length, AudioTrack.MODE_STATIC);
                // Any failed step throws into the catch below, which releases the half-built track
                // so the next call starts over.
                if (routeProbeTrack.getState() == AudioTrack.STATE_UNINITIALIZED
                        || routeProbeTrack.write(silence, 0, silence.length) != silence.length
                        || routeProbeTrack.setLoopPoints(0, frames, -1) != AudioTrack.SUCCESS) {
                    throw new IllegalStateException("Could not initialize silent audio route probe");
                }
                routeProbeTrack.setVolume(0f);
                routeProbeTrack.addOnRoutingChangedListener(routingChangeListener, audioRouteHandler);
            }
            // Also restarts a probe that the system stopped, so every refresh leaves it playing.
            if (routeProbeTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) routeProbeTrack.play();
        } catch (IllegalArgumentException | IllegalStateException error) {
            Log.w(TAG, "Audio route probe unavailable", error);
            releaseRouteProbe();
        }
    }

    private void releaseRouteProbe() {
        if (routeProbeTrack == null) return;
        routeProbeTrack.removeOnRoutingChangedListener(routingChangeListener);
        routeProbeTrack.release();
        routeProbeTrack = null;
    }

    /**
     * A null device returns false, so an unknown route is treated as a speaker. The built-in
     * earpiece is not listed, so an earpiece route also counts as a speaker route and mutes the
     * mic.
     */
    private boolean isHeadphoneOutput(AudioDeviceInfo device) {
        if (device == null) return false;
        switch (device.getType()) {
            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
            case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
            case AudioDeviceInfo.TYPE_USB_DEVICE:
            case AudioDeviceInfo.TYPE_USB_HEADSET:
            case AudioDeviceInfo.TYPE_USB_ACCESSORY:
            case AudioDeviceInfo.TYPE_HEARING_AID:
            case AudioDeviceInfo.TYPE_BLE_HEADSET:
                return true;
            default:
                return false;
        }
    }

    /**
     * The renderer's route is preferred because it carries real audio; the silent probe is the
     * fallback when the renderer is absent, stopped or reports no device.
     */
    private void refreshAudioRoute() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            audioRouteHandler.post(this::refreshAudioRoute);
            return;
        }
        // Inactive rooms skip the lookups, and the null device then sets a speaker route.
        AudioDeviceInfo device = roomActive ? getRoutedDevice(audioTrack) : null;
        ensureRouteProbePlaying();
        if (roomActive && device == null) device = getRoutedDevice(routeProbeTrack);
        updateAudioOutput(device);
    }

    /**
     * Only a playing track is asked. Its routed device is then checked against the current
     * outputs, because a removed device can still be reported; a stale device, a stopped track or
     * a release in progress all yield null.
     */
    private AudioDeviceInfo getRoutedDevice(AudioTrack track) {
        AudioDeviceInfo device = null;
        try {
            if (track != null && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                device = track.getRoutedDevice();
                if (device != null) {
                    boolean stillConnected = false;
                    for (AudioDeviceInfo current : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                        if (current.getId() == device.getId()) {
                            stillConnected = true;
                            break;
                        }
                    }
                    if (!stillConnected) device = null;
                }
            }
        } catch (IllegalStateException ended) {
            Log.d(TAG, "Audio route unavailable while renderer is stopping");
        }
        return device;
    }

    /**
     * Bluetooth outputs are deliberately absent here, so they go through the SCO path instead of
     * the headphone logic below.
     */
    private boolean isWiredOrUsbOutput(AudioDeviceInfo device) {
        if (!device.isSink()) return false;
        switch (device.getType()) {
            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
            case AudioDeviceInfo.TYPE_USB_DEVICE:
            case AudioDeviceInfo.TYPE_USB_HEADSET:
            case AudioDeviceInfo.TYPE_USB_ACCESSORY:
                return true;
            default:
                return false;
        }
    }

    private boolean hasWiredOrUsbOutput() {
        for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            if (isWiredOrUsbOutput(device)) return true;
        }
        return false;
    }

    /**
     * On plug, the previous type is remembered unless it is already HEAD_PHONES, so repeated plug
     * events do not overwrite it. On unplug from headphones, the remembered type is restored, with
     * Bluetooth chosen only if SCO is still connected.
     */
    private void updateWiredAudioOutput() {
        if (hasWiredOrUsbOutput()) {
            if (getOutputType() != OutputType.HEAD_PHONES) audioState.setLastOutputType(getOutputType());
            setOutputType(OutputType.HEAD_PHONES);
            audioManager.setSpeakerphoneOn(false);
            audioManager.setBluetoothScoOn(false);
        } else if (getOutputType() == OutputType.HEAD_PHONES) {
            // If Bluetooth was remembered but SCO is no longer connected, this falls through to
            // the earpiece check and then the speaker.
            if (audioState.getLastOutputType() == OutputType.BLUETOOTH && bluetoothState == BluetoothState.Connected) {
                connectBluetooth();
                setOutputType(OutputType.BLUETOOTH);
            } else if (audioState.getLastOutputType() == OutputType.EAR_PIECE) {
                setOutputType(OutputType.EAR_PIECE);
                audioManager.setSpeakerphoneOn(false);
            } else {
                setOutputType(OutputType.SPEAKER_PHONE);
                audioManager.setSpeakerphoneOn(true);
            }
        }
        refreshAudioRoute();
    }

    /**
     * Derives the route from the device; for example, null gives speakerRoute true with id 0, and
     * a Bluetooth SCO sink with id 7 gives speakerRoute false with id 7.
     */
    private void updateAudioOutput(AudioDeviceInfo device) {
        boolean nextSpeaker = !isHeadphoneOutput(device);
        int nextDeviceId = device == null ? 0 : device.getId();
        boolean changed = speakerRoute != nextSpeaker || outputDeviceId != nextDeviceId;
        speakerRoute = nextSpeaker;
        outputDeviceId = nextDeviceId;
        // Entering a speaker route forces the mic muted and silences the monitor. Leaving it does
        // not unmute; that stays the caller's choice.
        if (speakerRoute) {
            muteMic = true;
            muteSpeaker = false;
            synchronized (monitorLock) {
                silenceMonitorLocked();
            }
        }
        // The UI is told only when the speaker flag or the device id actually changed.
        if (changed && ui != null) ui.routeChange();
    }

    /**
     * Needs a freshly built audioTrack, so it is called only right after initRenderer creates one.
     */
    private void registerAudioRouteCallbacks() {
        audioTrack.addOnRoutingChangedListener(routingChangeListener, audioRouteHandler);
        registerAudioDeviceCallback();
    }

    private void registerAudioDeviceCallback() {
        if (isAudioDeviceCallbackRegistered) return;
        audioManager.registerAudioDeviceCallback(audioDeviceCallback, audioRouteHandler);
        isAudioDeviceCallbackRegistered = true;
    }

    /**
     * While the room is active, the device callback stays registered because setRoomActive owns
     * it. The route flags are reset to the speaker defaults.
     */
    private void unregisterAudioRouteCallbacks() {
        if (audioTrack != null) audioTrack.removeOnRoutingChangedListener(routingChangeListener);
        if (!roomActive) unregisterAudioDeviceCallback();
        speakerRoute = true;
        muteMic = true;
        muteSpeaker = false;
    }

    private void unregisterAudioDeviceCallback() {
        if (!isAudioDeviceCallbackRegistered) return;
        // The flag is cleared before unregistering, so callbacks already queued on the handler
        // return early.
        isAudioDeviceCallbackRegistered = false;
        audioManager.unregisterAudioDeviceCallback(audioDeviceCallback);
    }

    private void setOutputType(OutputType outputType) { this.audioOutputType = outputType; }

    /**
     * Remembered so initCapturer can apply it to the effect it creates; until then, setting it
     * only stores the choice.
     */
    public Boolean autoGainControl = false;
    public void setGainControl(boolean use) {
        autoGainControl = use;
        if (gainControl != null) {gainControl.setEnabled(use);}
    }

    public Boolean noiseReduction = false;
    public void setNoiseReduction(boolean use) {
        noiseReduction = use;
        if (noiseSuppressor != null) {noiseSuppressor.setEnabled(use);}
    }
    /**
     * Gain in decibels applied to each live mic sample through limiter; 0 gives a factor of 1.
     */
    public Double gainDb = 0.0;

    public Boolean echoCancellation = false;
    public void setEchoCancellation(boolean use) {
        echoCancellation = use;
        if (echoCanceler != null) echoCanceler.setEnabled(use);
    }

    /**
     * Can only be true while the room is active. The monitor track is created lazily by
     * writeMonitor on the next captured block.
     */
    public volatile boolean monitor = false;
    /**
     * RMS of the last monitored block, reset to 0 whenever the monitor is silenced or turned off.
     */
    public volatile float monitorLevel = 0;
    private final Object monitorLock = new Object();
    /**
     * Holds one capture block, 441 samples, which matches captureLoop's rate/100 block at the
     * fixed 44100 Hz rate.
     */
    private final short[] monitorSamples = new short[441];
    private AudioTrack monitorTrack;
    private AudioTrack routeProbeTrack;
    /**
     * When the monitor's own route changes, it is silenced if output went to a speaker route or a
     * non-headphone device. An unknown route only sets its volume to 0 and lets it keep playing.
     */
    private final AudioRouting.OnRoutingChangedListener monitorRoutingListener = router -> {
        synchronized (monitorLock) {
            if (monitorTrack == null) return;
            AudioDeviceInfo output = getRoutedDevice(monitorTrack);
            if (speakerRoute || (output != null && !isHeadphoneOutput(output))) silenceMonitorLocked();
            else if (output == null) monitorTrack.setVolume(0f);
        }
    };

    /**
     * Disabling releases the track at once; enabling creates nothing until capture is live.
     */
    public void setMonitor (boolean enabled) {
        monitor = enabled && roomActive;
        if (!monitor) {
            monitorLevel = 0;
            synchronized (monitorLock) {
                releaseMonitorLocked();
            }
        }
    }

    /**
     * Caller must hold monitorLock. Pausing and flushing drops queued samples so they cannot play
     * later; the track is kept so writeMonitor can resume it.
     */
    private void silenceMonitorLocked() {
        monitorLevel = 0;
        if (monitorTrack == null) return;
        try {
            if (monitorTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                monitorTrack.setVolume(0f);
                monitorTrack.pause();
                monitorTrack.flush();
            }
        } catch (IllegalStateException ended) {
            Log.d(TAG, "Monitor stopped while audio output was changing");
        }
    }

    /**
     * Caller must hold monitorLock. The track is silenced before its listener is removed and it is
     * released.
     */
    private void releaseMonitorLocked() {
        if (monitorTrack == null) return;
        silenceMonitorLocked();
        monitorTrack.removeOnRoutingChangedListener(monitorRoutingListener);
        monitorTrack.release();
        monitorTrack = null;
    }

    /**
     * Called from the capture thread for every block while it holds captureLock, so monitorLock is
     * always taken after captureLock on this path.
     */
    private void writeMonitor(byte[] bytes, int samples) {
        synchronized (monitorLock) {
            // Any of these conditions keeps the monitor silent, so no mic audio reaches the output
            // while on a speaker route or muted.
            if (!monitor || !roomActive || !isCapturing || muteMic || speakerRoute) {
                silenceMonitorLocked();
                return;
            }
            try {
                if (monitorTrack == null) {
                    int minimum = AudioTrack.getMinBufferSize(captureSamplingRate,
                            AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
                    // A non-positive minimum is an error code from the platform and ends
                    // monitoring through the catch below.
                    if (minimum <= 0) throw new IllegalStateException("Headphone monitoring is unavailable");
                    monitorTrack = new AudioTrack.Builder()
                            .setAudioAttributes(new AudioAttributes.Builder()
                                    .setLegacyStreamType(AudioManager.STREAM_VOICE_CALL).build())
                            .setAudioFormat(new AudioFormat.Builder()
                                    .setSampleRate(captureSamplingRate)
                                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                            .setTransferMode(AudioTrack.MODE_STREAM)
                            .setBufferSizeInBytes(Math.max(minimum, samplesPerBuffer * SAMPLE_SIZE_IN_BYTES))
                            .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY).build();
                    // Two blocks, 882 frames at 441 samples each, keep monitor latency low while
                    // leaving room for one block in flight.
                    monitorTrack.setBufferSizeInFrames(samplesPerBuffer * 2);
                    // Starts silent; the volume is raised only after the routed device is checked
                    // below.
                    monitorTrack.setVolume(0f);
                    monitorTrack.addOnRoutingChangedListener(monitorRoutingListener, audioRouteHandler);
                }
                if (monitorTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) monitorTrack.play();
                // The route is checked on every block, so the monitor is audible only while a
                // headphone-type device is routed.
                boolean headphones = isHeadphoneOutput(getRoutedDevice(monitorTrack));
                monitorTrack.setVolume(headphones ? 1f : 0f);
                Pcm16Samples.decodeLittleEndian(bytes, monitorSamples, samples, headphones && !muteMic && !speakerRoute);
                monitorLevel = Pcm16Samples.rms(monitorSamples, samples);
                // Non-blocking, so the capture thread, which holds captureLock, never waits on the
                // monitor output.
                int written = monitorTrack.write(monitorSamples, 0, samples, AudioTrack.WRITE_NON_BLOCKING);
                if (written < 0) throw new IllegalStateException("Headphone monitor write failed: " + written);
            } catch (IllegalArgumentException | IllegalStateException error) {
                Log.w(TAG, "Headphone monitoring stopped", error);
                monitor = false;
                releaseMonitorLocked();
                updateMicrophoneSelection();
            }
        }
    }


    /**
     * Volatile for lock-free reads by the capture thread; it changes only under cloudLock in
     * startCloud and stopCloud.
     */
    public volatile Boolean cloudRecording = false;

    /**
     * Stream for the current segment's local .aac file. It stays null when no segment is running
     * or the file could not be opened.
     */
    private BufferedOutputStream localRecording;
    private AAC aacEncoder = new AAC();
    /**
     * A wired or USB output wins. Otherwise the remembered speaker or earpiece type is restored,
     * and any other remembered type leaves the state unchanged.
     */
    private void restoreAudioAfterBluetoothDisconnect() {
        if (hasWiredOrUsbOutput()) {
            setOutputType(OutputType.HEAD_PHONES);
            audioManager.setSpeakerphoneOn(false);
        } else if (audioState.getLastOutputType() == OutputType.SPEAKER_PHONE) {
            setOutputType(OutputType.SPEAKER_PHONE);
            super.setOutputMode(OutputMode.SpeakerPhone);
            audioManager.setSpeakerphoneOn(true);
        } else if (audioState.getLastOutputType() == OutputType.EAR_PIECE) {
            setOutputType(OutputType.EAR_PIECE);
            super.setOutputMode(OutputMode.Handset);
            audioManager.setSpeakerphoneOn(false);
        }
    }
    private static String uniqueID = null;

    /**
     * The first call reads the stored id, and if there is none, generates a random UUID and
     * commits it synchronously. Later calls return the cached static value, and synchronization
     * ensures concurrent callers get the same id.
     */
    public synchronized static String myid(Context context) {
        if (uniqueID == null) {
            SharedPreferences sharedPrefs = context.getSharedPreferences(PREF_UNIQUE_ID, Context.MODE_PRIVATE);
            uniqueID = sharedPrefs.getString(PREF_UNIQUE_ID, null);
            if (uniqueID == null) {
                uniqueID = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString(PREF_UNIQUE_ID, uniqueID);
                editor.commit();
            }
        }
        return uniqueID;
    }

    /**
     * Guards the encoder, localRecording, the chunk buffer, recRef and the segment counters. Both
     * the capture thread and the encoder callback take it.
     */
    private final Object cloudLock = new Object();
    /**
     * append returns data to upload or an empty or null result, and finish returns the remainder.
     * uploadCloudChunk skips both empty cases.
     */
    private final RecordingChunkBuffer cloudChunks = new RecordingChunkBuffer();
    /**
     * Every Firestore write of the current segment, so cleanup can wait for all of them before
     * deleting or logging.
     */
    private final List<Task<Void>> chunkUploads = new ArrayList<>();
    private DocumentReference recRef;
    private String parentIdBeingRecorded;
    private Map<String, Object> recordingMetadata;
    private int chunkCount;
    /**
     * Set once the metadata write is queued. stopCloud handles the document only when this is
     * true.
     */
    private boolean recordingDocumentCreated;

    /**
     * Ignored while the room is inactive or a segment is already running. Each call creates a new
     * recording document and a local file named after that document's id.
     */
    public void startCloud(Interview interview, String displayName) {
        synchronized (cloudLock) {
            if (!roomActive || cloudRecording) return;
            // Fills the static uniqueID before it is stored as vendorId below.
            myid(context);
            chunkCount = 0;
            cloudChunks.reset();
            chunkUploads.clear();
            recordingDocumentCreated = false;
            parentIdBeingRecorded = interview.getParentId();
            recRef = FirebaseFirestore.getInstance().collection("recordings").document();
            recordingMetadata = new HashMap<>();
            recordingMetadata.put("interviewId", interview.getRoomcode());
            // A missing parent id is stored as the number 0, not as null.
            recordingMetadata.put("parentId", parentIdBeingRecorded != null ? parentIdBeingRecorded : 0);
            recordingMetadata.put("vendorId", uniqueID);
            recordingMetadata.put("username", displayName);
            recordingMetadata.put("prevTimeSeconds", interview.getPrevTimeSeconds() != null ? interview.getPrevTimeSeconds().doubleValue() : 0.0);
            recordingMetadata.put("timestamp", FieldValue.serverTimestamp());
            recordingMetadata.put("lastStartTimestamp", interview.getLastStartTimeStamp() != null ? interview.getLastStartTimeStamp() : FieldValue.serverTimestamp());
            // The metadata write is queued first, so every later wait on chunkUploads includes it.
            chunkUploads.add(recRef.set(recordingMetadata));
            recordingDocumentCreated = true;
            File segmentDir = new File(context.getFilesDir(), "recording-segments");
            segmentDir.mkdirs();
            try {
                // The local file is named after the document id. If it cannot be opened,
                // localRecording stays null and only the cloud upload continues.
                localRecording = new BufferedOutputStream(new FileOutputStream(new File(segmentDir, recRef.getId() + ".aac")));
            } catch (IOException error) {
                Log.e(TAG, "Cannot save local recording " + recRef.getId(), error);
                localRecording = null;
            }
            // If the encoder cannot start a segment, everything is undone: the file is closed, the
            // document is deleted once its write finishes, and the user is told on the main
            // thread. cloudRecording stays false.
            if (!aacEncoder.resetForSegment()) {
                if (localRecording != null) {
                    try { localRecording.close(); } catch (IOException closeError) { Log.e(TAG, "Closing failed recording", closeError); }
                    localRecording = null;
                }
                DocumentReference failedRef = recRef;
                // Waiting for the queued writes keeps the delete from running ahead of the set
                // that creates the document.
                Tasks.whenAll(new ArrayList<>(chunkUploads))
                        .addOnSuccessListener(ignored -> failedRef.delete())
                        .addOnFailureListener(error -> Log.e(TAG, "Failed recording cleanup " + failedRef.getId(), error));
                parentIdBeingRecorded = null;
                Log.e(TAG, "Could not start recording " + failedRef.getId());
                audioRouteHandler.post(() -> Toast.makeText(context,
                        "Recording could not start. Please leave and rejoin the room.",
                        Toast.LENGTH_LONG).show());
                return;
            }
            cloudRecording = true;
            Log.i(TAG, "Recording start segment=" + recRef.getId() + " parent=" + parentIdBeingRecorded);
        }
    }

    /**
     * Caller must hold cloudLock. The sequence number is the count before the increment, so chunks
     * carry seq 0, 1, 2 and so on. Each chunk is stored both as a Blob and as MIME Base64 text in
     * 64-character lines.
     */
    private void uploadCloudChunk(byte[] chunkData) {
        if (chunkData == null || chunkData.length == 0) return;
        Map<String, Object> map = new HashMap<>();
        map.put("blob", Blob.fromBytes(chunkData));
        map.put("seq", chunkCount);
        map.put("time", new Date());
        map.put("text", Base64.getMimeEncoder(64, new byte[]{13, 10}).encodeToString(chunkData));
        chunkUploads.add(recRef.collection("chunks").document().set(map));
        chunkCount++;
    }

    /**
     * The encoder is finished first and cloudRecording is cleared only afterwards, because the
     * encoder callback drops output once the flag is false. The final partial chunk is uploaded
     * before the file is closed.
     */
    public void stopCloud() {
        synchronized (cloudLock) {
            if (!cloudRecording) return;
            boolean drained = aacEncoder.finishSegment();
            uploadCloudChunk(cloudChunks.finish());
            cloudRecording = false;
            if (localRecording != null) {
                try { localRecording.close(); } catch (IOException closeError) { Log.e(TAG, "Closing local recording", closeError); }
                localRecording = null;
            }
            DocumentReference stoppedRef = recRef;
            // A segment that produced no chunks deletes its document after all queued writes
            // complete; otherwise the outcome is only logged.
            if (recordingDocumentCreated && chunkCount == 0) {
                Tasks.whenAll(new ArrayList<>(chunkUploads))
                        .addOnSuccessListener(ignored -> stoppedRef.delete())
                        .addOnFailureListener(error -> Log.e(TAG, "Empty segment cleanup failed " + stoppedRef.getId(), error));
            } else if (recordingDocumentCreated) {
                Tasks.whenAll(new ArrayList<>(chunkUploads))
                        .addOnSuccessListener(ignored -> Log.i(TAG, "Recording uploaded " + stoppedRef.getId()))
                        .addOnFailureListener(error -> Log.e(TAG, "Recording upload failed " + stoppedRef.getId(), error));
            }
            Log.i(TAG, "Recording stop segment=" + stoppedRef.getId() + " chunks=" + chunkCount + " drained=" + drained);
            parentIdBeingRecorded = null;
        }
    }

    /**
     * true starts a segment and false stops one. A different parent id ends the running segment
     * first; for example, while recording parent A, a call with true and parent B stops A and
     * starts B.
     */
    public void startCloudRecording(boolean startStop, String displayName, Interview interview) {
        synchronized (cloudLock) {
            // A stop request with nothing recording returns before the parent check.
            if (!startStop && !cloudRecording) return;
            if (parentIdBeingRecorded != null && !Objects.equals(interview.getParentId(), parentIdBeingRecorded)) {
                stopCloud();
            }
            if (startStop && !cloudRecording) {
                startCloud(interview, displayName);
            }
            if (!startStop && cloudRecording) {
                stopCloud();
            }
        }
    }

    /**
     * Only allocates buffers and looks up services. No listener, route or thread exists until
     * setRoomActive and the SDK's init calls.
     */
    public AdvancedAudioDevice(Context context) {

        this.context = context;
        try {
            // Little-endian order, because captureLoop writes samples with putShort and the bus
            // reads them as PCM.
            recBuffer = ByteBuffer.allocateDirect(441 * 2);
            recBuffer.order(ByteOrder.LITTLE_ENDIAN);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }

        tempBufRecShort = new short[441];
        tempBufRecByte = new byte[441 * 2];
        tempBufRecByteMuted = new byte[441 * 2];


        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        bluetoothProfile = null;

        outputSamplingRate = DEFAULT_SAMPLE_RATE;
        captureSamplingRate = DEFAULT_SAMPLE_RATE;
        // 44100 / 100 = 441 samples, one 10 ms block, the size used for every capture and render
        // buffer here.
        samplesPerBuffer = DEFAULT_SAMPLE_RATE / 100;

        try {
            playBuffer = ByteBuffer.allocateDirect(441 * 2);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        tempBufPlay = new byte[441 * 2];


        captureSettings = new AudioSettings(captureSamplingRate, NUM_CHANNELS_CAPTURING);
        rendererSettings = new AudioSettings(outputSamplingRate, NUM_CHANNELS_RENDERING);
        try {
            telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        isPhoneStateListenerRegistered = false;

        wasCapturing = false;
        wasRendering = false;
        isPaused = false;

        Log.d(TAG, "DefaultAudioDevice() exit  " + this);
    }

    private NoiseSuppressor noiseSuppressor;
    private AutomaticGainControl gainControl;
    private AcousticEchoCanceler echoCanceler;
    private DynamicsProcessing dynamics;

    /**
     * The lock is dropped around readRenderData so start, stop and destroy are not blocked while
     * it waits for data. After relocking, audioTrack and isRendering are re-checked because they
     * may have changed; continue still passes through the finally unlock.
     */
    private Runnable renderThread = () -> {
        int samplesToPlay = samplesPerBuffer;

        try {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        } catch (Exception e) {
            Log.e(TAG, "android.os.Process.setThreadPriority(): " + e.getMessage());
        }

        int bytesWritten;
        while (!shutdownRenderThread) {
            rendererLock.lock();
            try {
                if (!isRendering) {
                    // await releases rendererLock while waiting and re-acquires it on wake-up, so
                    // the loop re-checks shutdown and isRendering.
                    renderEvent.await();
                    continue;
                }
                rendererLock.unlock();
                playBuffer.clear();
                int size = getAudioBus().readRenderData(playBuffer, samplesToPlay);
                rendererLock.lock();
                if (audioTrack == null || !isRendering) continue;

                if (size <= 0) continue;
                // For example, 441 mono samples become 882 bytes.
                int sizeInBytes = size * SAMPLE_SIZE_IN_BYTES * NUM_CHANNELS_RENDERING;
                playBuffer.rewind();
                playBuffer.get(tempBufPlay, 0, sizeInBytes);
                if (muteSpeaker) for (int i=0; i<sizeInBytes; i++) tempBufPlay[i] = 0;

                // A blocking write, so the track's buffer paces this loop.
                bytesWritten = audioTrack.write(tempBufPlay, 0, sizeInBytes);
                if (bytesWritten <= 0) {
                    switch (bytesWritten) {
                        case AudioTrack.ERROR_INVALID_OPERATION:
                            throw new RuntimeException("renderThread(): AudioTrack.ERROR_INVALID_OPERATION");
                        case AudioTrack.ERROR_BAD_VALUE:
                            throw new RuntimeException("renderThread(): AudioTrack.ERROR_BAD_VALUE");
                        default:
                            throw new RuntimeException("renderThread(): AudioTrack.ERROR or default");
                    }
                }
                // Adds the samples just written and subtracts those the play head passed; for
                // example, writing 882 bytes adds 441, and a head moving from 1000 to 1300 removes
                // 300.
                bufferedPlaySamples += ((bytesWritten >> 1) / NUM_CHANNELS_RENDERING);

                int playHeadPosition = audioTrack.getPlaybackHeadPosition();
                // A play head behind the last reading means the track was flushed or restarted and
                // its position reset, so counting resumes from zero.
                if (playHeadPosition < playPosition) {
                    playPosition = 0;
                }
                bufferedPlaySamples -= (playHeadPosition - playPosition);
                playPosition = playHeadPosition;

                // For example, 2205 buffered samples at 44100 Hz give a 50 ms render delay.
                estimatedRenderDelay = bufferedPlaySamples * 1000 / outputSamplingRate;
            } catch (Exception e) {
                throw new RuntimeException(e.getMessage());
            } finally {
                rendererLock.unlock();
            }
        }
    };

    /**
     * Converts decibels to a linear factor, 10^(dB/20), and scales the sample with it; for
     * example, 6 dB gives about 1.995, -6 dB about 0.501, and 0 dB exactly 1.
     */
    private short limiter (short sample, double dB) {
        double gain = Math.pow(10.0, dB / 20.0);
        return Pcm16Samples.scaleSample(sample, gain);
    }


    /**
     * Invalidates any running capture thread through the generation counter, releases the old
     * effects and recorder, rebuilds the encoder and recorder, and starts a new thread that waits
     * for startCapturer. Returns false when the room is inactive or RECORD_AUDIO is not granted.
     */
    @Override
    public boolean initCapturer() {
        captureLock.lock();
        try {
            if (!roomActive) return false;
            captureGeneration++;
            isCapturing = false;
            captureEvent.signalAll();
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                Log.e(TAG, "Cannot initialize audio capture without RECORD_AUDIO permission");
                return false;
            }
            int sampleRate = captureSettings.getSampleRate();
            int channelConfig = NUM_CHANNELS_CAPTURING == STEREO_CHANNELS ?
                    AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
            // The channel config is mono because NUM_CHANNELS_CAPTURING is 1; the platform minimum
            // is doubled for the recorder's buffer.
            int minRecBufSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            int recBufSize = minRecBufSize * 2;

            if (gainControl != null) {
                gainControl.release();
                gainControl = null;
            }
            if (noiseSuppressor != null) {
                noiseSuppressor.release();
                noiseSuppressor = null;
            }
            if (echoCanceler != null) {
                echoCanceler.release();
                echoCanceler = null;
            }

            if (audioRecord != null) {
                audioRecord.removeOnRoutingChangedListener(captureRoutingListener);
                audioRecord.release();
                audioRecord = null;
            }

            final int inputSamplingRate = DEFAULT_SAMPLE_RATE;
            final int bitRate = 80000;

            try  {
                // The encoder is swapped under cloudLock so a recording start or stop cannot
                // interleave with its rebuild.
                synchronized (cloudLock) {
                    aacEncoder.uninitAudioEncoder();
                    aacEncoder.initAudioEncoder(inputSamplingRate, NUM_CHANNELS_CAPTURING, bitRate, 0, null);

                    // Each encoded AAC packet is written and flushed to the local file, then added
                    // to the chunk buffer; a completed chunk is uploaded. The other two callbacks
                    // are left empty.
                    CallbackFactory.AudioEncCallback audioEncCallback = new CallbackFactory.AudioEncCallback() {

                        @Override
                        public void onOuterAudioData(byte[] data) {
                            synchronized (cloudLock) {
                                if (!cloudRecording || data == null || data.length == 0) return;
                                if (localRecording != null) {
                                    try {
                                        localRecording.write(data);
                                        localRecording.flush();
                                    } catch (IOException error) {
                                        Log.e(TAG, "Saving local audio", error);
                                    }
                                }
                                uploadCloudChunk(cloudChunks.append(data));
                            }
                        }
                        @Override
                        public void onAudioData(int track, ByteBuffer buffer, MediaCodec.BufferInfo info)  {
                        }

                        @Override
                        public void onMediaFormat(int track, MediaFormat mediaFormat) {
                        }
                    };

                    aacEncoder.setCallback(audioEncCallback);
                    aacEncoder.startAudioEncoder();
                }

                audioRecord = new AudioRecord(voiceMode,
                        sampleRate, channelConfig,
                        AudioFormat.ENCODING_PCM_16BIT, recBufSize);
                audioRecord.addOnRoutingChangedListener(captureRoutingListener, audioRouteHandler);
                // Reapplies the remembered microphone to the new recorder; if that device is gone,
                // it falls back to the system default. captureLock is reentrant, so the nested
                // lock is allowed.
                if (!selectMicrophone(selectedMicrophoneId)) selectMicrophone(0);
                int audioSession = audioRecord.getAudioSessionId();
                // The effects are created with the autoGainControl, noiseReduction and
                // echoCancellation flags, so a choice made earlier survives a reinitialized capturer.
                if (NoiseSuppressor.isAvailable()) {
                    noiseSuppressor = NoiseSuppressor.create(audioSession);
                    noiseSuppressor.setEnabled(noiseReduction);
                }
                if (AutomaticGainControl.isAvailable()) {
                    gainControl = AutomaticGainControl.create(audioSession);
                    gainControl.setEnabled(autoGainControl);
                }
                if (AcousticEchoCanceler.isAvailable()) {
                    echoCanceler = AcousticEchoCanceler.create(audioSession);
                    echoCanceler.setEnabled(echoCancellation);
                }
            } catch (Exception e) {
                throw new RuntimeException(e.getMessage());
            }

            // Checked after the effects are created; an uninitialized recorder throws with the
            // requested parameters.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                String errorMessage = String.format(Locale.getDefault(), "Audio capture could not be initialized.\n" +
                        "Requested parameters\n" +
                        "  Sampling Rate: %d\n" +
                        "  Number of channels: %d\n" +
                        "  Buffer size: %d\n",
                        captureSettings.getSampleRate(),
                        captureSettings.getNumChannels(),
                        minRecBufSize);
                Log.e(TAG, errorMessage);
                throw new RuntimeException(errorMessage);
            }

            registerPhoneStateListener();

            shutdownCaptureThread = false;

            // The generation is read under captureLock, so the new thread is bound to exactly this
            // initialization.
            long generation = captureGeneration;
            new Thread(() -> captureLoop(generation), "Backpack microphone").start();
        } finally {
            captureLock.unlock();
        }
        return true;
    }

    /**
     * Stops recording before the encoder is torn down so the last segment can flush. The
     * generation bump and the shutdown flag make the capture thread exit.
     */
    @Override
    public boolean destroyCapturer() {
        stopCloud();
        stopCapturer();
        captureLock.lock();
        try {
            captureGeneration++;
            if (echoCanceler != null) {
                echoCanceler.release();
                echoCanceler = null;
            }
            if (noiseSuppressor != null) {
                noiseSuppressor.release();
                noiseSuppressor = null;
            }
            if (gainControl != null) {
                gainControl.release();
                gainControl = null;
            }
            if (audioRecord != null) {
                audioRecord.removeOnRoutingChangedListener(captureRoutingListener);
                audioRecord.release();
                audioRecord = null;
            }
            // Stays true until the next initCapturer, so startCapturer refuses to run in between.
            shutdownCaptureThread = true;
            captureEvent.signalAll();
            synchronized (cloudLock) {
                aacEncoder.uninitAudioEncoder();
            }
        } finally {
            captureLock.unlock();
        }
        synchronized (monitorLock) {
            releaseMonitorLocked();
        }
        updateMicrophoneSelection();
        unRegisterPhoneStateListener();
        wasCapturing = false;
        return true;
    }

    @Override
    public int getEstimatedCaptureDelay() {
        return estimatedCaptureDelay;
    }

    @Override
    public boolean startCapturer() {
        captureLock.lock();
        try {
            if (!roomActive || shutdownCaptureThread || audioRecord == null) return false;
            // startRecording is called only on the off-to-on transition, so repeated starts are
            // harmless.
            if (!isCapturing) audioRecord.startRecording();
            isCapturing = true;
            captureEvent.signalAll();
        } catch (IllegalStateException error) {
            Log.e(TAG, "Unable to start microphone", error);
            return false;
        } finally {
            captureLock.unlock();
        }
        updateMicrophoneSelection();
        return true;
    }

    @Override
    public boolean stopCapturer() {
        captureLock.lock();
        try {
            // The recorder is stopped only if it is recording. isCapturing is cleared in the
            // finally either way, so the loop always goes back to waiting.
            if (audioRecord != null && audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
                audioRecord.stop();
        } catch (IllegalStateException error) {
            Log.w(TAG, "Microphone was already stopped", error);
        } finally {
            isCapturing = false;
            captureEvent.signalAll();
            captureLock.unlock();
        }
        synchronized (monitorLock) {
            silenceMonitorLocked();
        }
        updateMicrophoneSelection();
        return true;
    }

    /**
     * Runs on its own thread for one capture generation. Each block is read under captureLock,
     * then zeroed or gained, optionally faded into the encoder, and passed to the monitor and the
     * audio bus.
     */
    private void captureLoop(long generation) {
        // 441 samples at the fixed 44100 Hz rate, one 10 ms block.
        final int sizeInSamples = captureSamplingRate / 100;
        try {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        } catch (Exception e) {
            Log.e(TAG, "android.os.Process.setThreadPriority(): " + e.getMessage());
        }

        int numberOfSamplesRead;
        while (!shutdownCaptureThread && generation == captureGeneration) {
            captureLock.lock();
            try {
                if (shutdownCaptureThread || generation != captureGeneration) return;
                // await releases captureLock, so start and stop calls can proceed while capture is
                // idle.
                if (!isCapturing || !roomActive) {captureEvent.await();continue;}
                if (audioRecord == null) continue;
                // The read blocks while captureLock is held, so other capture-lock calls wait for
                // up to one block.
                numberOfSamplesRead = audioRecord.read(tempBufRecShort, 0, sizeInSamples);
                // Zero or negative reads are skipped and the loop retries; only negative results
                // are logged.
                if (numberOfSamplesRead <= 0) {
                    if (numberOfSamplesRead < 0) {
                        Log.w(TAG, "Microphone read returned " + numberOfSamplesRead);
                    }
                    continue;
                }

                int recBufferBytesWritten = numberOfSamplesRead * SAMPLE_SIZE_IN_BYTES;
                recBuffer.clear();

                // Fade step applied to the recorded copy as the mic turns on or off
                final float ramp = (float) (sizeInSamples * 3.023431594860166e-05);
                // volumeDelta rises by ramp on each block while micOn is set, capped at 1, and falls
                // by ramp while it is clear, down to 0. It scales only the recorded copy.
                if (micOn && volumeDelta < 1) {
                    volumeDelta += ramp;
                    if (volumeDelta > 1) volumeDelta = 1;
                } else if (!micOn && volumeDelta > 0) {
                    volumeDelta -= ramp;
                    if (volumeDelta < 0) volumeDelta = 0;
                }


                // Apply gain; output silence while muted or on the speaker route
                for (int i = 0; i < numberOfSamplesRead; i++) {
                    short sample = 0;
                    // The mic is silenced on a speaker route as well as when muted, which keeps
                    // speaker output from being picked up and sent.
                    if (!muteMic && !speakerRoute) sample = limiter(tempBufRecShort[i], this.gainDb);
                    recBuffer.putShort(sample);
                }

                // flip bounds the read to the bytes just written, ready for the copy into
                // tempBufRecByte.
                recBuffer.flip();
                recBuffer.get(tempBufRecByte, 0, recBufferBytesWritten);
                // Only the recorded copy is faded by volumeDelta; the bus and the monitor get the
                // unfaded block.
                synchronized (cloudLock) {
                    if (cloudRecording) {
                        Pcm16Samples.scaleLittleEndian(tempBufRecByte, tempBufRecByteMuted, numberOfSamplesRead, volumeDelta);
                        aacEncoder.onAudioEncodeData(tempBufRecByteMuted, recBufferBytesWritten);
                    }
                }
                // The generation is re-checked so a thread that initCapturer has just replaced
                // does not deliver its last block.
                if (roomActive && generation == captureGeneration) {
                    writeMonitor(tempBufRecByte, numberOfSamplesRead);
                    // The earlier get moved the buffer position, so it is rewound before the bus
                    // reads the block.
                    recBuffer.rewind();
                    getAudioBus().writeCaptureData(recBuffer, numberOfSamplesRead);
                    // Always one block; for example, 441 samples at 44100 Hz give 10 ms.
                    estimatedCaptureDelay = numberOfSamplesRead * 1000 / captureSamplingRate;
                }

            } catch (Exception e) {
                throw new RuntimeException(e.getMessage());
            } finally {
                captureLock.unlock();
            }
        }
    }


    /**
     * Requests audio focus first. If focus is denied, it returns false without building a track;
     * otherwise it builds a new voice-call track and starts a new render thread.
     */
    @Override
    public boolean initRenderer() {
        int res = audioManager.requestAudioFocus(audioFocusChangeListener,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        if (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Log.d("AUDIO_FOCUS", "Audio Focus request GRANTED !");
            enableBluetoothEvents();
            int minPlayBufSize = AudioTrack.getMinBufferSize(rendererSettings.getSampleRate(),
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);

            if (audioTrack != null) {
                unregisterAudioRouteCallbacks();
                audioTrack.release();
                audioTrack = null;
            }

            try {
                audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL,
                        rendererSettings.getSampleRate(),
                        AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        minPlayBufSize >= 6000 ? minPlayBufSize: minPlayBufSize*2,
                        AudioTrack.MODE_STREAM);
            } catch (Exception e) {
                throw new RuntimeException(e.getMessage());
            }

            if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
                throw new RuntimeException("Audio renderer not initialized " + rendererSettings.getSampleRate());
            }

            registerAudioRouteCallbacks();

            // The new track starts empty, so the delay bookkeeping starts from zero.
            bufferedPlaySamples = 0;

            registerPhoneStateListener();

            shutdownRenderThread = false;
            new Thread(renderThread).start();
            return true;
        } else {
            Log.e("AUDIO_FOCUS", "Audio Focus request DENIED !");
            return false;

        }
    }

    /**
     * The track is released and the thread told to stop under rendererLock, so the render loop
     * cannot be writing at the same moment.
     */
    private void destroyAudioTrack() {
        rendererLock.lock();
        unregisterAudioRouteCallbacks();
        audioTrack.release();
        audioTrack = null;
        shutdownRenderThread = true;
        // Wake the render thread so it sees the shutdown signal and exits.
        renderEvent.signal();
        // Release the lock.
        rendererLock.unlock();
        refreshAudioRoute();
    }

    /**
     * While the room is active, the Bluetooth, headset and speakerphone state is left alone,
     * because setRoomActive owns it.
     */
    @Override
    public boolean destroyRenderer() {
        destroyAudioTrack();

        if (!roomActive) {
            disableBluetoothEvents();
            unregisterHeadsetReceiver();
            audioManager.setSpeakerphoneOn(false);
        }

        audioManager.abandonAudioFocus(audioFocusChangeListener);

        unRegisterPhoneStateListener();
        wasRendering = false;
        return true;
    }

    @Override
    public int getEstimatedRenderDelay() {
        return estimatedRenderDelay;
    }

    @Override
    public boolean startRenderer() {
        Log.d("AUDIO_FOCUS", "Start Renderer");
        synchronized (bluetoothLock) {
            // When SCO is connected, the speakerphone is left as is. Otherwise, a wired output
            // turns it off, and it is turned on only if the logical type is SPEAKER_PHONE, so an
            // earpiece choice keeps it off.
            if (BluetoothState.Connected != bluetoothState) {
                if (hasWiredOrUsbOutput()) {
                    Log.d(TAG, "Turn off Speaker phone");
                    audioManager.setSpeakerphoneOn(false);
                } else {
                    Log.d(TAG, "Turn on Speaker phone");

                    if (getOutputType() == AdvancedAudioDevice.OutputType.SPEAKER_PHONE) {
                        audioManager.setSpeakerphoneOn(true);
                    }
                }
            }
        }

        // Requires initRenderer to have built the track.
        if (audioTrack == null) {
            throw new IllegalStateException("startRenderer(): play() called on uninitialized AudioTrack");
        }
        try {
            audioTrack.play();
        } catch (IllegalStateException e) {
            throw new RuntimeException(e.getMessage());
        }

        rendererLock.lock();
        // The render thread may be waiting on renderEvent, so it is woken only after the track is
        // playing.
        isRendering = true;
        renderEvent.signal();
        rendererLock.unlock();
        registerBtReceiver();
        registerHeadsetReceiver();

        refreshAudioRoute();

        return true;
    }

    @Override
    public boolean stopRenderer() {
        Log.d("AUDIO_FOCUS", "Stop Renderer");
        if (audioTrack == null) {
            throw new IllegalStateException("stopRenderer(): stop() called on uninitialized AudioTrack");
        }

        rendererLock.lock();
        try {
            if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                audioTrack.stop();
            }
            audioTrack.flush();
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        } finally {
            isRendering = false;
            rendererLock.unlock();
        }
        audioManagerMode.releaseMode(audioManager);
        // Receivers are dropped only when the room is inactive, mirroring destroyRenderer.
        if (!roomActive) {
            unregisterHeadsetReceiver();
            unregisterBtReceiver();
        }

        refreshAudioRoute();

        return true;
    }

    @Override
    public AudioSettings getCaptureSettings() {
        // Resets the settings to 44100 Hz mono on every call before returning them.
        captureSettings.setSampleRate(DEFAULT_SAMPLE_RATE);
        captureSettings.setNumChannels(NUM_CHANNELS_CAPTURING);
        return captureSettings;
    }

    @Override
    public AudioSettings getRenderSettings() {
        captureSettings.setSampleRate(DEFAULT_SAMPLE_RATE);
        captureSettings.setNumChannels(NUM_CHANNELS_CAPTURING);
        return rendererSettings;
    }

    /**
     * Speakerphone remembers the previous type and drops SCO. Otherwise, Bluetooth is requested
     * when it was last used or SCO is connected, and the type becomes BLUETOOTH later through the
     * SCO broadcast. The remaining case selects the earpiece.
     */
    @Override
    public boolean setOutputMode(OutputMode outputMode) {
        Log.d("AUDIO_FOCUS","outputmode set to : " + outputMode);

        super.setOutputMode(outputMode);
        if (OutputMode.SpeakerPhone == outputMode) {
            audioState.setLastOutputType(getOutputType());
            setOutputType(OutputType.SPEAKER_PHONE);
            audioManager.setSpeakerphoneOn(true);
            stopBluetoothSco();
            audioManager.setBluetoothScoOn(false);
        }
        else if((audioState.getLastOutputType() == OutputType.BLUETOOTH) || (bluetoothState == BluetoothState.Connected))
        {
            connectBluetooth();
        }
        else {
            audioState.setLastOutputType(getOutputType());
            audioManager.setSpeakerphoneOn(false);
            setOutputType(OutputType.EAR_PIECE);
            stopBluetoothSco();
            audioManager.setBluetoothScoOn(false);
        }
        refreshAudioRoute();
        return true;
    }

    private void registerHeadsetReceiver() {
        Log.d(TAG, "registerHeadsetReceiver() called ... isHeadsetReceiverRegistered = " + isHeadsetReceiverRegistered);
        if (isHeadsetReceiverRegistered) return;

        IntentFilter headsetFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        // From API 33 a receiver must declare whether it is exported; this one is not.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(headsetBroadcastReceiver, headsetFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(headsetBroadcastReceiver, headsetFilter);
        }
        isHeadsetReceiverRegistered = true;
    }

    private void unregisterHeadsetReceiver() {
        Log.d(TAG, "unregisterHeadsetReceiver() called .. isHeadsetReceiverRegistered = " + isHeadsetReceiverRegistered);

        if (!isHeadsetReceiverRegistered) return;
        context.unregisterReceiver(headsetBroadcastReceiver);
        isHeadsetReceiverRegistered = false;
    }

    /**
     * Registers both Bluetooth receivers together behind one flag, so unregisterBtReceiver always
     * removes both.
     */
    private void registerBtReceiver() {
        Log.d(TAG, "registerBtReceiver() called .. isBluetoothHeadSetReceiverRegistered = " + isBluetoothHeadSetReceiverRegistered);
        if (isBluetoothHeadSetReceiverRegistered) return;
        IntentFilter intentFilter = new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        intentFilter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(bluetoothBroadcastReceiver, intentFilter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(bluetoothBroadcastReceiver, intentFilter);
        }

        intentFilter = new IntentFilter(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(bluetoothHeadsetReceiver, intentFilter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(bluetoothHeadsetReceiver, intentFilter);
        }
        isBluetoothHeadSetReceiverRegistered = true;
    }

    private void unregisterBtReceiver() {
        Log.d(TAG, "unregisterBtReceiver() called .. bluetoothHeadSetReceiverRegistered = " + isBluetoothHeadSetReceiverRegistered);
        if (!isBluetoothHeadSetReceiverRegistered) return;
        context.unregisterReceiver(bluetoothBroadcastReceiver);
        context.unregisterReceiver(bluetoothHeadsetReceiver);
        isBluetoothHeadSetReceiverRegistered = false;
    }


    /**
     * Remembers the volume, the focus state and the output type, which the focus listener and the
     * route-restore code read back later.
     */
    private static class AudioState {
        private int lastStreamVolume = 0;
        private int lastKnownFocusState = 0;
        private OutputType lastOutputType = OutputType.SPEAKER_PHONE ;

        int getLastStreamVolume() {
            return lastStreamVolume;
        }

        void setLastStreamVolume(int lastStreamVolume) {
            this.lastStreamVolume = lastStreamVolume;
        }

        int getLastKnownFocusState() {
            return lastKnownFocusState;
        }

        void setLastKnownFocusState(int lastKnownFocusState) {
            this.lastKnownFocusState = lastKnownFocusState;
        }

        OutputType getLastOutputType() {
            return lastOutputType;
        }

        void setLastOutputType(OutputType lastOutputType) {
            this.lastOutputType = lastOutputType;
        }
    }

    private AudioState audioState = new AudioState();

    private BroadcastReceiver headsetBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG ,"headsetBroadcastReceiver.onReceive()");
            String action = intent.getAction();

            // A plug or unplug broadcast re-runs the wired output logic, which also refreshes the
            // route.
            if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                updateWiredAudioOutput();
            }
        }
    };


    private final BroadcastReceiver bluetoothHeadsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only logs SCO audio transitions; the routing changes come from
            // bluetoothBroadcastReceiver.
            if (intent.getAction().equals(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED)) {
                int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -1);
                switch (state) {
                    case BluetoothHeadset.STATE_AUDIO_CONNECTING:
                        Log.d(TAG, "bluetoothHeadsetReceiver.onReceive(): STATE_AUDIO_CONNECTING");
                        break;
                    case BluetoothHeadset.STATE_AUDIO_CONNECTED:
                        Log.d(TAG, "bluetoothHeadsetReceiver.onReceive(): STATE_AUDIO_CONNECTED");
                        break;
                    case BluetoothHeadset.STATE_AUDIO_DISCONNECTED:
                        Log.d(TAG, "bluetoothHeadsetReceiver.onReceive(): STATE_AUDIO_DISCONNECTED");
                        break;
                }
            }
        }
    };

    /**
     * Besides real broadcasts, disableBluetoothEvents and the profile listener call this directly
     * with synthesized intents, so any change here affects those paths too.
     */
    private final BroadcastReceiver bluetoothBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
                int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -1);
                switch (state) {
                    case BluetoothHeadset.STATE_DISCONNECTED:
                        Log.d(TAG, "bluetoothBroadcastReceiver.onReceive(): BluetoothHeadset.STATE_DISCONNECTED");
                        // A headset disconnect stops SCO; bluetoothState changes only once the SCO
                        // disconnect broadcast arrives.
                        stopBluetoothSco();
                        audioManager.setBluetoothScoOn(false);
                        break;
                    case BluetoothHeadset.STATE_CONNECTED:
                        Log.d(TAG, "bluetoothBroadcastReceiver.onReceive(): BluetoothHeadset.STATE_CONNECTED");
                        // SCO start is delayed after the headset connects
                        new Handler().postDelayed(() -> connectBluetooth(), DEFAULT_BLUETOOTH_SCO_START_DELAY);
                        break;
                    case BluetoothHeadset.STATE_DISCONNECTING:
                        Log.d(TAG, "bluetoothBroadcastReceiver.onReceive(): BluetoothHeadset.STATE_DISCONNECTING");
                        break;
                }
            } else if (action != null && action.equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)) {
                int scoAudioState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                switch (scoAudioState) {
                    case AudioManager.SCO_AUDIO_STATE_CONNECTED:
                        Log.d(TAG, "bluetoothBroadcastReceiver.onReceive(): AudioManager.SCO_AUDIO_STATE_CONNECTED");
                        // The only place bluetoothState becomes Connected; the output type follows
                        // it to BLUETOOTH with handset mode.
                        bluetoothState = BluetoothState.Connected;
                        audioManager.setSpeakerphoneOn(false);
                        setOutputType(OutputType.BLUETOOTH);
                        AdvancedAudioDevice.super.setOutputMode(OutputMode.Handset);
                        break;
                    case AudioManager.SCO_AUDIO_STATE_CONNECTING:
                        Log.d(TAG, "bluetoothBroadcastReceiver.onReceive(): AudioManager.SCO_AUDIO_STATE_CONNECTING");

                        break;
                    case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
                        Log.d(TAG, "bluetoothBroadcastReceiver.onReceive(): AudioManager.SCO_AUDIO_STATE_DISCONNECTED");
                        bluetoothState = BluetoothState.Disconnected;

                        // Restores wired, speaker or earpiece output according to what was in use
                        // before Bluetooth.
                        restoreAudioAfterBluetoothDisconnect();
                        break;
                    case AudioManager.SCO_AUDIO_STATE_ERROR:
                        Log.d(TAG, "bluetoothBroadcastReceiver.onReceive(): AudioManager.SCO_AUDIO_STATE_ERROR");
                        break;
                }
            }

            // Every handled broadcast ends by re-reading the actual route.
            refreshAudioRoute();
        }
    };

    /**
     * Ringing or off-hook stops rendering and capture and records what was running. Idle restarts
     * only that, after the delay.
     */
    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            Log.d(TAG, "PhoneStateListener.onCallStateChanged()");
            super.onCallStateChanged(state, incomingNumber);

            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    Log.d(TAG, "PhoneStateListener.onCallStateChanged(): TelephonyManager.CALL_STATE_IDLE");
                    // Restart the renderer and capturer after a delay once the call has ended.
                    new Handler().postDelayed(() -> startRendererAndCapturer(), DEFAULT_START_RENDERER_AND_CAPTURER_DELAY);
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    Log.d(TAG, "PhoneStateListener.onCallStateChanged(): TelephonyManager.CALL_STATE_OFFHOOK");
                    stopRendererAndCapturer();
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    Log.d(TAG, "PhoneStateListener.onCallStateChanged(): TelephonyManager.CALL_STATE_RINGING");
                    stopRendererAndCapturer();
                    break;
                default:
                    Log.d(TAG, "PhoneStateListener.onCallStateChanged() default");
                    break;
            }
        }
    };


    private void registerPhoneStateListener() {
        Log.d(TAG, "registerPhoneStateListener() called");
        if (isPhoneStateListenerRegistered) return;

        // The flag is set only when a TelephonyManager exists, so later calls retry registration
        // if it was missing.
        if (telephonyManager != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            isPhoneStateListenerRegistered = true;
        }
    }

    private void unRegisterPhoneStateListener() {
        Log.d(TAG, "unRegisterPhoneStateListener() called");
        if (!isPhoneStateListenerRegistered) return;

        if (telephonyManager != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            isPhoneStateListenerRegistered = false;
        }
    }

    /**
     * Restarts only what stopRendererAndCapturer stopped, then clears each flag so a second idle
     * event does nothing.
     */
    private void startRendererAndCapturer() {
        if (wasRendering) {
            startRenderer();
            wasRendering = false;
        }

        if (wasCapturing) {
            startCapturer();
            wasCapturing = false;
        }
    }

    private void stopRendererAndCapturer() {
        if (isRendering) {
            stopRenderer();
            wasRendering = true;
        }
        if (isCapturing) {
            stopCapturer();
            wasCapturing = true;
        }
    }

    /**
     * Ducking saves the voice-call volume and sets it to zero. Regaining focus restores that
     * volume only after a duck, restores the remembered output type and asks for Bluetooth again.
     */
    private final AudioManager.OnAudioFocusChangeListener audioFocusChangeListener =
            focusChange -> {

                Log.d(TAG,"AudioManager.OnAudioFocusChangeListener.onAudioFocusChange(" + focusChange + ")");
                switch (focusChange) {
                    case AudioManager.AUDIOFOCUS_NONE:
                        Log.d(TAG,"AudioManager.OnAudioFocusChangeListener.onAudioFocusChange(" + focusChange + "): AudioManager.AUDIOFOCUS_NONE");
                        break;

                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                        Log.d(TAG,"AudioManager.OnAudioFocusChangeListener.onAudioFocusChange(" + focusChange + "): AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");

                        audioState.setLastStreamVolume(audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
                        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 0, 0);
                        break;

                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                        Log.d(TAG,"AudioManager.OnAudioFocusChangeListener.onAudioFocusChange(" + focusChange + "): AudioManager.AUDIOFOCUS_LOSS_TRANSIENT");
                        break;

                    case AudioManager.AUDIOFOCUS_LOSS:
                        Log.d(TAG,"AudioManager.OnAudioFocusChangeListener.onAudioFocusChange(" + focusChange + "): AudioManager.AUDIOFOCUS_LOSS");
                        break;

                    case AudioManager.AUDIOFOCUS_GAIN:
                        Log.d(TAG,"AudioManager.OnAudioFocusChangeListener.onAudioFocusChange(" + focusChange + "): ");
                        switch (audioState.getLastKnownFocusState()) {
                            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                                audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, audioState.getLastStreamVolume(), 0);
                                break;

                            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                                break;

                            case AudioManager.AUDIOFOCUS_LOSS:
                                break;

                            default:
                                Log.d(TAG, "focusChange = " + focusChange);
                                break;
                        }
                        setOutputType(audioState.getLastOutputType());
                        connectBluetooth();
                        forceInvokeConnectBluetooth();
                        break;

                    default:
                        Log.d(TAG,"AudioManager.OnAudioFocusChangeListener.onAudioFocusChange(" + focusChange + "): default");
                }

                // Runs after every focus change, so the next change sees this output type and
                // focus state as the previous ones.
                audioState.setLastOutputType(getOutputType());
                audioState.setLastKnownFocusState(focusChange);
            };

    /**
     * Read by the capture, render and main threads; cleared early in setRoomActive so a leave
     * takes effect at once.
     */
    private volatile boolean roomActive = false;

    @Override
    public synchronized void onPause() {
        // Saving the output type here lets onResume tell whether headphones were in use.
        audioState.setLastOutputType(getOutputType());

        if (!roomActive) {
            unregisterBtReceiver();
            unregisterHeadsetReceiver();
        }

        isPaused = true;
    }

    @Override
    public synchronized void onResume() {
        Log.d(TAG, "onResume() called");
        // Does nothing unless onPause ran first; in an inactive room it only clears the pause
        // flag.
        if (!isPaused) return;
        if (!roomActive) {
            isPaused = false;
            return;
        }

        // Headphones were in use before the pause but are gone, and no Bluetooth is connected, so
        // playback moves to the speakerphone.
        if (bluetoothState == BluetoothState.Disconnected && isRendering &&
                audioState.getLastOutputType() == OutputType.HEAD_PHONES && !hasWiredOrUsbOutput()) {
            Log.d(TAG, "onResume() - Set Speaker Phone ON True");
            audioManager.setSpeakerphoneOn(true);
        }

        registerBtReceiver();
        registerHeadsetReceiver();
        if (!hasWiredOrUsbOutput()) {
            connectBluetooth();
            forceInvokeConnectBluetooth();
        }
        refreshAudioRoute();
        isPaused = false;
    }

    @Override
    public BluetoothState getBluetoothState() {
        return bluetoothState;
    }

    private void enableBluetoothEvents() {
        // Runs only in an active room without wired output and only when SCO is usable outside
        // calls.
        if (roomActive && !hasWiredOrUsbOutput() && audioManager.isBluetoothScoAvailableOffCall()) {
            registerBtReceiver();
            connectBluetooth();
        }
    }

    /**
     * Closes the headset proxy, drops the Bluetooth receivers, then replays a disconnected event
     * so SCO is stopped and turned off.
     */
    private void disableBluetoothEvents() {
        if (null != bluetoothProfile && null != bluetoothAdapter) {
            bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, bluetoothProfile);
        }
        unregisterBtReceiver();

        Intent fake_disconnect = new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        fake_disconnect.putExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_DISCONNECTED);
        bluetoothBroadcastReceiver.onReceive(context, fake_disconnect);
    }

    private void startBluetoothSco() {
        try {
            // A NullPointerException from the platform call is logged and ignored.
            audioManager.startBluetoothSco();
        } catch (NullPointerException e) {
            Log.d(TAG, e.getMessage());
        }
    }

    private void stopBluetoothSco() {
        try {
            audioManager.stopBluetoothSco();
        } catch (NullPointerException e) {
            Log.d(TAG, e.getMessage());
        }
    }

    /**
     * Connect Bluetooth headset/earphone device
     */
    private void connectBluetooth() {
        // Skipped when the room is inactive or wired output is present. SCO is only requested
        // here; bluetoothState becomes Connected later through the SCO broadcast.
        if (!roomActive || hasWiredOrUsbOutput()) return;
        Log.d(TAG, "connectBluetooth() called");

        audioManager.setBluetoothScoOn(true);
        startBluetoothSco();
    }

    /**
     * Force to invoke connect Bluetooth headset/earphone device
     */
    private void forceInvokeConnectBluetooth() {
        if (!roomActive) return;
        Log.d(TAG, "forceConnectBluetooth() called");
        synchronized (bluetoothLock) {
            bluetoothState = BluetoothState.Disconnected;
            // The proxy arrives asynchronously in
            // bluetoothProfileServiceListener.onServiceConnected.
            if (bluetoothAdapter != null)
                bluetoothAdapter.getProfileProxy(context, bluetoothProfileServiceListener, BluetoothProfile.HEADSET);
        }
    }

    /**
     * Bluetooth proxy object for the Headset API.
     */
    private final BluetoothProfile.ServiceListener bluetoothProfileServiceListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            Log.d(TAG, "BluetoothProfile.ServiceListener.onServiceConnected()");

            if (BluetoothProfile.HEADSET == profile) {
                // The room may have been left while the proxy request was pending; in that case
                // the proxy is closed and ignored.
                if (!roomActive) {
                    if (bluetoothAdapter != null) bluetoothAdapter.closeProfileProxy(profile, proxy);
                    return;
                }
                // A proxy from an earlier request is handed back before it is replaced.
                if (bluetoothProfile != null && bluetoothProfile != proxy && bluetoothAdapter != null)
                    bluetoothAdapter.closeProfileProxy(profile, bluetoothProfile);
                bluetoothProfile = proxy;
                List<BluetoothDevice> connectedDevices = proxy.getConnectedDevices();
                Log.d(TAG, "Service Proxy Connected");

                // Only the first connected device is checked. A connected headset triggers a
                // synthesized connected broadcast, which starts SCO after the delay.
                if (!connectedDevices.isEmpty()) {
                    int connectionState = proxy.getConnectionState(connectedDevices.get(0));

                    if (BluetoothProfile.STATE_CONNECTED == connectionState) {
                        Intent fake_connected = new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
                        fake_connected.putExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_CONNECTED);
                        bluetoothBroadcastReceiver.onReceive(context, fake_connected);
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            Log.d(TAG, "BluetoothProfile.ServiceListener.onServiceDisconnected()");
        }
    };

    /**
     * Counted mode switching: the first acquire saves the current mode and sets MODE_NORMAL, and
     * the release that brings the count back to zero restores the saved mode.
     */
    private static class AudioManagerMode {

        private int oldMode = AudioManager.MODE_NORMAL;
        private int acquireCount = 0;

        AudioManagerMode() {

        }

        void acquireMode (AudioManager audioManager) {
            if (acquireCount++ == 0) {
                oldMode = audioManager.getMode();
                audioManager.setMode(AudioManager.MODE_NORMAL);
            }
        }

        void releaseMode (AudioManager audioManager) {
            if (--acquireCount == 0) {
                audioManager.setMode(oldMode);
            }
        }

    }

    /**
     * Immutable id and label pair returned by getAvailableMicrophones; the id is what
     * selectMicrophone accepts.
     */
    public static final class Microphone {
        public final int id;
        public final String label;

        Microphone(int id, String label) {
            this.id = id;
            this.label = label;
        }
    }
}
