package com.dp.ezfolderplayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.audiofx.AudioEffect;

import java.util.List;

/**
 * Static access to the running MusicService for the screens; does nothing while it is not
 * running.
 */
public class PlayerController {
    /** Set by MusicService while it runs. */
    static MusicService service;

    public static void playIds(List<Long> ids, int startIndex) {
        if (service != null) {
            service.playIds(ids, startIndex);
        }
    }

    public static void togglePlayPause() {
        if (service != null) {
            service.togglePlayPause();
        }
    }

    public static void play() {
        if (service != null) {
            service.play();
        }
    }

    public static void pause() {
        if (service != null) {
            service.pause();
        }
    }

    public static void next() {
        if (service != null) {
            service.next();
        }
    }

    public static void previous() {
        if (service != null) {
            service.previous();
        }
    }

    public static void stop() {
        if (service != null) {
            service.stop();
        }
    }

    /** The loaded track, or null when none is (or the service is not running). */
    public static TrackInfo getCurrentSource() {
        return service == null ? null : service.getCurrentTrack();
    }

    private static Intent equalizerIntent() {
        return new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
    }

    /** Whether the system has an equalizer panel. */
    public static boolean isEqualizerAvailable(Context context) {
        return equalizerIntent().resolveActivity(context.getPackageManager()) != null;
    }

    /** Opens the system's equalizer panel for the player's audio session. */
    public static void openEqualizer(Activity activity) {
        if (service != null) {
            activity.startActivityForResult(equalizerIntent()
                    .putExtra(AudioEffect.EXTRA_AUDIO_SESSION, service.getAudioSessionId())
                    .putExtra(AudioEffect.EXTRA_PACKAGE_NAME, activity.getPackageName()), 0);
        }
    }
}
