/*
 * Exercises the remote protocol through a real loopback socket to a Robolectric-run HubService.
 * Each test starts a hub and one Remote, and afterwards closes both and waits for the peer set to
 * empty. The tests cover pairing and its cleanup, status with Unity's report and the device's
 * battery and overlay state, listing and launching launcher apps, and setting the volume as a
 * fraction.
 */
package com.veltarel.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.BatteryManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSettings;

/** The wire of the hub's remotes, through a real socket to the service. */
@RunWith(RobolectricTestRunner.class)
public class HubPeerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<HubService> hub;
    private Remote remote;

    @Before
    public void startHub() throws Exception {
        hub = Robolectric.buildService(HubService.class).create().startCommand(0, 1);
        remote = new Remote();
    }

    @After
    public void stopHub() throws Exception {
        // Closing the remote first lets its reader thread start cleanup while the hub shuts down.
        remote.close();
        hub.destroy();
        // Until the hub has let every remote go, so that none acts on the next test.
        Remote.await(hub.get().peers::isEmpty);
    }

    @Test
    public void pairingComesFirst() throws Exception {
        // Before pairing, any request other than "pair" or "code" is refused with this message.
        assertEquals("Not paired", remote.ask("{\"t\":\"status\"}").getString("error"));
        // The reply to "pair" is empty apart from the echoed "t".
        assertEquals("pair", remote.ask("{\"t\":\"pair\",\"name\":\"Phone\"}").getString("t"));
        String code = HubBridge.pairingCode();
        assertTrue(code, code.matches("\\d{6}"));
        assertEquals("Phone", HubBridge.pairingFor());
        // Any six-digit string different from the real code works as a wrong guess.
        String wrong = code.equals("000000") ? "000001" : "000000";
        assertFalse(remote.ask("{\"t\":\"code\",\"code\":\"" + wrong + "\"}").getBoolean("ok"));
        // A failed attempt leaves the code on display.
        assertEquals(code, HubBridge.pairingCode());
        JSONObject right = remote.ask("{\"t\":\"code\",\"code\":\"" + code + "\"}");
        assertEquals("code", right.getString("t"));
        assertTrue(right.getBoolean("ok"));
        // Success clears both the code and the name it was shown for.
        assertNull(HubBridge.pairingCode());
        assertNull(HubBridge.pairingFor());
        // Once paired, an unknown request type still gets an error reply rather than a disconnect.
        assertTrue(remote.ask("{\"t\":\"nope\"}").has("error"));

        // A remote that leaves before pairing takes its code with it; its address stands for
        // a missing name.
        Remote other = new Remote();
        other.ask("{\"t\":\"pair\"}");
        // With no name given, the display shows the remote's loopback address.
        assertEquals("127.0.0.1", HubBridge.pairingFor());
        other.close();
        // Cleanup runs on the hub's reader thread after the socket closes, so the test polls for
        // it.
        Remote.await(() -> HubBridge.pairingCode() == null);
        assertNull(HubBridge.pairingCode());
    }

    @Test
    public void statusCarriesUnitysReport() throws Exception {
        remote.pair("Phone");
        // Level 45 of scale 50 should be reported as a battery of 90.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45)
                .putExtra(BatteryManager.EXTRA_SCALE, 50)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        ShadowSettings.setCanDrawOverlays(true);
        // Unity's report shows up as the "app" object in the status reply.
        HubBridge.reportStatus("{\"scene\":\"menu\"}");
        JSONObject status = remote.ask("{\"t\":\"status\"}");
        assertEquals("status", status.getString("t"));
        assertEquals(90, status.getInt("battery"));
        assertTrue(status.getBoolean("charging"));
        assertTrue(status.getBoolean("veltarel"));
        assertEquals("menu", status.getJSONObject("app").getString("scene"));
        assertTrue(status.getBoolean("overlay"));

        // A report that is not a JSON object makes status fail, and the error reply still carries
        // "t".
        HubBridge.reportStatus("[1]");
        JSONObject error = remote.ask("{\"t\":\"status\"}");
        assertEquals("status", error.getString("t"));
        assertTrue(error.has("error"));
        // A valid report again brings back the "app" field.
        HubBridge.reportStatus("{}");
        assertTrue(remote.ask("{\"t\":\"status\"}").has("app"));
    }

    @Test
    public void appsListsLauncherAppsAndLaunchesThem() throws Exception {
        // Two ordinary apps and one flagged as a system app; the list is expected to hold only the
        // first two, in this order.
        install("com.example.game", 0);
        install("org.example.music", 0);
        install("com.android.settings", ApplicationInfo.FLAG_SYSTEM);
        remote.pair("Phone");
        JSONArray apps = remote.ask("{\"t\":\"apps\"}").getJSONArray("apps");
        assertEquals(2, apps.length());
        assertEquals("com.example.game", apps.getJSONObject(0).getString("pkg"));
        assertEquals("org.example.music", apps.getJSONObject(1).getString("pkg"));

        // A package that is not installed cannot be launched.
        assertFalse(remote.ask("{\"t\":\"launch\",\"pkg\":\"ab\"}").getBoolean("ok"));
        assertTrue(remote.ask("{\"t\":\"launch\",\"pkg\":\"com.example.game\"}").getBoolean("ok"));
        Intent launched = shadowOf(app).getNextStartedActivity();
        assertEquals("com.example.game", launched.getComponent().getPackageName());
        // The launch must carry FLAG_ACTIVITY_NEW_TASK, because the intent is started from outside
        // an activity.
        assertTrue((launched.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void volumeIsSetAsAFraction() throws Exception {
        remote.pair("Phone");
        JSONObject set = remote.ask("{\"t\":\"volume\",\"value\":0.5}");
        assertTrue(set.getBoolean("ok"));
        // Setting 0.5 is expected to read back as 8/15.
        assertEquals(8 / 15.0, set.getDouble("volume"), 1e-6);
        // A missing value is rejected, and the reply still reports the unchanged volume.
        JSONObject missing = remote.ask("{\"t\":\"volume\"}");
        assertFalse(missing.getBoolean("ok"));
        assertEquals(8 / 15.0, missing.getDouble("volume"), 1e-6);
    }

    /**
     * Installs a package with flags and gives it a "<pkg>.Main" activity matching MAIN with
     * LAUNCHER, so the hub finds it among the launcher apps.
     */
    private void install(String pkg, int flags) {
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.flags = flags;
        packages.installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        packages.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, launcher);
    }
}
