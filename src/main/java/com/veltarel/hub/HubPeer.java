/*
 * Serves one remote over its socket: a daemon reader thread parses length-prefixed frames, answers
 * each JSON request on channel 0 with exactly one reply, and drops frames on other channels.
 * Pairing comes first: "pair" draws a six-digit code and shows it through HubBridge, and "code"
 * accepts that code only while it is still the one on display. Until then every other request is
 * answered with an error. Replies and cast packets share one output stream, so writes are
 * serialized on it. When the socket ends, the reader clears this remote's shown code, viewer slot
 * and watcher count, and then leaves the hub's peer set.
 */
package com.veltarel.hub;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One connected remote, read on a thread of its own. Frames both ways are
 * {@code <u8 channel><u32 be length><payload>}: channel 0 carries one UTF-8 JSON object a frame,
 * channel 1 the cast packets. Each reply carries the request's "t"; a request that throws is
 * answered with "error" and the remote stays connected. Only "pair" and "code" are answered
 * before the remote is paired.
 */
final class HubPeer {
    /**
     * Draws the pairing codes, so that a remote cannot predict the next one.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private final HubService hub;
    private final Socket socket;
    /**
     * Written by the reader thread for replies and by other callers for cast packets; sendChannel
     * locks on it.
     */
    private final DataOutputStream out;
    /** Only the reader thread uses these two. */
    private String code;
    private boolean paired;

    HubPeer(HubService hub, Socket socket) throws IOException {
        this.hub = hub;
        this.socket = socket;
        out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    }

    void start() {
        // A daemon thread, so an open remote never keeps the process alive.
        Thread reader = new Thread(this::readLoop, "veltarel-hub-peer");
        reader.setDaemon(true);
        reader.start();
    }

    /** Writes one frame; safe from several threads. */
    void sendChannel(int channel, byte[] payload) throws IOException {
        // Holding the lock across all four writes keeps a reply and a cast packet from
        // interleaving mid-frame; the flush sends each frame at once rather than leaving it in the
        // buffer.
        synchronized (out) {
            out.writeByte(channel);
            out.writeInt(payload.length);
            out.write(payload);
            out.flush();
        }
    }

    void close() {
        // Closing the socket also makes the reader's blocking read throw, which runs readLoop's
        // cleanup on the reader thread.
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    private void readLoop() {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            while (true) {
                // At end of stream this throws EOFException, an IOException, which ends the loop.
                int channel = in.readUnsignedByte();
                byte[] payload = new byte[in.readInt()];
                in.readFully(payload);
                // Frames on other channels are read in full and then dropped, so the stream stays
                // aligned on frame boundaries.
                if (channel != 0) continue;
                JSONObject reply = answer(new String(payload, StandardCharsets.UTF_8));
                sendChannel(0, reply.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException | JSONException gone) {
            // The remote left, or the hub closed it.
        } finally {
            // Cleanup order: the peer leaves hub.peers last, so an empty peer set means every
            // earlier step has run; the tests wait on exactly that.
            close();
            // Clears the display only if the code shown is still this remote's, since another
            // remote's later "pair" may have replaced it.
            if (!paired && code != null && code.equals(HubBridge.pairingCode())) HubBridge.clearPairingCode();
            hub.cast.removeViewer(this);
            updateWatchers();
            hub.peers.remove(this);
        }
    }

    private JSONObject answer(String text) throws JSONException {
        // Starts empty so that when parsing fails, request.opt("t") is null, and org.json's put
        // with a null value leaves "t" out of the error reply.
        JSONObject request = new JSONObject();
        JSONObject reply;
        try {
            request = new JSONObject(text);
            reply = handle(request);
        } catch (Exception e) {
            // String.valueOf turns a null message into the text "null" rather than failing the
            // put.
            reply = new JSONObject().put("error", String.valueOf(e.getMessage()));
        }
        // Echoes the request's "t" on successes and errors alike, so the remote can match replies
        // to requests.
        return reply.put("t", request.opt("t"));
    }

    private JSONObject handle(JSONObject request) throws Exception {
        // A missing or non-string "t" throws here and becomes an "error" reply.
        String t = request.getString("t");
        JSONObject reply = new JSONObject();
        if (t.equals("pair")) {
            // Zero-padded to six digits, e.g. 42 becomes "000042". Each new "pair" replaces this
            // remote's code and the one on display.
            code = String.format(Locale.ROOT, "%06d", RANDOM.nextInt(1_000_000));
            HubBridge.showPairingCode(code, request.optString("name", socket.getInetAddress().getHostAddress()));
            return reply;
        }
        if (t.equals("code")) {
            // Fails if the display has since moved to another remote's code or was cleared. A
            // wrong guess leaves the code shown, so the remote may try again.
            boolean ok = code != null && code.equals(HubBridge.pairingCode()) && code.equals(request.optString("code"));
            if (ok) {
                paired = true;
                HubBridge.clearPairingCode();
            }
            return reply.put("ok", ok);
        }
        // Everything below needs a paired remote; the error message is what the remote sees.
        if (!paired) throw new IllegalStateException("Not paired");
        DeviceInfo device = hub.device;
        switch (t) {
            case "status":
                return device.status().put("overlay", device.canDrawOverlays());
            case "apps":
                return reply.put("apps", device.apps());
            case "launch":
                // A missing "pkg" is passed on as null.
                return reply.put("ok", device.launch(request.optString("pkg", null)));
            case "volume":
                // The current volume is returned even when setting it failed, e.g. when "value" is
                // missing and optDouble yields NaN.
                reply.put("ok", device.setVolume(request.optDouble("value")));
                return reply.put("volume", device.volume());
            case "cast.start":
                // Missing "w", "fps" or "mbps" arrive as 0 through optInt.
                hub.cast.addViewer(this, request.optInt("w"), request.optInt("fps"), request.optInt("mbps"));
                return reply.put("watchers", updateWatchers());
            case "cast.stop":
                hub.cast.removeViewer(this);
                return reply.put("watchers", updateWatchers());
            default:
                throw new IllegalArgumentException("Unknown request: " + t);
        }
    }

    /**
     * Publishes the current viewer count to HubBridge and returns it, so a reply and the display
     * show the same number.
     */
    private int updateWatchers() {
        int count = hub.cast.viewerCount();
        HubBridge.setWatchers(count);
        return count;
    }
}
