/*
 * Repeating task: while the session streams, it reports the bitrate and reposts the session's
 * updater every 500 ms; otherwise it reports zero.
 */
package com.le.share.streaming;

final class StatsUpdater implements Runnable {
    private StreamSession owner;

    StatsUpdater(StreamSession session) {
        this.owner = session;
    }

    @Override
    public final void run() {
        if (owner.isStreaming()) {
            owner.updateBitrate(owner.getBitrate());
            owner.handler.postDelayed(owner.bitrateUpdater, 500L);
        } else {
            owner.updateBitrate(0L);
        }
    }
}
