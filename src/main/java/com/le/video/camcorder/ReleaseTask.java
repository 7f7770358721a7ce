package com.le.video.camcorder;

/**
 * Wraps renderer.release() in a Runnable so it can be posted to another thread, such as the GL
 * thread.
 */
final class ReleaseTask implements Runnable {
  private CameraController controller;

  ReleaseTask(CameraController controller2) {
    this.controller = controller2;
  }

  @Override
  public final void run() {
    this.controller.renderer.release();
  }
}
