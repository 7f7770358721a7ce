package com.camera.holder.core.params;

import android.hardware.Camera;

import java.util.List;

/**
 * Per-camera settings built from the device's Camera.Parameters. The recording hint and the focus
 * choice are written straight onto the wrapped parameters, which CameraPreviewSetup then sets on
 * the camera. Video sizes are "WIDTHxHEIGHT" strings.
 */
public class CameraParams {
    private final Camera.Parameters parameters;
    private String standardVideoSize;
    private String the7VideoSize;
    private boolean supportRecordingHint = true;
    private boolean supportAutoFocus = true;
    private boolean supportExpandFullscreen = true;
    private boolean previewQuirk;
    private boolean focusQuirk;
    private boolean displayQuirk;
    private boolean frontFacingQuirk;

    public CameraParams(Camera.Parameters parameters) {
        this.parameters = parameters;
    }

    public void setStandardVideoSize(String size) {
        this.standardVideoSize = size;
    }

    public void setThe7VideoSize(String size) {
        this.the7VideoSize = size;
    }

    public void setSupportRecordingHint(boolean support) {
        this.supportRecordingHint = support;
        parameters.setRecordingHint(support);
    }

    /**
     * On: continuous video focus where the camera offers it, else auto. Off: fixed focus at
     * infinity.
     */
    public void setSupportAutoFocus(boolean support) {
        this.supportAutoFocus = support;
        String mode = Camera.Parameters.FOCUS_MODE_INFINITY;
        if (support) {
            List<String> modes = parameters.getSupportedFocusModes();
            mode = modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)
                    ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO : Camera.Parameters.FOCUS_MODE_AUTO;
        }
        parameters.setFocusMode(mode);
    }

    public void setSupportExpandFullscreen(boolean support) {
        this.supportExpandFullscreen = support;
    }

    public void applyPreviewQuirk() {
        this.previewQuirk = true;
    }

    public void applyFocusQuirk() {
        this.focusQuirk = true;
    }

    public void applyDisplayQuirk() {
        this.displayQuirk = true;
    }

    public void applyFrontFacingQuirk() {
        this.frontFacingQuirk = true;
    }
}
