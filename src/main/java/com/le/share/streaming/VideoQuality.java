/*
 * Mutable value holding video size, frame rate and bitrate, with a copy method and a
 * field-by-field comparison that decides whether a new setting differs.
 */
package com.le.share.streaming;

public final class VideoQuality {
    /**
     * Shared instance; CameraStreamer copies it before use.
     */
    public static final VideoQuality DEFAULT = new VideoQuality(176, 144, 20, 500000);
    public int frameRate = 0;
    public int bitrate = 0;
    public int width = 0;
    public int height = 0;

    public VideoQuality() {
    }

    private VideoQuality(int width, int height, int frameRate, int bitrate) {
        this.frameRate = frameRate;
        this.bitrate = bitrate;
        this.width = width;
        this.height = height;
    }

    public final VideoQuality copy() {
        return new VideoQuality(width, height, frameRate, bitrate);
    }

    /**
     * Returns false for null; all four fields must match.
     */
    public final boolean isSameAs(VideoQuality other) {
        boolean same = false;
        if (other != null) {
            boolean sameWidth = other.width == this.width;
            boolean sameSize = sameWidth & (other.height == this.height);
            boolean sameRate = sameSize & (other.frameRate == this.frameRate);
            same = sameRate & (other.bitrate == this.bitrate);
        }
        return same;
    }

    @Override
    public final Object clone() {
        return copy();
    }

    /**
     * Bitrate is shown in whole kbps by integer division, so DEFAULT prints "176x144 px, 20 fps,
     * 500 kbps".
     */
    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder(String.valueOf(this.width));
        builder.append("x");
        builder.append(this.height);
        builder.append(" px, ");
        builder.append(this.frameRate);
        builder.append(" fps, ");
        builder.append(this.bitrate / 1000);
        builder.append(" kbps");
        return builder.toString();
    }
}
