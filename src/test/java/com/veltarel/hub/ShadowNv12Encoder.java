/*
 * Extends Robolectric's MediaCodec shadow for tests: install registers a video/avc encoder whose
 * output is a byte-for-byte copy of its input. getImage exposes the codec's input buffer as a
 * YUV_420_888 image with NV12 layout, a full luma plane followed by interleaved chroma, so code
 * that writes through Image planes fills the same buffer the codec then copies out.
 */
package com.veltarel.hub;

import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * Stand-in for the device's H.264 encoder, in test code only: Robolectric's codec with an
 * encoder for video/avc that passes its input through to its output, and input images whose
 * three planes lie over the codec's input buffer as devices expose NV12.
 */
@Implements(MediaCodec.class)
public class ShadowNv12Encoder extends ShadowMediaCodec {
    static void install() {
        // Buffer capacity for the largest frame supported, 1920 * 1200 * 3 / 2 = 3456000 bytes.
        int largest = 1920 * 1200 * 3 / 2;
        addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new CodecConfig(largest, largest, (in, out) -> out.put(in)));
    }

    @Implementation
    protected Image getImage(boolean input, int index) {
        // Width and height come from the configured input format, so the planes follow the
        // session's size.
        ByteBuffer buffer = getBuffer(input, index);
        MediaFormat format = getInputFormat();
        int width = format.getInteger(MediaFormat.KEY_WIDTH);
        int height = format.getInteger(MediaFormat.KEY_HEIGHT);
        // Luma starts at 0 with pixel stride 1. Both chroma planes step by 2 from the end of luma,
        // one byte apart. At 960x592, U starts at 568320 and V at 568321.
        Image.Plane[] planes = {
                plane(buffer, 0, width, 1),
                plane(buffer, width * height, width, 2),
                plane(buffer, width * height + 1, width, 2)};
        return new Image() {
            @Override
            public int getFormat() {
                return android.graphics.ImageFormat.YUV_420_888;
            }

            @Override
            public int getWidth() {
                return width;
            }

            @Override
            public int getHeight() {
                return height;
            }

            @Override
            public long getTimestamp() {
                return 0;
            }

            @Override
            public int getTransform() {
                return 0;
            }

            @Override
            public int getScalingMode() {
                return 0;
            }

            @Override
            public Image.Plane[] getPlanes() {
                return planes;
            }

            // Nothing to release, since the planes are only views over the codec's own buffer.
            @Override
            public void close() {
            }
        };
    }

    private static Image.Plane plane(ByteBuffer buffer, int offset, int rowStride, int pixelStride) {
        // A duplicate keeps the codec buffer's own position untouched; the slice then starts at
        // the plane's offset as index 0.
        ByteBuffer view = buffer.duplicate();
        view.position(offset);
        ByteBuffer slice = view.slice();
        return new Image.Plane() {
            @Override
            public int getRowStride() {
                return rowStride;
            }

            @Override
            public int getPixelStride() {
                return pixelStride;
            }

            @Override
            public ByteBuffer getBuffer() {
                return slice;
            }
        };
    }
}
