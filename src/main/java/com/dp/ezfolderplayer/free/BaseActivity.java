package com.dp.ezfolderplayer.free;

import android.Manifest;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * B's screens: connects to NewMusicService's media browser while started (after the storage
 * permission is granted) and hands the session's controller and its changes to the subclass.
 */
public abstract class BaseActivity extends AppCompatActivity {
    private static final String STORAGE = Manifest.permission.READ_EXTERNAL_STORAGE;

    protected MediaBrowserCompat mediaBrowser;
    private MediaControllerCompat mediaController;

    private final MediaControllerCompat.Callback controllerCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            BaseActivity.this.onPlaybackStateChanged(state);
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            BaseActivity.this.onMetadataChanged(metadata);
        }
    };

    private final MediaBrowserCompat.ConnectionCallback connectionCallback = new MediaBrowserCompat.ConnectionCallback() {
        @Override
        public void onConnected() {
            try {
                mediaController = new MediaControllerCompat(BaseActivity.this, mediaBrowser.getSessionToken());
            } catch (RemoteException e) {
                return;
            }
            MediaControllerCompat.setMediaController(BaseActivity.this, mediaController);
            mediaController.registerCallback(controllerCallback);
            onMediaControllerConnected(mediaController);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mediaBrowser = new MediaBrowserCompat(this, new ComponentName(this, NewMusicService.class),
                connectionCallback, null);
        if (!canRead()) {
            ActivityCompat.requestPermissions(this, new String[] {STORAGE}, 0);
        }
    }

    private boolean canRead() {
        return ContextCompat.checkSelfPermission(this, STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (canRead() && !mediaBrowser.isConnected()) {
            mediaBrowser.connect();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (canRead()) {
            mediaBrowser.connect();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mediaController != null) {
            mediaController.unregisterCallback(controllerCallback);
            mediaController = null;
        }
        mediaBrowser.disconnect();
    }

    protected void onMediaControllerConnected(MediaControllerCompat mediaController) {
    }

    protected void onPlaybackStateChanged(PlaybackStateCompat state) {
    }

    protected void onMetadataChanged(MediaMetadataCompat metadata) {
    }

    public MediaControllerCompat getMediaControllerCompat() {
        return mediaController;
    }

    public MediaControllerCompat.TransportControls getTransportControls() {
        return mediaController.getTransportControls();
    }

    protected void setupToolbar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
    }
}
