package com.veltarel.hub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Starts the hub as a device runs it, with Robolectric as the host: not a test, and named so
 * that `mvn test` passes it by. Run it with `mvn -q test -Dtest=HubRun -Dhub.seconds=60`.
 * It plays Android at boot, the device's encoder (ShadowNv12Encoder) and Unity, which reports
 * its status, shows pairing codes and feeds casts; a remote on loopback uses every request.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNv12Encoder.class)
public class HubRun {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowNv12Encoder.install();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildService(HubService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        System.out.println("Hub listening on port " + HubService.PORT);
        Thread remote = new Thread(HubRun::remote, "remote");
        remote.setDaemon(true);
        remote.start();

        long end = System.currentTimeMillis() + Long.getLong("hub.seconds", 60) * 1000;
        long nextStatus = 0;
        long nextFrame = 0;
        String shown = null;
        ByteBuffer frame = null;
        int fps = 0;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            long now = System.currentTimeMillis();
            if (now >= nextStatus) {
                HubBridge.reportStatus("{\"scene\":\"hub\",\"casting\":" + (fps > 0) + "}");
                nextStatus = now + 1000;
            }
            String code = HubBridge.pairingCode();
            if (code != null && !code.equals(shown)) System.out.println("Pairing code " + code + " for " + HubBridge.pairingFor());
            shown = code;
            for (String message; (message = HubBridge.poll()) != null; ) {
                System.out.println("Unity polled " + message);
                JSONObject polled = new JSONObject(message);
                if (polled.getString("t").equals("veltarel.cast.start")) {
                    frame = ByteBuffer.allocate(polled.getInt("w") * polled.getInt("h") * 3 / 2);
                    fps = polled.getInt("fps");
                } else if (polled.getString("t").equals("veltarel.cast.stop")) {
                    fps = 0;
                }
            }
            if (fps > 0 && now >= nextFrame) {
                // A grey that brightens frame by frame.
                Arrays.fill(frame.array(), (byte) (now / 40));
                HubBridge.pushFrame(frame, now * 1000);
                nextFrame = now + 1000 / fps;
            }
            Thread.sleep(2);
        }
    }

    /** A remote on this machine, as the README's wire describes it. */
    private static void remote() {
        try (Remote remote = new Remote()) {
            System.out.println("Remote got " + remote.ask("{\"t\":\"pair\",\"name\":\"HubRun\"}"));
            // As long as a person takes to read the code off the device.
            Thread.sleep(1500);
            System.out.println("Remote got " + remote.ask("{\"t\":\"code\",\"code\":\"" + HubBridge.pairingCode() + "\"}"));
            String[] requests = {
                    "{\"t\":\"status\"}",
                    "{\"t\":\"apps\"}",
                    "{\"t\":\"launch\",\"pkg\":\"com.example.game\"}",
                    "{\"t\":\"volume\",\"value\":0.5}",
                    "{\"t\":\"cast.start\",\"w\":960,\"fps\":30,\"mbps\":4}"};
            for (String request : requests) System.out.println("Remote got " + remote.ask(request));
            for (int i = 0; i < 30; i++) {
                byte[] packet = remote.nextCast();
                System.out.println("Remote got a cast packet of " + packet.length + " bytes, first byte " + (packet[0] & 0xFF));
            }
            System.out.println("Remote got " + remote.ask("{\"t\":\"cast.stop\"}"));
        } catch (Exception e) {
            System.out.println("Remote failed: " + e);
        }
    }
}
