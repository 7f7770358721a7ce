/*
 * Extracts the H.264 sequence and picture parameter sets from a file's avcC box and exposes them
 * as Base64 strings and a profile-level hex string. The constructor seeks from the given offset to
 * the avcC tag and reads both sets at once. The getters only format what was read.
 */
package com.le.share.streaming;

import android.util.Base64;

import java.io.IOException;
import java.io.RandomAccessFile;

final class AvcConfigReader {
    private RandomAccessFile file;
    private byte[] tagBuffer = new byte[4];
    private long offset = 0;
    private byte[] sps;
    private int spsLength;
    private byte[] pps;
    private int ppsLength;

    public AvcConfigReader(RandomAccessFile file, long offset) {
        this.file = file;
        this.offset = offset;
        seekToAvcC();
        readParameterSets();
    }

    /**
     * Follows the avcC layout after its tag. Six one-byte header fields and the high byte of the
     * two-byte SPS length are skipped, and only the low byte is read, so lengths run from 0 to
     * 255. After the SPS, the one-byte set count and the high byte of the PPS length are skipped
     * in the same way.
     */
    private boolean readParameterSets() {
        boolean success = false;
        try {
            file.skipBytes(7);
            spsLength = (file.readByte() & 0xFF);
            sps = new byte[spsLength];
            file.read(sps, 0, spsLength);
            file.skipBytes(2);
            ppsLength = (file.readByte() & 0xFF);
            pps = new byte[ppsLength];
            file.read(pps, 0, ppsLength);
            success = true;
        } catch (IOException e) {
            success = false;
        }
        return success;
    }

    /**
     * Starts 8 bytes past offset and leaves the file pointer right after "avcC", where
     * readParameterSets begins; end of file returns false.
     */
    private boolean seekToAvcC() {
        boolean success = true;
        try {
            file.seek(offset + 8L);
            // scan for the "avcC" box
            while (true) {
                int value = file.read();
                if (value == -1) {
                    return false;
                }
                if (value == 'a') {
                    long next = file.getFilePointer();
                    file.read(tagBuffer, 0, 3);
                    if ((tagBuffer[0] == 'v') && (tagBuffer[1] == 'c') && (tagBuffer[2] == 'C')) {
                        break;
                    }
                    // The real tag's "a" may be among these bytes; rescan from after this one.
                    file.seek(next);
                }
            }
        } catch (IOException e) {
            success = false;
        }
        return success;

    }

    /**
     * Hex of SPS bytes 1 to 3, each padded to two digits; for example, 0x42, 0x80 and 0x1E give
     * "42801e". The SPS must be at least 4 bytes long.
     */
    public final String getProfileLevel() {
        byte[] spsBytes = this.sps;
        StringBuilder builder = new StringBuilder();
        for (int i = 1; i < 4; i++) {
            String str = Integer.toHexString(spsBytes[i] & 0xFF);
            if (str.length() < 2)
                str = "0" + str;
            builder.append(str);
        }
        return builder.toString();
    }

    public final String getPpsBase64() {
        // NO_WRAP keeps the Base64 output on one line without newlines.
        return Base64.encodeToString(this.pps, 0, this.ppsLength, Base64.NO_WRAP);
    }

    public final String getSpsBase64() {
        return Base64.encodeToString(this.sps, 0, this.spsLength, Base64.NO_WRAP);
    }

}
