/*
 * Runs the hub as an Android foreground service: onCreate opens a server socket and starts a
 * daemon accept thread, which wraps each connection in a HubPeer, records it in peers and starts
 * its reader. onStartCommand posts the notification needed to stay in the foreground and asks to
 * be restarted if killed. onDestroy clears the static current instance, closes the listening
 * socket, which ends the accept loop, and closes every peer, each of which then removes itself.
 * The peers share this instance's CastHub and DeviceInfo.
 */
package com.veltarel.hub;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.Veltarel.Veltarel.R;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The hub: a sticky foreground service that accepts remotes on TCP port 7750 and holds the cast
 * encoder. {@link #current} is the running instance, or {@code null}.
 */
public final class HubService extends Service {
    private static final String TAG = "VeltarelHub";
    private static final String CHANNEL = "hub";
    static final int PORT = 7750;

    /**
     * Volatile because it is read from peer and test threads; set at the end of onCreate, even
     * when listening failed, and cleared first in onDestroy.
     */
    static volatile HubService current;

    final CastHub cast = new CastHub();
    /** Every connected remote, so that all of them are closed with the hub. */
    final Set<HubPeer> peers = ConcurrentHashMap.newKeySet();
    /**
     * Assigned before the accept thread starts, so every peer sees it.
     */
    DeviceInfo device;
    private ServerSocket server;

    static void start(Context context) {
        // The platform requires startForeground shortly after a start like this; onStartCommand
        // makes that call.
        context.startForegroundService(new Intent(context, HubService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        device = new DeviceInfo(this);
        try {
            // Listens on all interfaces. If the bind fails, the error is logged and the service
            // keeps running without accepting remotes.
            server = new ServerSocket(PORT);
            Thread accept = new Thread(this::acceptLoop, "veltarel-hub-accept");
            accept.setDaemon(true);
            accept.start();
        } catch (IOException e) {
            Log.e(TAG, "Hub could not listen on port " + PORT, e);
        }
        current = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Called on every start; the platform ignores creating a channel that already exists.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, getString(R.string.app_name),
                NotificationManager.IMPORTANCE_LOW));
        startForeground(1, new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.mipmap.app_icon)
                .setContentTitle(getString(R.string.app_name))
                .build());
        // Asks the system to recreate the service after killing it.
        return START_STICKY;
    }

    private void acceptLoop() {
        ServerSocket listening = server;
        try {
            while (true) {
                // Each peer is added before its reader starts, so its removal in the reader's
                // cleanup can never run ahead of the add.
                HubPeer peer = new HubPeer(this, listening.accept());
                peers.add(peer);
                peer.start();
            }
        } catch (IOException closed) {
            // The hub was destroyed.
        }
    }

    @Override
    public void onDestroy() {
        // Cleared first, so nothing looks up a hub that is shutting down.
        current = null;
        try {
            if (server != null) server.close();
        } catch (IOException ignored) {
        }
        // Closing ends each reader thread, which removes its peer; a concurrent key set allows
        // removal during this loop.
        for (HubPeer peer : peers) peer.close();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
