package com.dp.ezfolderplayer.free;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dp.ezfolderplayer.Host;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;

import standin.MediaStoreProvider;

/**
 * Version A's test setting: a music folder (Rock/r1, Rock/r2, Jazz/Live/j1 and the songs s01..s12,
 * 2 s each) in the MediaStore stand-in as the home folder, mounted storage, A's MusicService bound
 * and A's static state as in a new process; and looks at A's lists.
 */
final class AHost {
    static File music;
    static MediaStoreProvider provider;

    static MusicService setUp(File root) throws IOException {
        music = new File(root, "Music");
        for (String name : new String[] {"Rock/r1", "Rock/r2", "Jazz/Live/j1"}) {
            Host.writeWav(new File(music, name + ".wav"), 2000);
        }
        for (int i = 1; i <= 12; i++) {
            Host.writeWav(new File(music, String.format("s%02d.wav", i)), 2000);
        }
        provider = Host.mediaStore(music);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MediaUtils.service = null;
        MediaUtils.pendingNavigation = null;
        CountdownTimer.active = 0;
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        prefs().edit().clear().putString("initial_folder", music.getPath()).commit();
        return Host.bind(MusicService.class, null);
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(Host.app());
    }

    static <T extends Activity> ActivityController<T> start(Class<T> screen) {
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        settle();
        return controller;
    }

    /** Lets binds connect, tasks and broadcasts end and the service take its started intents. */
    static void settle() {
        Host.idle(50);
        Host.deliverStartedServices();
        Host.idle(50);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static String path(Activity activity) {
        return text(activity.getWindow().getDecorView(), R.id.textview_path);
    }

    static ListView list(Activity activity) {
        return activity.findViewById(R.id.list);
    }

    /** The row's title, subtitle and right-hand subtitle, as the list's adapter shows them. */
    static String row(Activity activity, int position) {
        View row = list(activity).getAdapter().getView(position, null, list(activity));
        return text(row, R.id.item_title) + "|" + text(row, R.id.item_subtitle) + "|" + text(row, R.id.item_r_subtitle);
    }

    static void tap(Activity activity, int position) {
        list(activity).performItemClick(null, position, position);
        settle();
    }

    static long id(String name) {
        Cursor cursor = Host.app().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] {"_id"}, "title=?", new String[] {name}, null);
        cursor.moveToFirst();
        long id = cursor.getLong(0);
        cursor.close();
        return id;
    }
}
