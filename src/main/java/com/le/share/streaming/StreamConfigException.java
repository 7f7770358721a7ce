package com.le.share.streaming;

import java.io.IOException;

/**
 * The recorder behind a stream could not be set up.
 */
public class StreamConfigException extends IOException {
    public StreamConfigException(String message) {
        super(message);
    }
}
