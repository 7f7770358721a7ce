package com.le.video.camcorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Captures 16-bit mono PCM from the microphone and hands each buffer to the sink on a
 * PacedReadThread. Without a working microphone input stays null and the thread sends silence.
 */
public final class AudioCapture {
  /** Receives each captured buffer with its duration in microseconds. */
  public interface Sink {
    void write(byte[] data, int length, long durationUs);
  }

  final int sampleRate;
  final int bufferSize;
  final Sink sink;
  AudioRecord input;
  volatile boolean running;
  long lastTimeNs;
  private PacedReadThread thread;

  public AudioCapture(int sampleRate, Sink sink) {
    this.sampleRate = sampleRate;
    this.sink = sink;
    // A tenth of a second of samples, or the device minimum if that is larger.
    this.bufferSize = Math.max(sampleRate / 10 * 2, AudioRecord.getMinBufferSize(sampleRate,
        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
  }

  public synchronized void start() {
    if (running) {
      return;
    }
    try {
      input = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO,
          AudioFormat.ENCODING_PCM_16BIT, bufferSize * 2);
      if (input.getState() != AudioRecord.STATE_INITIALIZED) {
        input.release();
        input = null;
      } else {
        input.startRecording();
      }
    } catch (RuntimeException e) {
      input = null;
    }
    running = true;
    thread = new PacedReadThread(this);
    thread.start();
  }

  public synchronized void stop() {
    if (!running) {
      return;
    }
    running = false;
    try {
      thread.join(1000);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    if (input != null) {
      input.stop();
      input.release();
      input = null;
    }
  }

  /** Microseconds that the given bytes of 16-bit mono samples last, e.g. 3200 at 16000 Hz is 100000. */
  static long computeDuration(int bytes, int sampleRate) {
    return bytes / 2 * 1000000L / sampleRate;
  }

  /**
   * Takes and releases the class lock, so the read loop sees stop() clearing running on another
   * thread.
   */
  static synchronized void syncState() {
  }
}
