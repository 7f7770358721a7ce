/*
 * Tests CameraPreviewSetup.configure and DeviceCameraConfig.setOrientation on Robolectric's shadow
 * cameras. setUp opens camera 0 through CameraHolder and tearDown releases it. For the preview
 * size, 640x480 wins when it is offered; otherwise the camera's preferred video size is used.
 * Quirks chosen by Build.MODEL are applied unless JSON stored in the net_camera_params preferences
 * overrides them, and malformed JSON is ignored. The display orientation depends on the display
 * rotation, the camera id and the model.
 */
package com.camera.holder;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import testsupport.Poll;

@RunWith(RobolectricTestRunner.class)
public class CameraPreviewSetupTest {
    private Activity activity;
    private Camera camera;

    @Before
    public void setUp() throws Exception {
        Poll.freshCameras();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        camera = CameraHolder.getInstance().open(0);
    }

    @After
    public void tearDown() {
        CameraHolder.getInstance().release();
    }

    /**
     * commit() writes the preference before configure runs, so configure can read it in the same
     * test.
     */
    private void storeBackParams(String json) {
        activity.getSharedPreferences("net_camera_params", Context.MODE_PRIVATE).edit()
                .putString("key_back_camera_params_json", json).commit();
    }

    @Test
    public void configurePrefers640x480AndFollowsTheDisplay() {
        CameraPreviewSetup.getInstance().configure(activity, camera, 0);
        Camera.Size size = camera.getParameters().getPreviewSize();
        assertEquals(640, size.width);
        assertEquals(480, size.height);
        // With the default display and the back camera, the display orientation comes out at 90.
        assertEquals(90, shadowOf(camera).getDisplayOrientation());
    }

    @Test
    public void withoutA640x480SizeThePreferredVideoSizeIsUsed() {
        Camera.Parameters parameters = camera.getParameters();
        // The offered sizes leave out 640x480, so configure falls back to the preferred size for
        // video.
        parameters.set("preview-size-values", "320x240,1280x720");
        parameters.set("preferred-preview-size-for-video", "1280x720");
        camera.setParameters(parameters);
        CameraPreviewSetup.getInstance().configure(activity, camera, 0);
        assertEquals(1280, camera.getParameters().getPreviewSize().width);
    }

    @Test
    public void storedParamsOverrideTheModelQuirks() {
        // This model makes configure set recording-hint to "false".
        ShadowBuild.setModel("Lenovo A820");
        CameraPreviewSetup.getInstance().configure(activity, camera, 0);
        assertEquals("false", camera.getParameters().get("recording-hint"));

        // Clearing both static instance fields makes the next getInstance build new objects, so
        // the params stored below are read; the objects from the first configure would be reused
        // otherwise.
        ReflectionHelpers.setStaticField(DeviceCameraConfig.class, "instance", null);
        ReflectionHelpers.setStaticField(CameraPreviewSetup.class, "instance", null);
        // support_recording_hint "1" turns the hint on, and support_auto_focus "0" leads to
        // infinity focus in place of auto focus.
        storeBackParams("{\"support_recording_hint\":\"1\",\"support_auto_focus\":\"0\",\"standard_vidoe_size\":\"\"}");
        CameraPreviewSetup.getInstance().configure(activity, camera, 0);
        assertEquals("true", camera.getParameters().get("recording-hint"));
        assertEquals(Camera.Parameters.FOCUS_MODE_INFINITY, camera.getParameters().getFocusMode());
    }

    @Test
    public void malformedStoredParamsAreIgnored() {
        storeBackParams("{not json");
        CameraPreviewSetup.getInstance().configure(activity, camera, 0);
        // With unreadable JSON, no recording hint is set and the default 640x480 choice still
        // applies.
        assertEquals(null, camera.getParameters().get("recording-hint"));
        assertEquals(640, camera.getParameters().getPreviewSize().width);
    }

    /**
     * A null rotation passes a null activity to setOrientation. Otherwise the display is rotated
     * and the main looper idled so the new rotation is seen. Poll.addCameras makes camera id 1
     * available as well as 0.
     */
    private int orientation(Integer rotation, int cameraId) {
        if (rotation != null) {
            shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(rotation);
            ShadowLooper.idleMainLooper();
        }
        Poll.addCameras();
        DeviceCameraConfig.setOrientation(rotation == null ? null : activity, camera, cameraId);
        return shadowOf(camera).getDisplayOrientation();
    }

    @Test
    public void orientationFollowsFacingRotationAndModel() {
        // Results: front camera at 90° gives 0, back at 270° gives 180, front at 180° gives 270,
        // back with no activity gives 90; on model M7009 the front camera at 90° gives 270 while
        // the back stays at 90.
        assertEquals(0, orientation(Surface.ROTATION_90, 1));
        assertEquals(180, orientation(Surface.ROTATION_270, 0));
        assertEquals(270, orientation(Surface.ROTATION_180, 1));
        assertEquals(90, orientation(null, 0));
        ShadowBuild.setModel("M7009");
        assertEquals(270, orientation(Surface.ROTATION_90, 1));
        assertEquals(90, orientation(Surface.ROTATION_90, 0));
    }
}
