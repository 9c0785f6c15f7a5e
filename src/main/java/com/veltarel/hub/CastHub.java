package com.veltarel.hub;

import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hardware-encodes a low-latency H.264 stream for subscribers of the hub's cast
 * channel. Raw NV12 frames arrive via {@link HubBridge#pushFrame}.
 *
 * When the encoder starts or stops:
 *   1. {@link FrameSource} present: it is started or stopped.
 *   2. No source: Unity is asked to start or stop capturing
 *      (veltarel.cast.start / veltarel.cast.stop).
 *
 * A viewer joining mid-stream gets the session info, the codec config and a
 * requested key frame; the encoder also emits a key frame every ~2 s.
 */
final class CastHub {
    private static final String TAG = "VeltarelHub";

    /** Replaces Unity as the supplier of frames. */
    interface FrameSource {
        void start(int width, int height, int fps);

        void stop();
    }

    /**
     * Concurrent map because the drain thread iterates viewers without holding this object's lock.
     */
    private final Map<HubPeer, Viewer> viewers = new ConcurrentHashMap<>();

    private FrameSource source;
    private MediaCodec codec;
    private Thread drain;
    private int width;
    private int height;
    private int fps;
    private byte[] config;
    private long frames;

    synchronized void setSource(FrameSource s) {
        source = s;
    }

    boolean hasTestSource() {
        return source != null;
    }

    /**
     * A peer already watching is ignored. Only the viewer that starts the encoder chooses the
     * size, frame rate and bit rate.
     */
    synchronized void addViewer(HubPeer peer, int wantWidth, int wantFps, int maxMbps) {
        if (viewers.containsKey(peer)) return;
        Viewer viewer = new Viewer(peer);
        viewers.put(peer, viewer);
        viewer.start();
        if (codec == null) {
            startEncoder(wantWidth, wantFps, maxMbps);
        } else {
            // Late joiner: session info + config + an immediate key frame.
            viewer.offer(sessionPacket());
            byte[] cfg = config;
            if (cfg != null) viewer.offer(packet(cfg, true, false, 0));
            requestKeyFrame();
        }
    }

    synchronized void removeViewer(HubPeer peer) {
        Viewer viewer = viewers.remove(peer);
        if (viewer != null) viewer.stop();
        // This also runs when the peer was not watching, so with no viewers left the stop is sent
        // again.
        if (viewers.isEmpty()) stopEncoder();
    }

    boolean active() {
        return codec != null;
    }

    int viewerCount() {
        return viewers.size();
    }

    int width() {
        return width;
    }

    int height() {
        return height;
    }

    private void startEncoder(int wantWidth, int wantFps, int maxMbps) {
        // 16:10 frame, both sides rounded down to a multiple of 16.
        int w = Math.max(320, Math.min(1920, wantWidth > 0 ? wantWidth : 960)) & ~15;
        // A width of 0 or less uses 960, giving 960x592 because 600 rounds down; 1000 gives
        // 992x608; 1920 gives 1920x1200.
        int h = w * 10 / 16 & ~15;
        width = w;
        height = h;
        fps = Math.max(10, Math.min(60, wantFps));
        try {
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, w, h);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
            // Bit rate is 1 to 10 Mbps; a cap of 0 or less falls back to 1 Mbps.
            format.setInteger(MediaFormat.KEY_BIT_RATE, Math.max(1, Math.min(10, maxMbps)) * 1_000_000);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);
            format.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline);
            format.setInteger(MediaFormat.KEY_LATENCY, 0);
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
        } catch (Exception e) {
            Log.e(TAG, "Cast encoder failed to start", e);
            if (codec != null) codec.release();
            // On failure no encoder runs but the viewer stays registered; the next new viewer
            // retries the start.
            codec = null;
            return;
        }
        // Cleared so late joiners never get the previous session's config before the new one
        // arrives.
        config = null;
        for (Viewer viewer : viewers.values()) viewer.offer(sessionPacket());
        drain = new Thread(this::drainLoop, "veltarel-hub-cast");
        drain.setDaemon(true);
        drain.start();
        FrameSource local = source;
        if (local != null) {
            local.start(w, h, fps);
        } else {
            HubBridge.post("{\"t\":\"veltarel.cast.start\",\"w\":" + w + ",\"h\":" + h + ",\"fps\":" + fps + "}");
        }
        Log.i(TAG, "Cast encoder " + w + "x" + h + "@" + fps);
    }

    private void stopEncoder() {
        FrameSource local = source;
        if (local != null) local.stop();
        else HubBridge.post("{\"t\":\"veltarel.cast.stop\"}");
        // Nulled before stopping so pushFrame and the drain loop stop using the codec; either one
        // still holding the old reference can get IllegalStateException.
        MediaCodec encoder = codec;
        codec = null;
        if (encoder != null) {
            try {
                encoder.stop();
            } catch (Exception ignored) {
                // Already stopping (error state) -- release is what matters.
            }
            encoder.release();
        }
        Thread t = drain;
        // The drain loop also ends by itself once it sees no codec.
        if (t != null) t.interrupt();
        drain = null;
    }

    /** Asks the encoder for an immediate key frame. */
    private void requestKeyFrame() {
        MediaCodec encoder = codec;
        if (encoder == null) return;
        Bundle params = new Bundle();
        params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
        try {
            encoder.setParameters(params);
        } catch (Exception ignored) {
        }
    }

    /**
     * Expects tightly packed NV12 from the buffer's position at the encoder's size: width*height
     * luma bytes, then width*height/2 interleaved UV. The position is left unchanged.
     */
    void pushFrame(ByteBuffer nv12, long ptsUs) {
        MediaCodec encoder = codec;
        if (encoder == null) return;
        try {
            int index = encoder.dequeueInputBuffer(0);
            if (index < 0) return; // Real-time source: drop rather than block.
            Image input = encoder.getInputImage(index);
            if (input == null) {
                // Returns the buffer empty so its index is not lost to the codec.
                encoder.queueInputBuffer(index, 0, 0, ptsUs, 0);
                return;
            }
            // Copy the tightly packed NV12 frame into the codec's possibly
            // padded planes, honoring each plane's row and pixel strides.
            Image.Plane[] planes = input.getPlanes();
            int w = width;
            int h = height;
            int base = nv12.position();
            Image.Plane yPlane = planes[0];
            ByteBuffer yOut = yPlane.getBuffer();
            int yStride = yPlane.getRowStride();
            for (int row = 0; row < h; row++) {
                ByteBuffer src = nv12.duplicate();
                ((Buffer) src).position(base + row * w).limit(base + row * w + w);
                ((Buffer) yOut).position(row * yStride);
                yOut.put(src);
            }
            Image.Plane uvPlane = planes[1];
            ByteBuffer uOut = uvPlane.getBuffer();
            ByteBuffer vOut = planes[2].getBuffer();
            int uvRowStride = uvPlane.getRowStride();
            int uvPixelStride = uvPlane.getPixelStride();
            int uvBase = base + w * h;
            // Even source bytes go to the U plane and odd ones to V; both are addressed with plane
            // 1's row and pixel strides.
            for (int row = 0; row < h / 2; row++) {
                int src = uvBase + row * w;
                for (int col = 0; col < w / 2; col++) {
                    int dst = row * uvRowStride + col * uvPixelStride;
                    uOut.put(dst, nv12.get(src + col * 2));
                    vOut.put(dst, nv12.get(src + col * 2 + 1));
                }
            }
            // Example: 960x592 queues 568,320 luma plus 284,160 chroma bytes, 852,480 in all.
            encoder.queueInputBuffer(index, 0, w * h * 3 / 2, ptsUs, 0);
        } catch (IllegalStateException ignored) {
            // Mid-stop race.
        }
    }

    private void drainLoop() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (!Thread.currentThread().isInterrupted()) {
            MediaCodec encoder = codec;
            if (encoder == null) break;
            byte[] nal;
            try {
                // A 20 ms timeout makes the loop recheck interruption and the codec regularly.
                int index = encoder.dequeueOutputBuffer(info, 20_000);
                if (index < 0) continue;
                ByteBuffer output = encoder.getOutputBuffer(index);
                nal = new byte[info.size];
                ((Buffer) output).position(info.offset);
                // Copied out before release, since the codec reuses the buffer.
                output.get(nal, 0, info.size);
                encoder.releaseOutputBuffer(index, false);
            } catch (IllegalStateException error) {
                // stopEncoder stopped or released the codec, also while a buffer was held.
                break;
            }
            boolean isConfig = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
            boolean key = (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
            if (isConfig) config = nal;
            byte[] packet = packet(nal, isConfig, key, info.presentationTimeUs);
            for (Viewer viewer : viewers.values()) viewer.offer(packet);
            if (!isConfig) frames++;
        }
    }

    /** Session info: flag 0x80 in byte 0, then u32 be width at 4 and height at 8. */
    private byte[] sessionPacket() {
        byte[] out = new byte[12];
        out[0] = (byte) 0x80;
        putInt(out, 4, width);
        putInt(out, 8, height);
        return out;
    }

    /**
     * <u64 be: bit62 config, bit61 key, low 61 bits ptsUs><u32 be len><nal>;
     * bit63 is clear, which tells frames apart from session packets.
     */
    private static byte[] packet(byte[] nal, boolean isConfig, boolean key, long ptsUs) {
        byte[] out = new byte[12 + nal.length];
        // Example: a key frame at 1,000,000 us gets a first byte of 0x20; a config packet's first
        // byte has 0x40.
        long ts = ptsUs & 0x1FFF_FFFF_FFFF_FFFFL;
        if (isConfig) ts |= 0x4000_0000_0000_0000L;
        if (key) ts |= 0x2000_0000_0000_0000L;
        for (int i = 0; i < 8; i++) out[i] = (byte) (ts >>> (56 - i * 8));
        putInt(out, 8, nal.length);
        System.arraycopy(nal, 0, out, 12, nal.length);
        return out;
    }

    private static void putInt(byte[] out, int at, int value) {
        out[at] = (byte) (value >>> 24);
        out[at + 1] = (byte) (value >>> 16);
        out[at + 2] = (byte) (value >>> 8);
        out[at + 3] = (byte) value;
    }

    private static final int VIEWER_QUEUE = 30;

    /** One watcher: its own queue + sender thread, so a slow link can't stall others. */
    private static final class Viewer {
        private final HubPeer peer;
        private final ArrayBlockingQueue<byte[]> queue = new ArrayBlockingQueue<>(VIEWER_QUEUE);
        private volatile boolean running = true;
        private boolean waitKey;
        private Thread thread;

        Viewer(HubPeer peer) {
            this.peer = peer;
        }

        void start() {
            // Ends for good on stop, interrupt or a send failure; the viewer stays in the map.
            thread = new Thread(() -> {
                try {
                    while (running) peer.sendChannel(1, queue.take());
                } catch (InterruptedException | IOException ignored) {
                    // Peer gone or subscription dropped.
                }
            }, "veltarel-hub-cast-viewer");
            thread.setDaemon(true);
            thread.start();
        }

        /**
         * Non-blocking enqueue. On overflow the backlog is discarded and the
         * viewer re-syncs at its next key frame (config and session packets
         * always pass).
         */
        void offer(byte[] packet) {
            // Bits 7, 6 and 5 of byte 0 are bits 63, 62 and 61 of a frame header.
            boolean frame = (packet[0] & 0x80) == 0;
            boolean key = frame && (packet[0] & 0x20) != 0;
            boolean config = frame && (packet[0] & 0x40) != 0;
            if (waitKey && frame && !key && !config) return;
            waitKey = false;
            // The packet that overflowed is dropped along with the backlog.
            if (!queue.offer(packet)) {
                queue.clear();
                waitKey = true;
            }
        }

        void stop() {
            running = false;
            Thread t = thread;
            if (t != null) t.interrupt();
        }
    }
}
