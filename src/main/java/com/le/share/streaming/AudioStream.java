package com.le.share.streaming;

import com.le.video.camcorder.AudioCapture;

import java.io.IOException;

/**
 * Microphone audio of a session: 16-bit mono PCM from AudioCapture at the quality's sampling
 * rate, each buffer sent on as one unit.
 */
public abstract class AudioStream extends StreamBase implements AudioCapture.Sink {
    protected AudioQuality quality = AudioQuality.DEFAULT.copy();
    private AudioCapture capture;

    public void setAudioQuality(AudioQuality quality) {
        this.quality = quality.copy();
    }

    /** Audio has no MediaRecorder path; mode 1 captures the same way. */
    @Override
    protected void startRecording() throws IOException {
        startFileRecording();
    }

    @Override
    protected void startFileRecording() throws IOException {
        capture = new AudioCapture(quality.samplingRate, this);
        capture.start();
        running = true;
    }

    @Override
    public void write(byte[] data, int length, long durationUs) {
        deliver(data, length);
    }

    @Override
    public synchronized void stop() {
        if (capture != null) {
            capture.stop();
            capture = null;
        }
        super.stop();
    }
}
