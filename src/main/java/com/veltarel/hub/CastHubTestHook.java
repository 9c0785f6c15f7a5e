package com.veltarel.hub;

/**
 * Test hook: lets a test put its own frame source into the running hub's
 * cast encoder in place of Unity.
 */
public final class CastHubTestHook {
    private CastHubTestHook() {
    }

    /** Started and stopped together with the cast encoder. */
    public interface Source {
        void start(int width, int height, int fps);

        void stop();
    }

    /** Returns {@code false} when no hub service is running. */
    public static boolean install(Source source) {
        HubService hub = HubService.current;
        if (hub == null) return false;
        // Replaces any earlier source. The encoder reads it at each start and each stop, so
        // installing mid-stream moves the next stop to this source.
        hub.cast.setSource(new CastHub.FrameSource() {
            @Override
            public void start(int width, int height, int fps) {
                source.start(width, height, fps);
            }

            @Override
            public void stop() {
                source.stop();
            }
        });
        return true;
    }
}
