/*
 * Drives VideoRecordDevice under Robolectric through the flags a RecorderContext sends and through
 * touches on the bound CameraSurfaceView, then checks the results on the shadow cameras. setUp
 * resets the cameras (back id 0 at 90 degrees, front id 1 at 270) and shows the view in a new
 * activity. It then registers the device as an observer of the context before binding the view.
 * tearDown releases the device after each test.
 */
package com.letv.recorder.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.letv.recorder.bean.CameraParams;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import testsupport.Poll;

@RunWith(RobolectricTestRunner.class)
public class VideoRecordDeviceTest {
    private RecorderContext recorderContext;
    private VideoRecordDevice device;
    private CameraSurfaceView surfaceView;

    @Before
    public void setUp() {
        Poll.freshCameras();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        surfaceView = new CameraSurfaceView(activity);
        activity.setContentView(surfaceView);
        recorderContext = new RecorderContext();
        device = new VideoRecordDevice(activity, new CameraParams(), recorderContext);
        // Without this registration, sendFlag never reaches the device.
        recorderContext.addObserver(device);
        device.bindingGLView(surfaceView);
    }

    @After
    public void tearDown() {
        device.release();
    }

    @Test
    public void flagsSwitchTheFlashAndTheCamera() {
        // setFlashFlag answers -1 until start has opened a camera.
        assertEquals("no camera yet", -1, device.setFlashFlag(true));
        assertTrue(device.start());
        Camera back = device.getCamera();
        // Gives only the back camera off and torch as flash modes; the front camera gets none, and
        // setFlashFlag on it is expected to answer -1.
        back.getParameters().set("flash-mode-values", "off,torch");

        // As the assertions show, flag 2 turns the torch on and flag 3 turns it off; flag 7 opens
        // the front camera and flag 6 the back one.
        recorderContext.sendFlag(2);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, back.getParameters().getFlashMode());
        recorderContext.sendFlag(3);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, back.getParameters().getFlashMode());

        recorderContext.sendFlag(7);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertNotSame(back, device.getCamera());
        assertEquals(1, device.getCameraParams().cameraId);
        assertEquals("the front camera has no torch", -1, device.setFlashFlag(true));
        recorderContext.sendFlag(6);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());

        device.stop();
        assertFalse(device.isRecording());
    }

    @Test
    public void aTouchFocusesAtThatPoint() {
        assertTrue(device.start());
        // A view that was never laid out has zero size; 400 by 400 gives the touch at 0,0 a size
        // to be scaled against.
        surfaceView.layout(0, 0, 400, 400);
        long now = SystemClock.uptimeMillis();
        // obtain takes down time, event time, action, x, y and meta state.
        surfaceView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        Camera camera = device.getCamera();
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        // The top left corner, kept inside the -1000..1000 area.
        assertEquals(-1000, camera.getParameters().getFocusAreas().get(0).rect.left);
    }
}
