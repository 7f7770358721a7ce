package com.camera.holder;

/**
 * State checks for CameraHolder. A failed check means a caller broke the one-user rule.
 */
final class Checks {
    private Checks() {
    }

    static void require(boolean condition) {
        if (!condition) {
            throw new IllegalStateException("camera holder check failed");
        }
    }
}
