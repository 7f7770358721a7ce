/*
 * Base for streams that take video from an Android camera and feed it to a packetizer through a
 * pipe. startRecording unlocks the camera, records 3GP with MediaRecorder into the pipe, and hands
 * the read end to the packetizer once the mdat tag has passed. startFileRecording instead lets a
 * set camera controller write into the pipe. Preview goes to previewView's surface unless a
 * controller was set. stop reconnects the camera when mode is 1 and otherwise stops the
 * controller's recording.
 */
package com.le.share.streaming;

import android.content.SharedPreferences;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.HandlerThread;
import android.os.ParcelFileDescriptor;
import android.view.SurfaceHolder;

import com.le.video.camcorder.CameraController;

import java.io.EOFException;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class CameraStreamer extends StreamBase {
    protected Camera camera;
    private HandlerThread videoThread = new HandlerThread("VideoThread");
    protected boolean streaming = false;
    protected boolean previewing = false;
    /**
     * True between unlockCamera and reconnectCamera, which keeps either call from repeating its
     * camera call.
     */
    private boolean cameraUnlocked = false;

    protected int videoEncoder;
    private int rotation = 0;
    protected VideoQuality quality = VideoQuality.DEFAULT.copy();
    /**
     * A separate copy of the initial quality, so later setQuality calls do not change it.
     */
    protected VideoQuality fallbackQuality = this.quality.copy();

    private SurfaceHolder.Callback holderCallback = null;
    protected PreviewSurface previewView = null;

    private CameraController glView = null;
    /**
     * Set once a controller is supplied; from then on startPreviewLocked leaves the preview
     * surface alone.
     */
    private boolean usesGlView = false;

    protected SharedPreferences preferences = null;

    /**
     * The handler thread is started here, so every instance owns a running thread.
     */
    public CameraStreamer(Camera camera) {
        this.videoThread.start();
        new VideoHandler(this.videoThread.getLooper());
        this.camera = camera;
    }

    public static void noopConfigure() {
    }

    /**
     * Without a controller, this binds previewView's holder (an IOException is only printed),
     * restarts preview if one is running, and on a start failure resets state and rethrows. With a
     * controller, it only checks that the controller is present.
     */
    private synchronized void startPreviewLocked() {
        if (!this.usesGlView) {
            try {
                this.camera.setPreviewDisplay(this.previewView.getHolder());
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (this.previewing) {
                this.previewing = false;
                this.camera.stopPreview();
            }
            try {
                this.camera.startPreview();
                this.previewing = true;
                return;
            } catch (RuntimeException e) {
                stopPreviewSafely();
                throw e;
            }
        }
        if (this.glView == null) {
            throw new RuntimeException("CameraGlView not set yet!");
        }
    }

    @Override
    public synchronized void configure() throws IOException {
        super.configure();
    }

    public final void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public final void setPreferences(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    /**
     * Stores a copy, so later changes by the caller do not reach this stream; an equal value keeps
     * the current object.
     */
    public final void setQuality(VideoQuality videoQuality) {
        if (!this.quality.isSameAs(videoQuality))
            this.quality = videoQuality.copy();
    }

    public final void setCameraController(CameraController controller) {
        this.usesGlView = true;
        this.glView = controller;
    }

    @Override
    public synchronized void stop() {
        // A null camera makes stop do nothing, including the parent's stop.
        if (this.camera != null) {
            super.stop();
            if (this.mode == 1) {
                reconnectCamera();
            } else {
                this.glView.stopRecording();
            }
        }
    }

    @Override
    public synchronized void start() throws IOException {
        super.start();
    }

    public final synchronized void startPreview() {
        if (!this.previewing)
            startPreviewLocked();
    }

    /**
     * Relocks the camera if it was unlocked for recording, then stops preview. Any exception is
     * swallowed, and previewing is cleared either way.
     */
    public final synchronized void stopPreviewSafely() {
        try {
            reconnectCamera();
            camera.stopPreview();
        } catch (Exception e) {
        }
        previewing = false;
    }

    @Override
    protected final void startRecording() throws IOException {
        createPipes();
        unlockCamera();
        try {
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setCamera(camera);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mediaRecorder.setVideoEncoder(videoEncoder);
            mediaRecorder.setVideoSize(quality.width, quality.height);
            mediaRecorder.setVideoFrameRate(quality.frameRate);
            // Encodes at 80% of the target; for example, 500000 becomes 400000.
            mediaRecorder.setVideoEncodingBitRate((int) (quality.bitrate * 0.8D));
            FileDescriptor fileDescriptor = writeDescriptor.getFileDescriptor();
            mediaRecorder.setOutputFile(fileDescriptor);
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (Exception e) {
            throw new StreamConfigException(e.getMessage());
        }
        InputStream inputStream = new ParcelFileDescriptor.AutoCloseInputStream(readDescriptor);
        try {
            byte[] header = new byte[4];
            // skip ahead to the "mdat" box
            do {
                if (Thread.interrupted()) {
                    break;
                }
                int value;
                while ((value = inputStream.read()) != 'm') {
                    // The recording ended before its "mdat" box.
                    if (value == -1) {
                        throw new EOFException("no mdat box in the recording");
                    }
                }
                inputStream.read(header, 0, 3);
            }

            while ((header[0] != 'd') || (header[1] != 'a') || (header[2] != 't'));
        } catch (IOException e) {
            // On a read error or a recording with no mdat, the stream is stopped before the error
            // is passed up.
            stop();
            throw e;
        }
        packetizer.setInputStream(inputStream);
        // Type 0 marks recorder output; startFileRecording uses 1.
        packetizer.setStreamType(0);
        packetizer.start();
        running = true;
    }

    @Override
    protected final void startFileRecording() throws IOException {
        createPipes();
        FileDescriptor fileDescriptor = writeDescriptor.getFileDescriptor();
        FileOutputStream outputStream = new FileOutputStream(fileDescriptor);
        glView.setOutputStream(outputStream);
        ParcelFileDescriptor.AutoCloseInputStream inputStream = new ParcelFileDescriptor.AutoCloseInputStream(readDescriptor);
        packetizer.setInputStream(inputStream);
        packetizer.setStreamType(1);
        packetizer.start();
        running = true;
    }

    /**
     * cameraUnlocked means camera.unlock() was called. The flag is cleared even if reconnect fails.
     */
    protected final void reconnectCamera() {
        if (cameraUnlocked) {
            try {
                camera.reconnect();
            } catch (Exception e) {
            }
            cameraUnlocked = false;
        }
    }

    /**
     * The flag is set even if unlock throws, so a later reconnectCamera still tries to reconnect.
     */
    protected final void unlockCamera() {
        if (!cameraUnlocked) {
            try {
                camera.unlock();
            } catch (Exception e) {
            }
            cameraUnlocked = true;
        }
    }
}
