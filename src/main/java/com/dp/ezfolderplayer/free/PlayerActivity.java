/*
 * Shows the playing track from the bound music service and sends control commands back to it as
 * service intents. One update routine reads title, artist, position, duration, play state and art
 * through the IMusicService binder held in MediaUtils.service. It runs on connection, every second
 * while the screen is started, and on each local metachanged or playstatechanged broadcast.
 * Buttons never touch a player directly; each click starts the service with a named command. The
 * binding lasts from onCreate to onDestroy, while the ticker and receiver live only between
 * onStart and onStop.
 */
package com.dp.ezfolderplayer.free;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dp.ezfolderplayer.InputUtils;
import com.dp.ezfolderplayer.Logger;
import com.dp.ezfolderplayer.ThemeUtils;

/**
 * Version A's player: the playing song's art, title, artist and position, with previous,
 * play/pause and next; it follows the service's track and play state changes.
 */
public class PlayerActivity extends AppCompatActivity implements ServiceConnection {
    private static final String TAG = Logger.makeTag("PlayerActivity");

    private MediaUtils.ServiceToken serviceToken;
    private ImageView art;
    private TextView title;
    private TextView artist;
    private TextView position;
    private ImageButton playButton;
    /**
     * Art is reloaded only when the service's audio id differs from this value, so the per-second
     * refreshes don't fetch the bitmap again.
     */
    private long artSongId = -2;
    private final Handler handler = new Handler();

    /**
     * Refreshes, then reschedules itself every 1000 ms; only onStop's removeCallbacks ends the
     * loop.
     */
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            update();
            handler.postDelayed(this, 1000);
        }
    };

    private final BroadcastReceiver playbackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            update();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The theme must be set before super.onCreate to apply to this activity's views; 0 and 10
        // are used when the settings were never saved.
        setTheme(ThemeUtils.getTheme(prefs.getInt("background_color", 0), prefs.getInt("theme_color", 10)));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);
        art = findViewById(R.id.player_albumart);
        title = findViewById(R.id.player_title);
        artist = findViewById(R.id.player_artist);
        position = findViewById(R.id.player_position);
        playButton = findViewById(R.id.player_play);
        View.OnClickListener controls = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One listener serves all three buttons: prev sends previous, next sends next, and
                // any other view, meaning the play button, sends togglepause.
                String command = v.getId() == R.id.player_prev ? "previous"
                        : v.getId() == R.id.player_next ? "next" : "togglepause";
                startService(MediaUtils.command(PlayerActivity.this, command));
            }
        };
        playButton.setOnClickListener(controls);
        findViewById(R.id.player_prev).setOnClickListener(controls);
        findViewById(R.id.player_next).setOnClickListener(controls);
        // The token is kept for unbinding in onDestroy. The views are found before binding because
        // onServiceConnected calls update, which writes to them.
        serviceToken = MediaUtils.bindService(this, this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter(MusicService.PREFIX + "metachanged");
        filter.addAction(MusicService.PREFIX + "playstatechanged");
        LocalBroadcastManager.getInstance(this).registerReceiver(playbackReceiver, filter);
        // Refreshes at once on start; the ticker then repeats every second on its own.
        handler.post(ticker);
    }

    @Override
    protected void onStop() {
        handler.removeCallbacks(ticker);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playbackReceiver);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        MediaUtils.unbindService(serviceToken);
        super.onDestroy();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        update();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }

    private void update() {
        IMusicService service = MediaUtils.service;
        // Null until the service connects, so a tick or broadcast before that changes nothing.
        if (service == null) {
            return;
        }
        try {
            title.setText(service.getTitle());
            artist.setText(InputUtils.formatArtist(this, service.getArtist()));
            // The service reports ms; dividing by 1000 gives the seconds formatElapsedTime
            // expects, so 83500 ms shows as 1:23.
            position.setText(DateUtils.formatElapsedTime(service.getPosition() / 1000) + " / "
                    + DateUtils.formatElapsedTime(service.getDuration() / 1000));
            playButton.setImageResource(service.isPlaying() ? R.drawable.ic_pause_white_36dp
                    : R.drawable.ic_play_arrow_white_36dp);
            // The bitmap is fetched only when the track changes, not on every one-second tick.
            if (service.getAudioId() != artSongId) {
                artSongId = service.getAudioId();
                Bitmap bitmap = MediaUtils.getArtwork(this, artSongId, service.getAlbumId());
                if (bitmap != null) {
                    art.setImageBitmap(bitmap);
                } else {
                    art.setImageResource(R.drawable.albumart_mp_unknown);
                }
            }
        } catch (RemoteException e) {
            // A failed binder call leaves the views showing their previous values and is only
            // logged.
            Logger.error(TAG, "Cannot read the service: " + e);
        }
    }
}
