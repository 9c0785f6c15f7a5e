/*
 * Drives casting end to end: remotes connect over loopback, pair and send cast.start or cast.stop.
 * The test plays Unity by polling HubBridge's message queue and pushing NV12 frames through
 * HubBridge.pushFrame. A pass-through codec makes each cast packet's payload equal the pushed
 * frame. A second test installs CastHubTestHook, so start and stop arrive as calls instead of
 * queued messages.
 */
package com.veltarel.hub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/** Casting to remotes, with Unity played by polling HubBridge and pushing frames. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNv12Encoder.class)
public class CastHubTest {
    /**
     * Asks for a 960-pixel-wide cast at 30 fps and 4 Mbps; CastHub derives the height.
     */
    private static final String START = "{\"t\":\"cast.start\",\"w\":960,\"fps\":30,\"mbps\":4}";
    private ServiceController<HubService> hub;

    @Before
    public void startHub() {
        // Registers the pass-through encoder before the hub is built, so its cast encoder finds
        // it.
        ShadowNv12Encoder.install();
        hub = Robolectric.buildService(HubService.class).create().startCommand(0, 1);
    }

    @After
    public void stopHub() throws Exception {
        hub.destroy();
        // Until the hub has let every remote go, so that none acts on the next test.
        Remote.await(hub.get().peers::isEmpty);
    }

    @Test
    public void remotesWatchWhatUnityPushes() throws Exception {
        try (Remote first = new Remote(); Remote second = new Remote()) {
            first.pair("Phone");
            assertEquals(1, first.ask(START).getInt("watchers"));
            // The session's start message to Unity, found by skipping other queued messages.
            JSONObject start = unity("veltarel.cast.start");
            assertEquals(960, start.getInt("w"));
            // The height the test expects CastHub to derive for a 960-pixel width.
            assertEquals(592, start.getInt("h"));
            assertEquals(30, start.getInt("fps"));
            // The first packet a new viewer receives is the 12-byte session header.
            assertSession(first.nextCast());

            // One NV12 frame: a full-size luma plane plus half as much chroma, 960 * 592 * 3 / 2 =
            // 852480 bytes. The pattern makes neighbouring bytes differ.
            byte[] frame = new byte[960 * 592 * 3 / 2];
            for (int i = 0; i < frame.length; i++) frame[i] = (byte) (i * 31 + i / 960);
            HubBridge.pushFrame(ByteBuffer.wrap(frame), 1_000_000);
            byte[] packet = first.nextCast();
            // Packet layout: an 8-byte timestamp as pushed, a 4-byte payload length, then the
            // payload from byte 12.
            assertEquals(1_000_000, ByteBuffer.wrap(packet).getLong(0));
            assertEquals(frame.length, ByteBuffer.wrap(packet).getInt(8));
            assertArrayEquals(frame, Arrays.copyOfRange(packet, 12, packet.length));

            second.pair("Tablet");
            // The second viewer joins the running session and gets its own header.
            assertEquals(2, second.ask(START).getInt("watchers"));
            assertEquals(2, HubBridge.watchers());
            assertSession(second.nextCast());

            assertEquals(1, first.ask("{\"t\":\"cast.stop\"}").getInt("watchers"));
            // A remote that leaves stops watching.
            second.close();
            Remote.await(() -> HubBridge.watchers() == 0);
            assertEquals(0, HubBridge.watchers());
            // Casting stops once the last viewer is gone.
            assertFalse(HubBridge.castActive());
            // Drains Unity's stop message so it is not left queued.
            unity("veltarel.cast.stop");
        }
    }

    @Test
    public void testHookTakesUnitysPlace() throws Exception {
        List<String> calls = new CopyOnWriteArrayList<>();
        // install returns true when the hook is accepted; from then on the hub calls start and
        // stop on it.
        assertTrue(CastHubTestHook.install(new CastHubTestHook.Source() {
            @Override
            public void start(int width, int height, int fps) {
                calls.add("start " + width + "x" + height + "@" + fps);
            }

            @Override
            public void stop() {
                calls.add("stop");
            }
        }));
        try (Remote remote = new Remote()) {
            remote.pair("Phone");
            remote.ask(START);
            remote.ask("{\"t\":\"cast.stop\"}");
            assertEquals(Arrays.asList("start 960x592@30", "stop"), calls);
        }
        // Nothing about starting a cast reached Unity's queue while the hook was installed.
        for (String message; (message = HubBridge.poll()) != null; ) assertFalse(message, message.contains("cast.start"));
        hub.destroy();
        // Once the hub is destroyed, installing a hook is refused.
        assertFalse(CastHubTestHook.install(null));
    }

    /** Unity's next message of this type, from its queue. */
    private static JSONObject unity(String type) throws Exception {
        // Up to 500 polls 10 ms apart, about 5 s. Messages of other types are consumed and
        // discarded.
        for (int i = 0; i < 500; i++) {
            String message = HubBridge.poll();
            if (message == null) Thread.sleep(10);
            else if (new JSONObject(message).getString("t").equals(type)) return new JSONObject(message);
        }
        throw new AssertionError("Unity got no " + type);
    }

    /**
     * Checks a session header: 12 bytes, first byte 0x80, then width at offset 4 and height at
     * offset 8.
     */
    private static void assertSession(byte[] packet) {
        assertEquals(12, packet.length);
        assertEquals(0x80, packet[0] & 0xFF);
        ByteBuffer size = ByteBuffer.wrap(packet);
        assertEquals(960, size.getInt(4));
        assertEquals(592, size.getInt(8));
    }
}
