package com.veltarel.hub;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;

/**
 * Static bridge between the hub and the Unity player. Messages for Unity are
 * queued here and taken with {@link #poll}; Unity reports its status and
 * pushes cast frames through these methods. Safe with an absent hub (no-op
 * frame push).
 */
public final class HubBridge {
    private static final int MAX_QUEUE = 64;
    /**
     * Not thread-safe on its own; every access holds its lock.
     */
    private static final ArrayDeque<String> toUnity = new ArrayDeque<>();
    private static volatile String unityStatus = "{}";
    private static volatile long unityHeartbeat;
    private static volatile String pairingCode;
    private static volatile String pairingFor;
    private static volatile int watchers;

    private HubBridge() {
    }

    /** Next queued message for Unity, or {@code null}. */
    public static String poll() {
        synchronized (toUnity) {
            return toUnity.pollFirst();
        }
    }

    public static void reportStatus(String json) {
        // Oversized or null status is ignored, but the heartbeat is still refreshed.
        if (json != null && json.length() <= 8192) unityStatus = json;
        unityHeartbeat = System.currentTimeMillis();
    }

    public static void pushFrame(ByteBuffer nv12, long presentationUs) {
        HubService hub = HubService.current;
        if (hub != null && nv12 != null) hub.cast.pushFrame(nv12, presentationUs);
    }

    public static boolean castActive() {
        HubService hub = HubService.current;
        return hub != null && hub.cast.active();
    }

    public static String pairingCode() {
        return pairingCode;
    }

    public static String pairingFor() {
        return pairingFor;
    }

    public static int watchers() {
        return watchers;
    }

    /** Queues a message for Unity, dropping the oldest when full. */
    static void post(String json) {
        synchronized (toUnity) {
            // Bounded at 64: while Unity is not polling, the oldest requests, such as a cast
            // start, are lost first.
            if (toUnity.size() >= MAX_QUEUE) toUnity.pollFirst();
            toUnity.addLast(json);
        }
    }

    /** Unity counts as running while it reported status within the last 3 s. */
    static boolean unityRunning() {
        // The heartbeat starts at 0, so Unity counts as stopped until its first report.
        return System.currentTimeMillis() - unityHeartbeat < 3000;
    }

    static String unityStatus() {
        return unityStatus;
    }

    static void showPairingCode(String code, String remote) {
        // The remote is written before the code, so a reader that sees a new code also sees its
        // remote.
        pairingFor = remote;
        pairingCode = code;
    }

    static void clearPairingCode() {
        pairingCode = null;
        pairingFor = null;
    }

    static void setWatchers(int count) {
        watchers = Math.max(0, count);
    }
}
