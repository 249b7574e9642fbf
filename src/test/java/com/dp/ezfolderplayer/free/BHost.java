/*
 * Builds a music folder of fifteen WAV files (a1 and a2 under A, c1 under B/C, and s01 to s12 at
 * the top), registers it with the media store through Host, saves it as the initial_folder
 * preference and returns the bound NewMusicService. Tests call setUp first, because it fills the
 * static music and provider fields that the other helpers and tests read. The helpers then drive
 * screens and the media session. Each action helper ends with settle, so posted work has run
 * before a test reads rows, text views or controller state.
 */
package com.dp.ezfolderplayer.free;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dp.ezfolderplayer.Host;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.io.File;
import java.io.IOException;

import standin.MediaStoreProvider;

/**
 * B's test setting: a music folder (A/a1, A/a2, B/C/c1 and the songs s01..s12) in the MediaStore
 * stand-in, the initial folder set to it, NewMusicService bound; and looks at screens and session.
 */
final class BHost {
    /**
     * Set on each setUp call and read statically afterwards, so they always describe the folder
     * from the latest setUp.
     */
    static File music;
    static MediaStoreProvider provider;

    /**
     * The files are written before the media store is built, so the store sees all of them. The
     * preference is committed synchronously before binding, so it is in place before the service
     * starts.
     */
    static NewMusicService setUp(File root) throws IOException {
        music = new File(root, "Music");
        for (String name : new String[] {"A/a1", "A/a2", "B/C/c1"}) {
            Host.writeWav(new File(music, name + ".wav"), 100);
        }
        for (int i = 1; i <= 12; i++) {
            // %02d pads to two digits, giving s01 to s12, so the names also sort in numeric order
            // as plain strings.
            Host.writeWav(new File(music, String.format("s%02d.wav", i)), 100);
        }
        provider = Host.mediaStore(music);
        prefs("general").edit().putString("initial_folder", music.getPath()).commit();
        return Host.bind(NewMusicService.class, "android.media.browse.MediaBrowserService");
    }

    static SharedPreferences prefs(String name) {
        return Host.app().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    static <T extends Activity> T start(Class<T> screen) {
        // setup() runs create through resume. settle then lets the screen's connection and loads
        // finish before the activity is returned.
        T activity = Robolectric.buildActivity(screen).setup().get();
        settle();
        return activity;
    }

    /** Lets the browser connect and answer, and the service take its started intents. */
    static void settle() {
        Host.idle(50);
        Host.deliverStartedServices();
        Host.idle(50);
    }

    static View row(Activity activity, int position) {
        // The list scrolls first because findViewHolderForAdapterPosition returns null for a row
        // that is not laid out, and the itemView read would then throw. idle(0) lets the scroll's
        // layout pass run.
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        list.scrollToPosition(position);
        Host.idle(0);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String title(Activity activity, int position) {
        return text(row(activity, position), R.id.textView_title);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static String path(Activity activity) {
        return text(activity.getWindow().getDecorView(), R.id.textView_path);
    }

    static int image(View view, int id) {
        // Compares by the drawable's creating resource id as Robolectric records it, so tests can
        // assert against R.drawable constants.
        return Shadows.shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static void tap(View view) {
        view.performClick();
        settle();
    }

    static String started(Activity activity) {
        // Takes the next started activity from the activity's queue, so each call reads a later
        // start. It throws if nothing was started.
        return Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    static MediaControllerCompat controller(NewMusicService service) throws Exception {
        // Builds a fresh controller on each call from the service's session token, so it reads
        // whatever session state is current.
        return new MediaControllerCompat(Host.app(), service.getSessionToken());
    }

    static void next(NewMusicService service) throws Exception {
        controller(service).getTransportControls().skipToNext();
        settle();
    }

    static String playing(NewMusicService service) throws Exception {
        return controller(service).getMetadata().getDescription().getTitle().toString();
    }

    static int state(NewMusicService service) throws Exception {
        return controller(service).getPlaybackState().getState();
    }
}
