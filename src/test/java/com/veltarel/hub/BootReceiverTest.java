/*
 * Checks that BootReceiver starts HubService for the boot-completed and package-replaced
 * broadcasts, and starts nothing for any other action or a null intent. It then checks that a
 * started hub posts a foreground notification and clears HubService.current when destroyed.
 */
package com.veltarel.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
    @Test
    public void bootAndUpdateStartTheHubInTheForeground() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The receiver is declared under this package, so the broadcasts below must reach it.
        assertEquals("com.Veltarel.Veltarel", app.getPackageName());
        for (String action : new String[] {Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED}) {
            app.sendBroadcast(new Intent(action));
            // Broadcasts are delivered only when the main looper runs.
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(action, new ComponentName(app, HubService.class), started.getComponent());
        }
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        // A null intent must neither throw nor start the service.
        new BootReceiver().onReceive(app, null);
        assertNull(shadowOf(app).getNextStartedService());

        ServiceController<HubService> hub = Robolectric.buildService(HubService.class).create().startCommand(0, 1);
        assertNotNull(shadowOf(hub.get()).getLastForegroundNotification());
        hub.destroy();
        assertNull(HubService.current);
    }
}
