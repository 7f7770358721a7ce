/*
 * Calls release on the controller's renderer, on whatever thread runs this task.
 */
package com.le.video.camcorder;

final class ReleaseTask implements Runnable {
  private CameraController controller;

  ReleaseTask(CameraController controller) {
    this.controller = controller;
  }

  @Override
  public final void run() {
    this.controller.renderer.release();
  }
}
