package com.camera.holder;

/**
 * Camera.open or reconnect failed; the cause tells why.
 */
public class CameraOpenException extends Exception {
    public CameraOpenException(Throwable cause) {
        super(cause);
    }
}
