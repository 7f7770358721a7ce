/*
 * Routes captured microphone audio to an RTMP publisher instead of sending it as loopback
 * datagrams.
 */
package com.le.share.streaming;

import android.content.SharedPreferences;

import com.le.share.streaming.rtmp.RtmpPublisher;

/**
 * Audio handed to the RTMP publisher, one captured buffer at a time.
 */
public class RtmpAudioStream extends AudioStream {
    private final RtmpPublisher publisher;
    private SharedPreferences preferences;

    public RtmpAudioStream(RtmpPublisher publisher) {
        this.publisher = publisher;
    }

    public void setPreferences(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    /**
     * Replaces the datagram send, so no socket is opened; deliver has already counted each PCM
     * buffer for the bit rate before it gets here.
     */
    @Override
    protected void send(byte[] data, int length) {
        publisher.writeAudio(data, length);
    }
}
