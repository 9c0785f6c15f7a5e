/*
 * Answers the hub's device queries through the application context. status() builds one JSON
 * object with battery, music volume, model, Unity liveness and status, and Wi-Fi signal. apps()
 * lists launcher entries of non-system apps with Base64 PNG icons. launch() starts a package's
 * launch activity. volume() and setVolume() treat the music stream as a 0–1 fraction.
 */
package com.veltarel.hub;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Device queries: status, launcher apps, app launch, volume. */
final class DeviceInfo {
    private final Context context;
    private final AudioManager audio;

    DeviceInfo(Context context) {
        // Keeps the application context, so this long-lived object does not hold on to the
        // shorter-lived context it was built from.
        this.context = context.getApplicationContext();
        audio = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
    }

    JSONObject status() throws Exception {
        JSONObject out = new JSONObject();
        // A null receiver only reads the sticky battery intent; nothing stays registered.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery != null) {
            int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // Level 45 on scale 50 gives 90; a missing level gives -1.
            out.put("battery", level >= 0 && scale > 0 ? Math.round(100f * level / scale) : -1);
            // A full battery counts as charging.
            out.put("charging", status == BatteryManager.BATTERY_STATUS_CHARGING
                    || status == BatteryManager.BATTERY_STATUS_FULL);
        }
        out.put("volume", volume());
        out.put("model", Build.MODEL);
        out.put("veltarel", HubBridge.unityRunning());
        // The reported status string is parsed as JSON, so a malformed report makes status()
        // throw.
        if (HubBridge.unityRunning()) out.put("app", new JSONObject(HubBridge.unityStatus()));
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifi != null) {
            WifiInfo info = wifi.getConnectionInfo();
            // Signal strength of the current Wi-Fi connection, in dBm.
            if (info != null) out.put("rssi", info.getRssi());
        }
        return out;
    }

    float volume() {
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Index 7 of 15 gives about 0.47; a maximum of 0 or less gives -1.
        return max <= 0 ? -1f : (float) audio.getStreamVolume(AudioManager.STREAM_MUSIC) / max;
    }

    boolean setVolume(double fraction) {
        // Without this check, NaN would pass through the clamp and round to 0, which would mute
        // the stream.
        if (Double.isNaN(fraction)) return false;
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Clamped to 0–1, then scaled: 0.5 with a maximum of 15 rounds 7.5 up to 8.
        int target = (int) Math.round(Math.max(0, Math.min(1, fraction)) * max);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, target, 0);
        // Reads the level back, so a change the system refuses or alters returns false.
        return audio.getStreamVolume(AudioManager.STREAM_MUSIC) == target;
    }

    JSONArray apps() throws Exception {
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> launchable = pm.queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0);
        JSONArray apps = new JSONArray();
        for (ResolveInfo info : launchable) {
            // Launcher entries of system apps are skipped, but this app's own entry is kept.
            ApplicationInfo app = info.activityInfo.applicationInfo;
            // Skip system apps, except this one.
            if ((app.flags & ApplicationInfo.FLAG_SYSTEM) != 0
                    && !app.packageName.equals(context.getPackageName())) continue;
            JSONObject row = new JSONObject();
            row.put("pkg", app.packageName);
            row.put("label", String.valueOf(info.loadLabel(pm)));
            String icon = iconPng(info.loadIcon(pm));
            if (icon != null) row.put("icon", icon);
            apps.put(row);
        }
        return apps;
    }

    private static String iconPng(Drawable drawable) {
        if (drawable == null) return null;
        try {
            int size = 64;
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Any drawable is scaled into a fixed 64×64 bitmap.
            drawable.setBounds(0, 0, size, size);
            drawable.draw(canvas);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            bitmap.recycle();
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } catch (Exception ignored) {
            return null;
        }
    }

    boolean launch(String pkg) {
        // Accepts only dotted names of two or more segments, each starting with a letter:
        // "com.example" passes, "example" and "1a.b" fail.
        if (pkg == null || !pkg.matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+")) return false;
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkg);
        if (intent == null) return false;
        // NEW_TASK is required because this context is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    boolean canDrawOverlays() {
        return Settings.canDrawOverlays(context);
    }
}
