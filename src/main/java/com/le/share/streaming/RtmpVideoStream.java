package com.le.share.streaming;

import android.hardware.Camera;

import com.le.share.streaming.rtmp.RtmpPublisher;

/**
 * The camera controller's H.264 handed to the RTMP publisher, one NAL unit at a time.
 */
public class RtmpVideoStream extends CameraStreamer {
    private final RtmpPublisher publisher;

    public RtmpVideoStream(Camera camera, RtmpPublisher publisher) {
        super(camera);
        this.publisher = publisher;
    }

    @Override
    protected void send(byte[] data, int length) {
        publisher.writeVideo(data, length);
    }
}
