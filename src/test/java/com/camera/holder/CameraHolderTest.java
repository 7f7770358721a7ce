/*
 * Tests the CameraHolder singleton, whose cameras Poll.freshCameras resets before each test. Only
 * one user may hold a camera at a time. release() keeps the camera open for a short while, so a
 * quick reopen of the same id gets the same Camera back, and the camera is only released later.
 * Opening another id releases the kept camera at once. Calling release() with no user throws.
 */
package com.camera.holder;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.Poll;

@RunWith(RobolectricTestRunner.class)
public class CameraHolderTest {
    private CameraHolder holder;

    @Before
    public void setUp() {
        Poll.freshCameras();
        holder = CameraHolder.getInstance();
    }

    @Test
    public void oneUserAtATimeAndTheCameraIsReleasedLate() throws Exception {
        Camera camera = holder.open(0);
        try {
            // While the first user still holds the camera, a second open throws
            // IllegalStateException.
            holder.open(0);
            fail("a second user got the camera");
        } catch (IllegalStateException expected) {
        }
        holder.release();
        // release() only ends the use: the camera stays open with its preview stopped.
        assertFalse("released at once", shadowOf(camera).isReleased());
        assertFalse(shadowOf(camera).isPreviewing());

        // Reopened within the keep time, the same camera is reconnected.
        assertSame(camera, holder.open(0));
        holder.release();
        // With no reopen, the delayed release happens within 3 s.
        assertTrue(Poll.until(() -> shadowOf(camera).isReleased(), 3000));
    }

    @Test
    public void anotherIdReleasesTheKeptCameraAtOnce() throws Exception {
        Camera back = holder.open(0);
        holder.release();
        Camera front = holder.open(1);
        assertTrue(shadowOf(back).isReleased());
        assertFalse(shadowOf(front).isReleased());
        holder.release();
        try {
            // The previous call already ended the only use, so this one has no user and throws.
            holder.release();
            fail("released without a user");
        } catch (IllegalStateException expected) {
        }
    }
}
