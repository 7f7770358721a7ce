/*
 * Builds per-side camera settings in one process-wide object and sets the preview display
 * orientation. The first getCameraParams call for a side wraps the given camera parameters in a
 * CameraParams and applies fixes keyed on the device model string. It then overlays values saved
 * as JSON in shared preferences and caches the result, which every later call for that side
 * returns. setOrientation does not use this state and works on any opened camera.
 */
package com.camera.holder;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.text.TextUtils;
import android.view.Surface;

import com.camera.holder.core.params.CameraParams;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceCameraConfig {
    private static final String tag = DeviceCameraConfig.class.getSimpleName();
    /**
     * Flag encodings used in the stored JSON. readStoredParams acts only on the true and false
     * strings, so any other value, including the unset one, leaves the setting as the quirks left
     * it.
     */
    public static String TRUE_VALUE = "1";
    public static String FALSE_VALUE = "0";
    public static String UNSET_VALUE = "-1";
    private static DeviceCameraConfig instance;
    /**
     * Built once per side and never rebuilt, even if later calls pass different parameters or a
     * different context.
     */
    private CameraParams frontCameraParams;
    private CameraParams backCameraParams;

    private DeviceCameraConfig() {
    }

    public static DeviceCameraConfig getInstance() {
        if (instance == null) {
            instance = new DeviceCameraConfig();
        }
        return instance;
    }

    /**
     * Matches Build.MODEL against a fixed list and applies at most one model branch. Most
     * comparisons ignore case, but a few are exact or substring matches. Camera id 1 is treated as
     * front and 0 as back.
     */
    private static void applyModelQuirks(int cameraId, CameraParams params) {
        String model = Build.MODEL;
        if (model.equalsIgnoreCase("5832")) {
            params.applyPreviewQuirk();
            params.applyFocusQuirk();
        } else {
            if (model.equalsIgnoreCase("Coolpad 5890")) {
                // This branch and several below change only the front camera; with id 0 they do
                // nothing, and the general id 1 step at the end still runs.
                if (cameraId == 1) {
                    params.applyPreviewQuirk();
                }
            } else if (model.equalsIgnoreCase("8870"))
                params.applyFocusQuirk();
            else if (model.equalsIgnoreCase("Coolpad 7019"))
                params.applyPreviewQuirk();
            else if (model.equalsIgnoreCase("100C"))
                params.setStandardVideoSize("640x480");
            else if (model.equalsIgnoreCase("HUAWEI G525-U00")) {
                if (cameraId == 1) {
                    params.applyPreviewQuirk();
                }
            } else if (model.equalsIgnoreCase("HUAWEI G520-0000")) {
                if (cameraId == 1) {
                    params.applyPreviewQuirk();
                }
            } else if (model.equalsIgnoreCase("HUAWEI G510-0010")) {
                if (cameraId == 1) {
                    params.applyPreviewQuirk();
                }
            } else if (model.equalsIgnoreCase("HUAWEI C8813")) {
                if (cameraId == 0)
                    params.applyPreviewQuirk();
                else
                    params.applyPreviewQuirk();
            } else if (model.equalsIgnoreCase("Lenovo A820t"))
                params.setSupportRecordingHint(false);
            else if (model.equalsIgnoreCase("Lenovo A820"))
                params.setSupportRecordingHint(false);
            else if (model.equals("SM-G3508"))
                params.setStandardVideoSize("720x480");
            else if (model.equals("GT-I9158")) {
                params.setStandardVideoSize("1920x1080");
                params.setThe7VideoSize("1920x1080");
                params.setSupportExpandFullscreen(false);
            } else if (model.equalsIgnoreCase("GT-S7572"))
                params.setStandardVideoSize("640x480");
            else if (model.equalsIgnoreCase("SM-C101")) {
                if (cameraId == 0)
                    params.setStandardVideoSize("1920x1080");
                else
                    params.setStandardVideoSize("640x480");
            } else if (model.equalsIgnoreCase("GT-I9500")) {
                params.setSupportAutoFocus(false);
            } else if (model.equalsIgnoreCase("GT-I9508")) {
                params.setStandardVideoSize("1920x1080");
            } else if (model.equalsIgnoreCase("SM-N9002")) {
                params.setThe7VideoSize("1920x1080");
            } else if (model.contains("SM-N9008")) {
                params.setSupportRecordingHint(false);
            } else if (model.equalsIgnoreCase("X909")) {
                params.setThe7VideoSize("1920x1080");
            } else if (model.equalsIgnoreCase("X9007"))
                params.setSupportRecordingHint(false);
            else if (model.equals("N1T")) {
                params.setThe7VideoSize("1920x1080");
            } else if (model.equalsIgnoreCase("R827T")) {
                params.setStandardVideoSize("640x480");
            } else if (model.equalsIgnoreCase("ME863")) {
                if (cameraId == 1) {
                    params.applyPreviewQuirk();
                }
            } else if (model.equalsIgnoreCase("LT26ii")) {
                if (cameraId == 1) {
                    params.applyPreviewQuirk();
                }
            } else if (model.equalsIgnoreCase("LG-P769")) {
                if (cameraId == 1) {
                    params.applyDisplayQuirk();
                }
            } else if (model.equalsIgnoreCase("vivo E1")) {
                if (cameraId == 0) {
                    params.applyFrontFacingQuirk();
                }
            } else if (model.equalsIgnoreCase("N622")) {
                params.applyFrontFacingQuirk();
            } else if (model.equalsIgnoreCase("MI 3")) {
                params.setStandardVideoSize("640x480");
            } else if (model.equalsIgnoreCase("MI 2SC")) {
                params.setThe7VideoSize("1280x720");
            } else if (model.equalsIgnoreCase("MI 2")) {
                params.setThe7VideoSize("1280x720");
            } else if (model.equalsIgnoreCase("2014811")) {
                params.setSupportRecordingHint(false);
            }
        }
        // Runs for every model after any branch, so id 1 always gets this quirk, and it can run a
        // second time after a branch that applies it too.
        if (cameraId == 1)
            params.applyFrontFacingQuirk();
    }

    /**
     * Sets how the preview is rotated on screen. Three models get fixed angles, and all others
     * derive the angle from the sensor's mounting orientation and the current display rotation.
     */
    public static void setOrientation(Activity activity, Camera camera, int cameraId) {
        int rotation = 0;
        String model = Build.MODEL;

        // Exact matches that skip the sensor info: id 1 gets 270 degrees and any other id gets 90.
        if ((model.equals("M7009")) || (model.equals("TL6000")) || (model.equals("XC2"))) {
            if (cameraId == 1)
                camera.setDisplayOrientation(270);
            else
                camera.setDisplayOrientation(90);
        } else {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            // With a null activity the display rotation counts as 0; ROTATION_0 or any unlisted
            // value also leaves it at 0.
            if (activity != null)
                switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
                    case Surface.ROTATION_90:
                        rotation = 90;
                        break;
                    case Surface.ROTATION_180:
                        rotation = 180;
                        break;
                    case Surface.ROTATION_270:
                        rotation = 270;

                }
            // Front cameras are mirrored, so the sum is negated, while back cameras subtract.
            // Example: a back sensor at 90 with the display at ROTATION_90 gives (90 - 90 + 360) %
            // 360 = 0, and a front sensor at 270 with the display at 0 gives (360 - 270) % 360 =
            // 90.
            camera.setDisplayOrientation(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? (360 - (info.orientation + rotation) % 360) % 360 : (info.orientation - rotation + 360) % 360);
        }
    }

    /**
     * Overlays settings saved as a JSON object string in the private preferences file. Id 0 reads
     * the back key and any other id reads the front key; a missing or empty string changes
     * nothing.
     */
    private static void readStoredParams(Context context, int cameraId, CameraParams params) {
        String stored;
        if (cameraId == 0)
            stored = context.getSharedPreferences("net_camera_params", Context.MODE_PRIVATE).getString("key_back_camera_params_json", null);
        else {
            stored = context.getSharedPreferences("net_camera_params", Context.MODE_PRIVATE).getString("key_front_camera_params_json", null);
        }
        if (!TextUtils.isEmpty(stored)) {
            try {
                JSONObject json = new JSONObject(stored);
                // Keys are matched exactly as spelled here, so a saved object must use the same
                // spelling.
                if (json.has("standard_vidoe_size")) {
                    String string = json.getString("standard_vidoe_size");
                    // An empty size string is ignored rather than clearing the size.
                    if (!TextUtils.isEmpty(string)) {
                        params.setStandardVideoSize(string);
                    }
                }
                if (json.has("the7_vidoe_size")) {
                    String string = json.getString("the7_vidoe_size");
                    if (!TextUtils.isEmpty(string)) {
                        params.setThe7VideoSize(string);
                    }
                }
                if (json.has("support_recording_hint")) {
                    String string = json.getString("support_recording_hint");
                    // Only exactly TRUE_VALUE or FALSE_VALUE changes the flag; other strings are
                    // ignored.
                    if (string.equals(TRUE_VALUE))
                        params.setSupportRecordingHint(true);
                    else if (string.equals(FALSE_VALUE))
                        params.setSupportRecordingHint(false);
                }
                if (json.has("support_auto_focus")) {
                    String string = json.getString("support_auto_focus");
                    if (string.equals(TRUE_VALUE))
                        params.setSupportAutoFocus(true);
                    else if (string.equals(FALSE_VALUE))
                        params.setSupportAutoFocus(false);
                }
                if (json.has("support_expand_fullscreen")) {
                    String string = json.getString("support_expand_fullscreen");
                    if (string.equals(TRUE_VALUE))
                        params.setSupportExpandFullscreen(true);
                    else if (string.equals(FALSE_VALUE))
                        params.setSupportExpandFullscreen(false);
                }
            } catch (JSONException e) {
                // A malformed string or a failing key read stops the overlay at that point, and
                // settings applied from earlier keys stay in params.
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the cached settings for the side, and any id other than 0 uses the front slot. On
     * first use, model quirks go in before stored values, so saved preferences win where both set
     * the same field.
     */
    public final CameraParams getCameraParams(Context context, Camera.Parameters parameters, int cameraId) {

        CameraParams params;
        if (cameraId == 0) {

            if (this.backCameraParams == null) {
                this.backCameraParams = new CameraParams(parameters);
                applyModelQuirks(cameraId, this.backCameraParams);
                readStoredParams(context, cameraId, this.backCameraParams);
            }
            params = this.backCameraParams;
        } else {
            if (this.frontCameraParams == null) {
                this.frontCameraParams = new CameraParams(parameters);
                applyModelQuirks(cameraId, this.frontCameraParams);
                readStoredParams(context, cameraId, this.frontCameraParams);
            }
            params = this.frontCameraParams;

        }
        return params;

    }
}
