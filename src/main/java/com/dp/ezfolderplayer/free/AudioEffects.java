/*
 * Checks for and opens the system audio effect control panel for one audio session.
 */
package com.dp.ezfolderplayer.free;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.audiofx.AudioEffect;

/** The system's equalizer (audio effect control panel) for a playback session. */
public class AudioEffects {
    private static Intent panel() {
        return new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
    }

    public static boolean hasEqualizer(Context context) {
        // resolveActivity returns null when no installed app handles the panel intent.
        return panel().resolveActivity(context.getPackageManager()) != null;
    }

    public static void openEqualizer(Activity activity, int audioSessionId) {
        Intent intent = panel().putExtra(AudioEffect.EXTRA_AUDIO_SESSION, audioSessionId)
                .putExtra(AudioEffect.EXTRA_PACKAGE_NAME, activity.getPackageName())
                .putExtra(AudioEffect.EXTRA_CONTENT_TYPE, AudioEffect.CONTENT_TYPE_MUSIC);
        // Starting only when a handler exists avoids ActivityNotFoundException; the request code 0
        // is not read anywhere here.
        if (hasEqualizer(activity)) {
            activity.startActivityForResult(intent, 0);
        }
    }
}
