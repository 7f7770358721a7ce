package com.le.share.streaming;

public final class AudioQuality {
    /**
     * Shared; callers copy it rather than change it.
     */
    public static final AudioQuality DEFAULT = new AudioQuality(44100);
    public int samplingRate = 0;

    public AudioQuality(int samplingRate) {
        this.samplingRate = samplingRate;
    }

    public final AudioQuality copy() {
        return new AudioQuality(samplingRate);
    }
}
