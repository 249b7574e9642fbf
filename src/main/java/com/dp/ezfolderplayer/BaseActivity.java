/*
 * Keeps MusicService bound from onCreate to onDestroy and turns binding, resume, permission
 * answers and the service's play-state broadcasts into overridable hooks. Three flags gate
 * onPlayerResumed: connected (set by the connection), resumed (onResume to onPause) and
 * askingPermission (set by the request, cleared by the answer). notifyPlayerResumed runs the hook
 * only when all three allow, so whichever event completes the set triggers it. The play-state
 * receiver exists only between onResume and onPause, so a paused screen gets no broadcast hooks.
 */
package com.dp.ezfolderplayer;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Binds MusicService for the screen's life and fires the player hooks: onPlayerConnected when it
 * is bound; onPlayerResumed on every resume once it is bound (and the storage permission, asked
 * for once, is answered) and whenever playback starts; onPlayerPaused, onPlayerStopped on those
 * changes; onPlaybackChanged on every change of track or play state.
 */
public class BaseActivity extends AppCompatActivity {
    private boolean connected;
    private boolean resumed;
    /**
     * True from the permission request until its answer; while true, notifyPlayerResumed does
     * nothing, and the answer clears it and retries.
     */
    private boolean askingPermission;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            connected = true;
            onPlayerConnected();
            // The service may connect after onResume; this catches up the resume hook that
            // onResume skipped while connected was still false.
            notifyPlayerResumed();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            connected = false;
        }
    };

    private final BroadcastReceiver playStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs for every broadcast, before the service check, so it fires even when the
            // service is gone.
            onPlaybackChanged();
            if (PlayerController.service == null) {
                return;
            }
            if (PlayerController.service.isPlaying()) {
                onPlayerResumed();
            } else if (PlayerController.getCurrentSource() == null) {
                onPlayerStopped();
            } else {
                onPlayerPaused();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runtime permissions exist only from API 23 (M); below it the flag stays false and
        // nothing is held back.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            askingPermission = true;
            requestPermissions(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        }
        bindService(new Intent(this, MusicService.class), connection, BIND_AUTO_CREATE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        askingPermission = false;
        // Runs for any answer, granted or denied; neither the request code nor the grants are
        // checked.
        notifyPlayerResumed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // Registered here and removed in onPause, so only the visible screen reacts to play-state
        // broadcasts.
        LocalBroadcastManager.getInstance(this).registerReceiver(playStateReceiver,
                new IntentFilter(MusicService.PLAY_STATE_CHANGED));
        notifyPlayerResumed();
    }

    @Override
    protected void onPause() {
        resumed = false;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playStateReceiver);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        unbindService(connection);
        super.onDestroy();
    }

    private void notifyPlayerResumed() {
        if (connected && resumed && !askingPermission) {
            onPlayerResumed();
        }
    }

    protected void onPlayerConnected() {
    }

    protected void onPlaybackChanged() {
    }

    protected void onPlayerPaused() {
    }

    protected void onPlayerResumed() {
    }

    protected void onPlayerStopped() {
    }
}
