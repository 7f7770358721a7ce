package com.le.share.streaming;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

/**
 * An audio stream and a video stream started and stopped together. While streaming, the
 * bitrateUpdater reports the total bit rate to the callback on the UI thread every 500 ms, and 0
 * once after stop.
 */
public class StreamSession {
    private AudioStream audioStream;
    private CameraStreamer videoStream;
    private SessionCallback callback;
    final Handler handler = new Handler(Looper.getMainLooper());
    final StatsUpdater bitrateUpdater = new StatsUpdater(this);

    public void setCallback(SessionCallback callback) {
        this.callback = callback;
    }

    public void setAudioStream(AudioStream audioStream) {
        this.audioStream = audioStream;
    }

    public void setVideoStream(CameraStreamer videoStream) {
        this.videoStream = videoStream;
    }

    public AudioStream getAudioStream() {
        return audioStream;
    }

    public CameraStreamer getVideoStream() {
        return videoStream;
    }

    /** A stream that fails to start stops the whole session before the error is passed on. */
    public synchronized void start() throws IOException {
        try {
            if (videoStream != null) {
                videoStream.configure();
                videoStream.start();
            }
            if (audioStream != null) {
                audioStream.configure();
                audioStream.start();
            }
        } catch (IOException | RuntimeException e) {
            stop();
            throw e;
        }
        handler.removeCallbacks(bitrateUpdater);
        handler.post(bitrateUpdater);
    }

    public synchronized void stop() {
        if (videoStream != null) {
            videoStream.stop();
        }
        if (audioStream != null) {
            audioStream.stop();
        }
        handler.removeCallbacks(bitrateUpdater);
        handler.post(bitrateUpdater);
    }

    public boolean isStreaming() {
        return (videoStream != null && videoStream.isStreaming()) || (audioStream != null && audioStream.isStreaming());
    }

    public long getBitrate() {
        long bitrate = 0;
        if (videoStream != null) {
            bitrate += videoStream.getBitrate();
        }
        if (audioStream != null) {
            bitrate += audioStream.getBitrate();
        }
        return bitrate;
    }

    void updateBitrate(long bitrate) {
        if (callback != null) {
            callback.onBitrateUpdate(bitrate);
        }
    }
}
