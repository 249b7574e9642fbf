/*
 * Base for B's activities: each builds a MediaBrowserCompat for NewMusicService in onCreate,
 * connects in onStart and disconnects in onStop. On connection it creates a MediaControllerCompat
 * from the session token, publishes it on the activity, and forwards playback state and metadata
 * changes to hooks that subclasses override. The controller exists only between connection and
 * onStop.
 */
package com.dp.ezfolderplayer.free;

import android.content.ComponentName;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * B's screens: connects to NewMusicService's media browser while started and hands the session's
 * controller and its changes to the subclass.
 */
public abstract class BaseActivity extends AppCompatActivity {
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
                // The session token is only valid once the browser has connected, which is why the
                // controller is made here.
                mediaController = new MediaControllerCompat(BaseActivity.this, mediaBrowser.getSessionToken());
            } catch (RemoteException e) {
                // On failure the activity stays without a controller and the subclass hook is not
                // called.
                return;
            }
            // Publishing it on the activity lets fragments fetch it with
            // MediaControllerCompat.getMediaController.
            MediaControllerCompat.setMediaController(BaseActivity.this, mediaController);
            mediaController.registerCallback(controllerCallback);
            onMediaControllerConnected(mediaController);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No root hints are passed to the service.
        mediaBrowser = new MediaBrowserCompat(this, new ComponentName(this, NewMusicService.class),
                connectionCallback, null);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mediaBrowser.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The callback is removed before the controller is dropped so the old session stops
        // calling into this activity.
        if (mediaController != null) {
            mediaController.unregisterCallback(controllerCallback);
            mediaController = null;
        }
        mediaBrowser.disconnect();
    }

    /**
     * Called once per successful connection, after the callback is registered.
     */
    protected void onMediaControllerConnected(MediaControllerCompat mediaController) {
    }

    protected void onPlaybackStateChanged(PlaybackStateCompat state) {
    }

    protected void onMetadataChanged(MediaMetadataCompat metadata) {
    }

    public MediaControllerCompat getMediaControllerCompat() {
        return mediaController;
    }

    /**
     * Only valid while connected, because mediaController is null before onConnected and after
     * onStop.
     */
    public MediaControllerCompat.TransportControls getTransportControls() {
        return mediaController.getTransportControls();
    }

    protected void setupToolbar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
    }
}
