package com.le.share.streaming;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads H.264 from a stream's pipe on its own thread and hands each NAL unit to the stream. Type 0
 * is MediaRecorder's mdat data (each unit behind a 4-byte length), type 1 is the encoder's Annex-B
 * output (units behind 00 00 01 start codes).
 */
final class Packetizer implements Runnable {
    private final StreamBase stream;
    private InputStream input;
    private int streamType;
    private Thread thread;

    Packetizer(StreamBase stream) {
        this.stream = stream;
    }

    void setInputStream(InputStream input) {
        this.input = input;
    }

    void setStreamType(int streamType) {
        this.streamType = streamType;
    }

    void start() {
        thread = new Thread(this, "Packetizer");
        thread.start();
    }

    void stop() {
        if (thread != null) {
            thread.interrupt();
            try {
                input.close();
            } catch (IOException e) {
            }
            thread = null;
        }
    }

    @Override
    public void run() {
        try {
            InputStream in = new BufferedInputStream(input);
            if (streamType == 0) {
                readLengthPrefixed(new DataInputStream(in));
            } else {
                readAnnexB(in);
            }
        } catch (IOException e) {
            // The pipe was closed: the stream stopped.
        }
    }

    private void readLengthPrefixed(DataInputStream in) throws IOException {
        while (!Thread.interrupted()) {
            int length = in.readInt();
            byte[] unit = new byte[length];
            in.readFully(unit);
            stream.deliver(unit, length);
        }
    }

    private void readAnnexB(InputStream in) throws IOException {
        byte[] unit = new byte[64 * 1024];
        int length = 0;
        int zeros = 0;
        int value;
        while (!Thread.interrupted() && (value = in.read()) != -1) {
            if (value == 1 && zeros >= 2) {
                // A start code ends the unit before it; its zeros are not part of the unit.
                int end = length - Math.min(zeros, 3);
                if (end > 0) {
                    stream.deliver(unit, end);
                }
                length = 0;
                zeros = 0;
                continue;
            }
            zeros = value == 0 ? zeros + 1 : 0;
            if (length == unit.length) {
                byte[] bigger = new byte[unit.length * 2];
                System.arraycopy(unit, 0, bigger, 0, length);
                unit = bigger;
            }
            unit[length++] = (byte) value;
        }
        if (length > 0) {
            stream.deliver(unit, length);
        }
    }
}
