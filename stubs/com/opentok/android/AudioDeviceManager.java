// Stand-in for the video SDK: holds the audio device that sessions drive.
package com.opentok.android;

public final class AudioDeviceManager {
    private static volatile BaseAudioDevice device;

    private AudioDeviceManager() {}

    public static void setAudioDevice(BaseAudioDevice audioDevice) { device = audioDevice; }

    public static BaseAudioDevice getAudioDevice() { return device; }
}
