/*
 * Reads audio from the capture's input in chunks of bufferSize bytes and writes each chunk to the
 * sink together with its duration, until capture.running turns false. When there is no input or a
 * read returns nothing, it writes a zeroed buffer instead, paced so that silence is not produced
 * faster than real time.
 */
package com.le.video.camcorder;

final class PacedReadThread extends Thread {
  private AudioCapture capture;

  PacedReadThread(AudioCapture audioCapture) {
    this.capture = audioCapture;
  }

  @Override
  public final void run() {
    byte[] samples = new byte[this.capture.bufferSize];
    byte[] silence = new byte[this.capture.bufferSize];
    int i = 0;
    while (true) {
      // The first bufferSize passes zero the silence buffer; the read loop starts once i reaches
      // bufferSize.
      if (i >= this.capture.bufferSize) {
        this.capture.lastTimeNs = System.nanoTime();
        while (this.capture.running) {
          int bytesRead = this.capture.input != null ? this.capture.input.read(samples, 0, this.capture.bufferSize) : 0;
          long durationUs = 0;
          if (bytesRead <= 0) {
            // No input: feed a buffer of silence, paced to real time
            System.arraycopy(silence, 0, samples, 0, this.capture.bufferSize);
            durationUs = AudioCapture.computeDuration(this.capture.bufferSize, this.capture.sampleRate);
            // If computeDuration returns 20000 µs and 5000 µs have passed since lastTimeNs, the
            // thread sleeps 15 ms. The wait is capped at one second.
            long sleepTime = durationUs - (System.nanoTime() - this.capture.lastTimeNs) / 1000;
            if (sleepTime > 1000000) {
              sleepTime = 1000000;
            }
            if (sleepTime > 0) {
              try {
                Thread.sleep(sleepTime / 1000);
              } catch (Exception e) {
              }
            }
            // Silence is reported as a full buffer so the sink receives a whole chunk.
            bytesRead = this.capture.bufferSize;
            this.capture.lastTimeNs = System.nanoTime();
          } else {
            durationUs = AudioCapture.computeDuration(bytesRead, this.capture.sampleRate);
          }
          AudioCapture.syncState();
          this.capture.sink.write(samples, bytesRead, durationUs);
        }
        return;
      }
      silence[i] = (byte) 0;
      i++;
    }
  }
}
