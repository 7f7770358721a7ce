/*
 * Collects session settings in a process-wide builder and assembles a StreamSession from them.
 * Setters change the shared instance and return it for chaining. build creates fresh stream
 * objects each time from the current camera, publisher, qualities and context. clone gives a
 * separate builder with the same type codes and qualities.
 */
package com.le.share.streaming;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.preference.PreferenceManager;

import com.le.share.streaming.rtmp.RtmpPublisher;

/**
 * Singleton builder. Audio type 3 yields DefaultAudioStream, and useRtmpAudio switches to 5,
 * RtmpAudioStream. Video type 2 yields DefaultVideoStream, and useRtmpVideo switches to 1,
 * RtmpVideoStream.
 */
public class StreamBuilder {
    private int bufferSize;
    private Camera camera;
    private Context context;
    private boolean enabled;
    private int audioType;
    private AudioQuality profile;
    private SessionCallback statsListener;
    private int videoType;
    private RtmpPublisher publisher;
    private String rtmpUrl;
    private int rotation;
    private VideoQuality videoQuality = VideoQuality.DEFAULT;
    /**
     * Volatile, so the double-checked locking in getInstance sees a fully built object.
     */
    private static volatile StreamBuilder instance = null;

    private StreamBuilder() {
        this.profile = AudioQuality.DEFAULT;
        this.videoType = 2;
        this.audioType = 3;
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

    public final StreamBuilder setProfile(AudioQuality audioQuality) {
        // Stores a copy, so later changes to the caller's object do not reach sessions built
        // afterwards.
        profile = audioQuality.copy();
        return this;
    }

    public final StreamBuilder setPublisher(RtmpPublisher publisher) {
        this.publisher = publisher;
        return this;
    }

    /**
     * Unknown type codes leave that stream unset, and the setup step for it below is skipped.
     */
    public final StreamSession build() {

        StreamSession pipeline = new StreamSession();

        pipeline.setCallback(statsListener);
        switch (audioType) {
            case 3:
                pipeline.setAudioStream(new DefaultAudioStream());
                break;
            case 5: {
                RtmpAudioStream inputSource = new RtmpAudioStream(publisher);
                pipeline.setAudioStream(inputSource);
                // Without a context, the RTMP streams get no shared preferences.
                if (this.context != null) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
                    inputSource.setPreferences(prefs);
                }
                break;
            }
            default:
                break;
        }
        switch (videoType) {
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
                pipeline.setVideoStream(new DefaultVideoStream(camera));
                break;
            }
            default:
                break;
        }
        if (pipeline.getVideoStream() != null) {
            CameraStreamer cameraStreamer = pipeline.getVideoStream();
            cameraStreamer.setQuality(videoQuality);
            cameraStreamer.setRotation(rotation);
            // Fixed ports: video uses 5006 and audio uses 5004.
            cameraStreamer.setPort(5006);
            CameraStreamer.noopConfigure();
        }
        if (pipeline.getAudioStream() != null) {
            AudioStream sink = pipeline.getAudioStream();
            sink.setAudioQuality(profile);
            sink.setPort(5004);
        }
        return pipeline;
    }

    public final StreamBuilder useRtmpAudio() {
        this.audioType = 5;
        return this;
    }

    @Override
    public Object clone() {
        // Starts from defaults and then copies fields, with copies of both qualities. Camera and
        // publisher are not carried over, so they stay null in the copy until set.
        StreamBuilder streamBuilder = new StreamBuilder();
        streamBuilder.rtmpUrl = this.rtmpUrl;
        streamBuilder.rotation = this.rotation;
        streamBuilder.videoQuality = this.videoQuality.copy();
        streamBuilder.videoType = this.videoType;
        streamBuilder.enabled = this.enabled;
        streamBuilder.bufferSize = this.bufferSize;
        streamBuilder.audioType = this.audioType;
        StreamBuilder copy = streamBuilder.setProfile(this.profile);
        copy.context = this.context;
        copy.statsListener = this.statsListener;
        return copy;
    }

    public final StreamBuilder useRtmpVideo() {
        videoType = 1;
        return this;
    }
}
