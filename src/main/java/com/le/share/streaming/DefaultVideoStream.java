/*
 * Streams camera video as H.264 in loopback datagrams, after learning the codec's parameter sets
 * from a short throwaway recording. configure() records one second to a temporary MP4, takes the
 * camera back, decodes SPS and PPS from the file and keeps them. start() then delivers both before
 * the base class begins recording, so a receiver gets the parameter sets ahead of any frame.
 */
package com.le.share.streaming;

import android.hardware.Camera;
import android.media.MediaRecorder;
import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Camera video recorded by MediaRecorder (mode 1) and sent as datagrams to the loopback address.
 * MediaRecorder writes the SPS and PPS only into the finished file, so configure() records a short
 * probe file, reads them with AvcConfigReader, and start() sends them ahead of the frames.
 */
public class DefaultVideoStream extends CameraStreamer {
    /**
     * How long the probe records, in milliseconds; the calling thread sleeps this long while
     * configure() holds the stream lock.
     */
    private static final long PROBE_MILLIS = 1000;
    private byte[] sps;
    private byte[] pps;

    public DefaultVideoStream(Camera camera) {
        super(camera);
        this.mode = 1;
        this.videoEncoder = MediaRecorder.VideoEncoder.H264;
    }

    @Override
    public synchronized void configure() throws IOException {
        super.configure();
        File probe = File.createTempFile("probe", ".mp4");
        // reconnectCamera sits in finally, so the camera is taken back even when prepare, start or
        // the sleep throws; any such failure, InterruptedException included, comes out as
        // StreamConfigException.
        unlockCamera();
        try {
            MediaRecorder recorder = new MediaRecorder();
            recorder.setCamera(camera);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setVideoEncoder(videoEncoder);
            recorder.setVideoSize(quality.width, quality.height);
            recorder.setVideoFrameRate(quality.frameRate);
            recorder.setVideoEncodingBitRate(quality.bitrate);
            recorder.setOutputFile(probe.getPath());
            recorder.prepare();
            recorder.start();
            Thread.sleep(PROBE_MILLIS);
            recorder.stop();
            recorder.release();
        } catch (Exception e) {
            throw new StreamConfigException("probe recording failed: " + e.getMessage());
        } finally {
            reconnectCamera();
        }
        RandomAccessFile file = new RandomAccessFile(probe, "r");
        byte[] probedSps;
        byte[] probedPps;
        try {
            AvcConfigReader reader = new AvcConfigReader(file, 0);
            probedSps = Base64.decode(reader.getSpsBase64(), Base64.NO_WRAP);
            probedPps = Base64.decode(reader.getPpsBase64(), Base64.NO_WRAP);
        } finally {
            // The probe file is closed and deleted whether or not reading the parameter sets
            // succeeds.
            file.close();
            probe.delete();
        }
        // Fails here rather than letting start() deliver empty units.
        if (probedSps.length == 0 || probedPps.length == 0) {
            throw new StreamConfigException("no H.264 parameter sets in the probe recording");
        }
        // Both are set only after both checks pass, so a failed configure leaves earlier sets in
        // place; they also survive stop(), so a later start() reuses them without probing again.
        sps = probedSps;
        pps = probedPps;
    }

    @Override
    public synchronized void start() throws IOException {
        if (sps == null) {
            configure();
        }
        // deliver counts these bytes toward the bit rate and, since send() is not overridden,
        // splits each unit into loopback datagrams of at most 1400 bytes.
        deliver(sps, sps.length);
        deliver(pps, pps.length);
        super.start();
    }
}
