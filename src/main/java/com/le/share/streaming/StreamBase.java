package com.le.share.streaming;

import android.media.MediaRecorder;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * One media stream of a session. Mode 1 records through MediaRecorder (startRecording); any other
 * mode uses the stream's own source (startFileRecording). Recorded data comes back through a pipe
 * that the packetizer reads, and every unit goes to send(), by default a datagram to the loopback
 * address on the port given by setPort.
 */
public abstract class StreamBase {
    private static final int MAX_DATAGRAM = 1400;
    protected int mode = 0;
    protected MediaRecorder mediaRecorder;
    protected final Packetizer packetizer = new Packetizer(this);
    protected ParcelFileDescriptor readDescriptor;
    protected ParcelFileDescriptor writeDescriptor;
    protected boolean running = false;
    private int port;
    private DatagramSocket socket;
    private long sentBytes = 0;
    private long lastSentBytes = 0;
    private long lastTimeNs = System.nanoTime();

    public void setPort(int port) {
        this.port = port;
    }

    public synchronized void configure() throws IOException {
        if (running) {
            throw new IllegalStateException("Can't be called while streaming.");
        }
    }

    public synchronized void start() throws IOException {
        if (running) {
            return;
        }
        if (mode == 1) {
            startRecording();
        } else {
            startFileRecording();
        }
    }

    public synchronized void stop() {
        if (!running) {
            return;
        }
        packetizer.stop();
        if (mediaRecorder != null) {
            try {
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                // Nothing was recorded yet.
            }
            mediaRecorder.release();
            mediaRecorder = null;
        }
        closePipes();
        if (socket != null) {
            socket.close();
            socket = null;
        }
        running = false;
    }

    public boolean isStreaming() {
        return running;
    }

    protected abstract void startRecording() throws IOException;

    protected abstract void startFileRecording() throws IOException;

    protected void createPipes() throws IOException {
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        readDescriptor = pipe[0];
        writeDescriptor = pipe[1];
    }

    private void closePipes() {
        try {
            if (writeDescriptor != null) {
                writeDescriptor.close();
            }
            if (readDescriptor != null) {
                readDescriptor.close();
            }
        } catch (IOException e) {
        }
        writeDescriptor = null;
        readDescriptor = null;
    }

    /** Counts the unit for the bit rate and sends it on. */
    final void deliver(byte[] data, int length) {
        synchronized (this) {
            sentBytes += length;
        }
        try {
            send(data, length);
        } catch (IOException e) {
            // A unit that cannot be sent is dropped; the next one may go through.
        }
    }

    protected void send(byte[] data, int length) throws IOException {
        if (socket == null) {
            socket = new DatagramSocket();
        }
        for (int offset = 0; offset < length; offset += MAX_DATAGRAM) {
            socket.send(new DatagramPacket(data, offset, Math.min(MAX_DATAGRAM, length - offset),
                    InetAddress.getLoopbackAddress(), port));
        }
    }

    /** Bit/s sent since the previous call. */
    public synchronized long getBitrate() {
        long now = System.nanoTime();
        long elapsed = Math.max(1, now - lastTimeNs);
        long bitrate = (sentBytes - lastSentBytes) * 8 * 1000000000L / elapsed;
        lastSentBytes = sentBytes;
        lastTimeNs = now;
        return bitrate;
    }
}
