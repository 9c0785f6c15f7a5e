/*
 * Reacts to the boot-completed and package-replaced broadcasts by calling HubService.start, and
 * logs any exception instead of letting it escape onReceive.
 */
package com.veltarel.hub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/** Starts the hub when the device boots or after an app update. */
public final class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent == null ? null : intent.getAction();
        // A null intent or any other action returns here without starting anything.
        if (!Intent.ACTION_BOOT_COMPLETED.equals(action) && !Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) return;
        try {
            HubService.start(context);
        } catch (Exception e) {
            Log.w("VeltarelHub", "Could not start the hub at boot: " + e.getMessage());
        }
    }
}
