/*
 * Stand-in for the RTMP client that publishes to LeCloud's ingest server, which is not part of this
 * project. Made with the push URL, it counts the audio and video bytes and frames handed to it and
 * sends nothing over the network.
 */
package com.le.share.streaming.rtmp;

public class RtmpPublisher {
  private final String url;
  private long audioBytes;
  private long audioFrames;
  private long videoBytes;
  private long videoFrames;

  public RtmpPublisher(String url) {
    this.url = url;
  }

  public String getUrl() {
    return url;
  }

  public synchronized void writeAudio(byte[] data, int length) {
    audioBytes += length;
    audioFrames++;
  }

  public synchronized void writeVideo(byte[] data, int length) {
    videoBytes += length;
    videoFrames++;
  }

  public synchronized long getAudioBytes() {
    return audioBytes;
  }

  public synchronized long getAudioFrames() {
    return audioFrames;
  }

  public synchronized long getVideoBytes() {
    return videoBytes;
  }

  public synchronized long getVideoFrames() {
    return videoFrames;
  }
}
