package com.le.share.streaming;

/**
 * Audio sent as datagrams to the loopback address on the stream's port.
 */
public class DefaultAudioStream extends AudioStream {
}
