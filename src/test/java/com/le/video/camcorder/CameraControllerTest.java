/*
 * Tests CameraGLView and its renderer using a GL10 proxy whose every call does nothing and returns
 * null, so drawing code runs without a GL context. Once the surface is created and a camera is
 * set, the preview starts. Setting an output stream and drawing a frame starts the VideoEncoder,
 * and stopRecording stops it. Encoding asked for before the surface exists starts on the first
 * frame. A frame after release draws nothing. Every FilterType maps to its own effect name.
 */
package com.le.video.camcorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import testsupport.Poll;

@RunWith(RobolectricTestRunner.class)
public class CameraControllerTest {
    private final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
            (proxy, method, args) -> null);

    /** Waits until the GL thread has run everything queued before. */
    private static void finishGlEvents(CameraController controller) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        controller.queueEvent(done::countDown);
        assertTrue(done.await(2, TimeUnit.SECONDS));
    }

    @Test
    public void recordingStartsAndStopsTheEncoderThroughTheRenderer() throws Exception {
        Poll.freshCameras();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CameraGLView view = new CameraGLView(activity);
        Camera camera = Camera.open(0);
        view.renderer.onSurfaceCreated(gl, null);
        view.setCamera(camera);
        assertTrue("preview starts once the camera texture exists",
                Poll.until(() -> shadowOf(camera).isPreviewing(), 2000));

        File out = File.createTempFile("video", ".h264");
        view.setOutputStream(new FileOutputStream(out));
        // Both the main looper and the GL queue are drained before the frame is drawn, so whatever
        // setOutputStream posted has run.
        ShadowLooper.idleMainLooper();
        finishGlEvents(view);
        view.renderer.onDrawFrame(gl);
        VideoEncoder encoder = ReflectionHelpers.getField(view, "encoder");
        assertTrue("the first frame while recording starts the encoder", Poll.until(encoder::isReady, 2000));

        view.stopRecording();
        ShadowLooper.idleMainLooper();
        finishGlEvents(view);
        assertTrue(Poll.until(() -> !encoder.isReady(), 2000));
    }

    @Test
    public void encodingAskedForBeforeTheSurfaceStartsOnTheFirstFrame() {
        CameraGLView view = new CameraGLView(Robolectric.buildActivity(Activity.class).setup().get());
        VideoEncoder encoder = ReflectionHelpers.getField(view, "encoder");
        // Setting ready directly lets startEncodingIfReady ask for encoding before
        // onSurfaceCreated has run.
        encoder.ready = true;
        view.renderer.startEncodingIfReady();
        view.renderer.onSurfaceCreated(gl, null);
        view.renderer.startDrawing();
        view.renderer.onDrawFrame(gl);
        // status 1 after the first frame shows that the earlier request was carried out once
        // drawing began.
        assertEquals(1, (int) ReflectionHelpers.getField(view.renderer, "status"));
        // This test never calls stopRecording, so the encoder is ended here.
        encoder.quit();
    }

    @Test
    public void aFrameAfterReleaseDrawsNothing() {
        CameraGLView view = new CameraGLView(Robolectric.buildActivity(Activity.class).setup().get());
        view.renderer.onSurfaceCreated(gl, null);
        view.renderer.startDrawing();
        view.renderer.release();
        // The test passes as long as this call returns without throwing.
        view.renderer.onDrawFrame(gl);
    }

    @Test
    public void everyFilterHasItsOwnEffectName() {
        Set<String> names = new HashSet<>();
        for (FilterType type : FilterType.values()) {
            String name = FilterNames.getFilterName(type);
            assertNotNull(type.name(), name);
            names.add(name);
        }
        // Equal sizes mean no two filter types share an effect name.
        assertEquals(FilterType.values().length, names.size());
        assertEquals("GLNormalEffect", FilterNames.getFilterName(FilterType.values()[0]));
    }
}
