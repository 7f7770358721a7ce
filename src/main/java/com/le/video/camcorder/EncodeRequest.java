package com.le.video.camcorder;

import java.io.File;
import java.io.FileOutputStream;

import org.cocos2dx.lib.encoder.EglObject;

/**
 * What VideoEncoder is asked to encode into: either a file, or an open video stream (the audio
 * stream may be null). Both carry the output size, the bit rate and the GL context to share.
 */
final class EncodeRequest {
  final File file;
  final FileOutputStream videoStream;
  final FileOutputStream audioStream;
  final int width;
  final int height;
  final int bitRate;
  final EglObject eglContext;

  EncodeRequest(File file, int width, int height, int bitRate, EglObject eglContext) {
    this(file, null, null, width, height, bitRate, eglContext);
  }

  EncodeRequest(FileOutputStream videoStream, FileOutputStream audioStream, int width, int height, int bitRate,
      EglObject eglContext) {
    this(null, videoStream, audioStream, width, height, bitRate, eglContext);
  }

  private EncodeRequest(File file, FileOutputStream videoStream, FileOutputStream audioStream, int width, int height,
      int bitRate, EglObject eglContext) {
    this.file = file;
    this.videoStream = videoStream;
    this.audioStream = audioStream;
    this.width = width;
    this.height = height;
    this.bitRate = bitRate;
    this.eglContext = eglContext;
  }
}
