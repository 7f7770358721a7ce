package com.le.share.streaming;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.preference.PreferenceManager;

import com.le.share.streaming.rtmp.RtmpPublisher;

/**
 * Singleton builder. Input type 3 yields DefaultAudioStream, and useInputPreferences switches to
 * 5, RtmpAudioStream. Output type 2 yields DefaultVideoStream, and useOutputSink switches to 1,
 * RtmpVideoStream.
 */
public class StreamBuilder {
    private int bufferSize;
    private Camera camera;
    private Context context;
    private boolean enabled;
    private int inputType;
    private AudioQuality profile;
    private SessionCallback statsListener;
    private int outputType;
    private RtmpPublisher publisher;
    private String rtmpUrl;
    private int rotation;
    private VideoQuality videoQuality = VideoQuality.DEFAULT;
    /**
     * Volatile so the double-checked locking in getInstance never exposes a partly constructed
     * builder.
     */
    private static volatile StreamBuilder instance = null;

    private StreamBuilder() {
        this.profile = AudioQuality.DEFAULT;
        this.outputType = 2;
        this.inputType = 3;
        this.bufferSize = 64;
        this.rotation = 0;
        this.enabled = false;
        this.rtmpUrl = null;
        this.statsListener = null;
    }

    public static final StreamBuilder getInstance() {

        if (instance == null)
            synchronized (StreamBuilder.class) {
                if (instance == null) {
                    instance = new StreamBuilder();
                }
            }
        return instance;

    }

    public final StreamBuilder setContext(Context context) {
        this.context = context;
        return this;
    }

    public final StreamBuilder setCamera(Camera camera) {
        this.camera = camera;
        return this;
    }

    /**
     * Stores a copy, so later changes to the caller's object do not reach built sessions.
     */
    public final StreamBuilder setProfile(AudioQuality audioQuality) {
        profile = audioQuality.copy();
        return this;
    }

    public final StreamBuilder setPublisher(RtmpPublisher publisher) {
        this.publisher = publisher;
        return this;
    }

    /**
     * Each call makes a new session with new streams, and the builder keeps its settings. Unknown
     * type values leave that stream unset. Without a context, the RTMP streams get no preferences.
     * Camera and publisher are passed as currently set, possibly null.
     */
    public final StreamSession build() {

        StreamSession pipeline = new StreamSession();

        String url = this.rtmpUrl;
        int size = this.bufferSize;
        SessionCallback listener = this.statsListener;
        pipeline.setCallback(listener);
        Context ctx = this.context;
        switch (inputType) {
            case 3:
                pipeline.setAudioStream(new DefaultAudioStream());
                break;
            case 5: {
                RtmpAudioStream inputSource = new RtmpAudioStream(publisher);
                pipeline.setAudioStream(inputSource);
                if (this.context != null) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
                    inputSource.setPreferences(prefs);
                }
                break;
            }
            default:
                break;
        }
        switch (outputType) {
            case 1: {
                RtmpVideoStream outputSink = new RtmpVideoStream(camera, publisher);
                if (this.context != null) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
                    outputSink.setPreferences(prefs);
                }
                pipeline.setVideoStream(outputSink);
                break;
            }
            case 2: {
                DefaultVideoStream outputSink2 = new DefaultVideoStream(camera);
                pipeline.setVideoStream(outputSink2);
                break;
            }
            default:
                break;
        }
        if (pipeline.getVideoStream() != null) {
            CameraStreamer cameraStreamer = pipeline.getVideoStream();
            cameraStreamer.setQuality(videoQuality);
            cameraStreamer.setRotation(rotation);
            // Fixed ports: video 5006, audio 5004.
            cameraStreamer.setPort(5006);
            Context appContext = this.context;
            CameraStreamer.noopConfigure();
        }
        if (pipeline.getAudioStream() != null) {
            AudioStream sink = pipeline.getAudioStream();
            sink.setAudioQuality(profile);
            sink.setPort(5004);
        }
        return pipeline;
    }

    public final StreamBuilder useInputPreferences() {
        this.inputType = 5;
        return this;
    }

    /**
     * Copies video quality and audio profile by value. Camera and publisher are not carried over,
     * so they must be set again on the clone.
     */
    @Override
    public Object clone() {
        StreamBuilder streamBuilder = new StreamBuilder();
        streamBuilder.rtmpUrl = this.rtmpUrl;
        streamBuilder.rotation = this.rotation;
        streamBuilder.videoQuality = this.videoQuality.copy();
        streamBuilder.outputType = this.outputType;
        streamBuilder.enabled = this.enabled;
        streamBuilder.bufferSize = this.bufferSize;
        streamBuilder.inputType = this.inputType;
        StreamBuilder copy = streamBuilder.setProfile(this.profile);
        copy.context = this.context;
        copy.statsListener = this.statsListener;
        return copy;
    }

    public final StreamBuilder useOutputSink() {
        outputType = 1;
        return this;
    }
}
