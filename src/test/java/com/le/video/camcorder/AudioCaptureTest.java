/*
 * Tests AudioCapture at 16000 Hz, which hands each buffer to a callback along with its byte count
 * and its duration in microseconds. Robolectric's AudioRecord shadow is fed from a source set in
 * each test and cleared in tearDown. A source that returns no bytes must still yield zero-filled
 * buffers of bufferSize, paced to real time rather than produced as fast as possible. A source
 * that returns 1600 bytes must see those bytes passed through with their duration.
 */
package com.le.video.camcorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class AudioCaptureTest {
    private final List<byte[]> buffers = new CopyOnWriteArrayList<>();
    private final List<Long> durations = new CopyOnWriteArrayList<>();
    /**
     * Exactly length bytes are copied, so each stored buffer has the size the capture reported,
     * and that size is checked later.
     */
    private final AudioCapture capture = new AudioCapture(16000, (data, length, durationUs) -> {
        byte[] copy = new byte[length];
        System.arraycopy(data, 0, copy, 0, length);
        buffers.add(copy);
        durations.add(durationUs);
    });

    @After
    public void tearDown() {
        capture.stop();
        // Clears the source so the next test's AudioRecord does not read from this one.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void aSilentMicrophoneGivesSilenceAtRealTimePace() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                return 0;
            }
        });
        long start = System.nanoTime();
        capture.start();
        Thread.sleep(600);
        capture.stop();
        // Elapsed time covers start to stop and bounds how many buffers real-time pacing allows.
        long elapsedUs = (System.nanoTime() - start) / 1000;

        // 16-bit mono at 16 kHz: 3200 bytes last 100 ms.
        assertEquals(100000L, AudioCapture.computeDuration(3200, 16000));
        long bufferUs = AudioCapture.computeDuration(capture.bufferSize, 16000);
        assertTrue(buffers.size() >= 2);
        // At most one buffer per buffer duration, plus one. For example, if a buffer lasted 100
        // ms, 600 ms could give at most 7.
        assertTrue("paced, not flooded: " + buffers.size(), buffers.size() <= elapsedUs / bufferUs + 1);
        for (int i = 0; i < buffers.size(); i++) {
            assertEquals(capture.bufferSize, buffers.get(i).length);
            assertEquals(bufferUs, (long) durations.get(i));
            for (byte b : buffers.get(i)) {
                assertEquals(0, b);
            }
        }
    }

    @Test
    public void microphoneSamplesPassThroughWithTheirDuration() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                audioData[offsetInBytes] = 7;
                // 1600 bytes of 16-bit mono are 800 samples, and at 16 kHz that is 50 ms, the
                // 50000 µs checked below.
                return 1600;
            }
        });
        capture.start();
        Thread.sleep(50);
        capture.stop();
        assertTrue(buffers.size() > 0);
        assertEquals(1600, buffers.get(0).length);
        assertEquals(7, buffers.get(0)[0]);
        assertEquals(50000L, (long) durations.get(0));
    }
}
