package com.camera.holder;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;

import java.util.Iterator;
import java.util.List;

public class CameraPreviewSetup {
    private final String tag = CameraPreviewSetup.class.getSimpleName();
    private static CameraPreviewSetup instance;
    private Camera.Parameters parameters;
    private Camera camera;
    private DeviceCameraConfig settings = DeviceCameraConfig.getInstance();

    private CameraPreviewSetup() {
    }

    public static CameraPreviewSetup getInstance() {
        if (instance == null) {
            instance = new CameraPreviewSetup();
        }
        return instance;
    }

    /**
     * Applies stored and per-model settings, display orientation and a preview size to newCamera,
     * then returns it. A null camera is returned unchanged. Without 640x480 or a preferred size,
     * the camera keeps its preview size. Any exception, including a non-Activity context, is
     * printed and swallowed, so the camera may come back only partly configured.
     */
    public final Camera configure(Context context, Camera newCamera, int cameraId) {
        camera = newCamera;
        try {
            if (camera != null) {
                parameters = camera.getParameters();
                settings.getCameraParams(context, parameters, cameraId);
                DeviceCameraConfig.setOrientation((Activity) context, camera, cameraId);
                List<Camera.Size> supportedSizes = camera.getParameters().getSupportedPreviewSizes();
                // Camera.Size equality compares width and height, so this matches any supported
                // 640x480 entry. Otherwise the device's preferred video preview size is used.
                Camera.Size previewSize = camera.new Size(640, 480);
                if (!supportedSizes.contains(previewSize)) {
                    previewSize = camera.getParameters().getPreferredPreviewSizeForVideo();
                }
                if (previewSize != null) {
                    int maxArea = previewSize.width * previewSize.height;
                    // Keeps only sizes whose area is at most the chosen one's, e.g. 640x480 keeps
                    // sizes up to 307200 pixels.
                    Iterator<Camera.Size> iterator = supportedSizes.iterator();
                    while (iterator.hasNext()) {
                        Camera.Size size = iterator.next();
                        if (size.width * size.height > maxArea) {
                            iterator.remove();
                        }
                    }
                    parameters.setPreviewSize(previewSize.width, previewSize.height);
                }
                camera.setParameters(parameters);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return camera;
    }
}
