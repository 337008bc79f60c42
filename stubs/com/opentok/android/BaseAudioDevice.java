// Stand-in for the video SDK: the audio device a session drives, with its in-memory audio bus.
package com.opentok.android;

import java.nio.ByteBuffer;

public abstract class BaseAudioDevice {

    public static class AudioSettings {
        private int sampleRate;
        private int numChannels;

        public AudioSettings(int sampleRate, int numChannels) {
            this.sampleRate = sampleRate;
            this.numChannels = numChannels;
        }

        public int getSampleRate() { return sampleRate; }
        public void setSampleRate(int sampleRate) { this.sampleRate = sampleRate; }
        public int getNumChannels() { return numChannels; }
        public void setNumChannels(int numChannels) { this.numChannels = numChannels; }
    }

    public enum OutputMode { SpeakerPhone, Handset }

    public enum BluetoothState { Connected, Disconnected }

    /** Takes captured blocks (counted, not sent anywhere) and gives silence to render. */
    public static class AudioBus {
        private long capturedSamples;

        AudioBus() {}

        public synchronized void writeCaptureData(ByteBuffer data, int numberOfSamples) {
            capturedSamples += numberOfSamples;
        }

        public synchronized long getCapturedSamples() { return capturedSamples; }

        /** Puts numberOfSamples 16-bit zeros at data's position. */
        public int readRenderData(ByteBuffer data, int numberOfSamples) {
            // Gives silence even while streams are subscribed, whereas the SDK's bus fills data
            // with the audio it receives from those streams.
            for (int i = 0; i < numberOfSamples; i++) data.putShort((short) 0);
            return numberOfSamples;
        }
    }

    private final AudioBus audioBus = new AudioBus();
    private volatile OutputMode outputMode = OutputMode.SpeakerPhone;

    public abstract boolean initCapturer();
    public abstract boolean destroyCapturer();
    public abstract boolean startCapturer();
    public abstract boolean stopCapturer();
    public abstract int getEstimatedCaptureDelay();
    public abstract boolean initRenderer();
    public abstract boolean destroyRenderer();
    public abstract boolean startRenderer();
    public abstract boolean stopRenderer();
    public abstract int getEstimatedRenderDelay();
    public abstract AudioSettings getCaptureSettings();
    public abstract AudioSettings getRenderSettings();

    public void onPause() {}

    public void onResume() {}

    public BluetoothState getBluetoothState() { return BluetoothState.Disconnected; }

    public boolean setOutputMode(OutputMode outputMode) {
        this.outputMode = outputMode;
        return true;
    }

    public OutputMode getOutputMode() { return outputMode; }

    public AudioBus getAudioBus() { return audioBus; }
}
