package com.le.share.streaming;

/**
 * Told the session's total bit rate in bit/s about twice a second while it streams, then 0.
 */
public interface SessionCallback {
    void onBitrateUpdate(long bitrate);
}
