package com.veltarel.hub;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/** A remote on this machine: speaks the hub's wire to port 7750 over loopback. */
final class Remote implements Closeable {
    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;
    /** Cast packets that arrived while a reply was awaited. */
    private final ArrayDeque<byte[]> casts = new ArrayDeque<>();

    Remote() throws IOException {
        socket = new Socket(InetAddress.getLoopbackAddress(), HubService.PORT);
        socket.setSoTimeout(10_000);
        in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        out = new DataOutputStream(socket.getOutputStream());
    }

    /** Sends one request on channel 0 and returns its reply. */
    JSONObject ask(String json) throws Exception {
        byte[] payload = json.getBytes(StandardCharsets.UTF_8);
        out.writeByte(0);
        out.writeInt(payload.length);
        out.write(payload);
        out.flush();
        while (true) {
            int channel = in.readUnsignedByte();
            byte[] frame = read();
            if (channel == 0) return new JSONObject(new String(frame, StandardCharsets.UTF_8));
            casts.add(frame);
        }
    }

    /** The next packet on channel 1. */
    byte[] nextCast() throws IOException {
        if (!casts.isEmpty()) return casts.poll();
        if (in.readUnsignedByte() != 1) throw new IOException("Expected a cast packet");
        return read();
    }

    /** Pairs with the code that the hub shows, as a person reads it off the device. */
    JSONObject pair(String name) throws Exception {
        ask("{\"t\":\"pair\",\"name\":\"" + name + "\"}");
        return ask("{\"t\":\"code\",\"code\":\"" + HubBridge.pairingCode() + "\"}");
    }

    private byte[] read() throws IOException {
        byte[] frame = new byte[in.readInt()];
        in.readFully(frame);
        return frame;
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }

    /** Waits up to 5 s for what the hub does on its own threads. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) Thread.sleep(10);
    }
}
