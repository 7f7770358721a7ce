/*
 * Tests the streaming pieces built by StreamBuilder. The builder picks default or RTMP audio and
 * video streams. An RTMP session passes audio and Annex-B video units to RtmpPublisher and reports
 * bitrates through its callback, with 0 reported last after stop. Default audio is sent as UDP
 * datagrams to a loopback port. AvcConfigReader reads the profile-level and the base64 parameter
 * sets from an avcC box. A CameraStreamer in recording mode fails to start when the recording ends
 * before its media data. Default video without parameter sets fails with StreamConfigException and
 * locks the camera again.
 */
package com.le.share.streaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;

import com.le.share.streaming.rtmp.RtmpPublisher;
import com.le.video.camcorder.CameraController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import testsupport.Poll;

@RunWith(RobolectricTestRunner.class)
public class StreamSessionTest {
    /**
     * Parameter sets written into the avcC box of the test file and expected back as base64.
     */
    private static final byte[] SPS = {0x67, 0x42, (byte) 0x80, 0x1e, 0x55};
    private static final byte[] PPS = {0x68, (byte) 0xce, 0x3c};
    private Activity activity;
    private StreamBuilder builder;

    @Before
    public void setUp() {
        Poll.freshCameras();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The builder is made through ReflectionHelpers rather than new, then given the activity
        // as its context.
        builder = ReflectionHelpers.callConstructor(StreamBuilder.class).setContext(activity);
    }

    @Test
    public void builderChoosesDefaultOrRtmpStreams() {
        StreamSession session = builder.build();
        assertEquals(DefaultAudioStream.class, session.getAudioStream().getClass());
        assertEquals(DefaultVideoStream.class, session.getVideoStream().getClass());
        session = builder.useRtmpAudio().useRtmpVideo().build();
        assertEquals(RtmpAudioStream.class, session.getAudioStream().getClass());
        assertEquals(RtmpVideoStream.class, session.getVideoStream().getClass());
    }

    @Test
    public void rtmpSessionHandsAudioAndVideoUnitsToThePublisherAndReportsBitrate() throws Exception {
        RtmpPublisher publisher = new RtmpPublisher("rtmp://localhost/live/A1");
        StreamSession session = builder.setCamera(Camera.open(0)).setPublisher(publisher)
                .useRtmpAudio().useRtmpVideo().build();
        List<Long> bitrates = new CopyOnWriteArrayList<>();
        // Every reported bitrate is appended; the copy-on-write list lets polling read it while
        // callbacks keep adding.
        session.setCallback(bitrates::add);
        // The controller's encoder output: SPS, PPS and a frame behind Annex-B start codes.
        session.getVideoStream().setCameraController(new CameraController(activity) {
            @Override
            public void setOutputStream(FileOutputStream outputStream) {
                try {
                    // Three units, each behind a start code of four, four and three bytes,
                    // carrying payloads of 2, 2 and 4 bytes.
                    outputStream.write(new byte[] {0, 0, 0, 1, 0x67, 0x42, 0, 0, 0, 1, 0x68, (byte) 0xce, 0, 0, 1,
                            0x65, 1, 2, 3});
                } catch (IOException e) {
                    throw new AssertionError(e);
                }
            }
        });

        session.start();
        assertTrue(Poll.until(() -> publisher.getVideoFrames() == 3 && publisher.getAudioBytes() > 0, 3000));
        // Only payload bytes are counted, with start codes stripped: 2 + 2 + 4 = 8.
        assertEquals(2 + 2 + 4, publisher.getVideoBytes());
        assertTrue(Poll.until(() -> bitrates.stream().anyMatch(b -> b > 0), 2000));

        session.stop();
        // After stop, the last value reported is 0.
        assertTrue(Poll.until(() -> bitrates.get(bitrates.size() - 1) == 0, 2000));
    }

    @Test
    public void defaultAudioGoesToTheLoopbackPort() throws Exception {
        // Port 0 binds a free loopback port; the 3 s timeout makes receive fail rather than wait
        // forever.
        try (DatagramSocket receiver = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            receiver.setSoTimeout(3000);
            StreamSession session = builder.build();
            AudioStream audio = session.getAudioStream();
            audio.setPort(receiver.getLocalPort());
            audio.start();
            DatagramPacket packet = new DatagramPacket(new byte[2000], 2000);
            receiver.receive(packet);
            audio.stop();
            // Each default audio datagram carries 1400 bytes.
            assertEquals(1400, packet.getLength());
        }
    }

    @Test
    public void parameterSetsAreReadFromTheAvcCBox() throws Exception {
        File mp4 = File.createTempFile("config", ".mp4");
        try (FileOutputStream out = new FileOutputStream(mp4)) {
            // After the avcC tag comes the configuration record: version 1, the three bytes
            // reported as profile-level "42801e", then a count and a two-byte length before the
            // SPS, and a count of 1 and a two-byte length before the PPS.
            out.write(new byte[] {0, 0, 0, 0x20, 'f', 't', 'y', 'p', 'a', 'v', 'c', 'x', 'a', 'v', 'c', 'C'});
            out.write(new byte[] {1, 0x42, (byte) 0x80, 0x1e, (byte) 0xff, (byte) 0xe1, 0, (byte) SPS.length});
            out.write(SPS);
            out.write(new byte[] {1, 0, (byte) PPS.length});
            out.write(PPS);
        }
        AvcConfigReader reader = new AvcConfigReader(new RandomAccessFile(mp4, "r"), 0);
        assertEquals("42801e", reader.getProfileLevel());
        assertEquals("Z0KAHlU=", reader.getSpsBase64());
        assertEquals("aM48", reader.getPpsBase64());
    }

    @Test
    public void recordingThatEndsBeforeItsMediaDataFailsToStart() throws Exception {
        CameraStreamer stream = new CameraStreamer(Camera.open(0)) {
        };
        // mode 1 selects the recording path that scans the recorded file for its media data box.
        stream.mode = 1;
        IOException[] thrown = new IOException[1];
        // start runs on a daemon thread joined for at most 3 s, so a scan that never ends cannot
        // hang the test.
        Thread starting = new Thread(() -> {
            try {
                stream.start();
            } catch (IOException e) {
                thrown[0] = e;
            }
        });
        starting.setDaemon(true);
        starting.start();
        starting.join(3000);
        assertTrue("the scan for the mdat box stops at the end of the recording", thrown[0] != null);
        assertTrue(!stream.isStreaming());
    }

    @Test
    public void defaultVideoWithoutParameterSetsFailsToStart() throws Exception {
        Camera camera = Camera.open(0);
        StreamSession session = builder.setCamera(camera).build();
        try {
            session.start();
            fail("started without SPS and PPS");
        } catch (StreamConfigException expected) {
        }
        assertTrue(!session.isStreaming());
        assertTrue("the camera is taken back from the probe", shadowOf(camera).isLocked());
    }
}
