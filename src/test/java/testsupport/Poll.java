package testsupport;

import android.hardware.Camera;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import com.camera.holder.CameraHolder;
import com.camera.holder.CameraPreviewSetup;
import com.camera.holder.DeviceCameraConfig;

import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Waits for work done on other threads, running what they post to the main looper meanwhile.
 */
public final class Poll {
    private Poll() {
    }

    public static boolean until(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // Fake time keeps up with real time, so delayed messages come due.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }

    /**
     * A back camera (id 0) mounted at 90 degrees and a front camera (id 1) at 270, with no camera
     * kept open or configured by an earlier test.
     */
    public static void freshCameras() {
        ReflectionHelpers.setStaticField(CameraHolder.class, "instance", null);
        ReflectionHelpers.setStaticField(DeviceCameraConfig.class, "instance", null);
        ReflectionHelpers.setStaticField(CameraPreviewSetup.class, "instance", null);
        addCameras();
    }

    /** Robolectric writes a camera's display orientation into its info, so tests set them again. */
    public static void addCameras() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
    }
}
