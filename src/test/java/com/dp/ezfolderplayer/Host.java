package com.dp.ezfolderplayer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.MediaStoreProvider;

/**
 * The host's part that Robolectric does not play by itself, for the tests and the start: the
 * MediaStore stand-in on a music folder, media info for MediaPlayer, services bound to real
 * instances, started-service intents handed to their services, and the storage permission.
 */
public final class Host {
    private static final Map<Class<?>, Service> services = new HashMap<>();
    private static int startId;

    private Host() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Ends the services of an earlier run, registers the MediaStore stand-in, indexes folder into
     * it, gives MediaPlayer the files' durations and grants the storage permission, as on a phone
     * whose user allowed it. Background tasks (the app's queries) run at once; their results reach
     * the main looper as usual.
     */
    public static MediaStoreProvider mediaStore(File folder) {
        for (Service service : services.values()) {
            service.onDestroy();
        }
        services.clear();
        MediaStoreProvider provider = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        provider.scan(folder);
        ShadowMediaPlayer.setMediaInfoProvider(Host::mediaInfo);
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        return provider;
    }

    private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        return new ShadowMediaPlayer.MediaInfo(3000, 0);
    }

    /** Creates the service, binds its binder for intents with that action, and keeps it. */
    public static <T extends Service> T bind(Class<T> serviceClass, String action) {
        T service = Robolectric.buildService(serviceClass).create().get();
        Intent intent = new Intent(action).setComponent(new ComponentName(app(), serviceClass));
        shadowOf(app()).setComponentNameAndServiceForBindService(
                intent.getComponent(), service.onBind(intent));
        services.put(serviceClass, service);
        return service;
    }

    /** Hands each intent started so far to its service's onStartCommand, creating it if need be. */
    public static void deliverStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            try {
                Class<?> serviceClass = Class.forName(intent.getComponent().getClassName());
                Service service = services.get(serviceClass);
                if (service == null) {
                    service = Robolectric.buildService(serviceClass.asSubclass(Service.class)).create().get();
                    services.put(serviceClass, service);
                }
                service.onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Lets main-looper time pass, running what falls due (handlers, MediaPlayer events). */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Writes a WAV file of silence lasting millis (8 kHz, 8 bit, mono). */
    public static File writeWav(File file, int millis) throws IOException {
        file.getParentFile().mkdirs();
        int dataSize = millis * 8;
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000)
                .putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(dataSize);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(header.array());
            out.write(new byte[dataSize]);
        }
        return file;
    }

    /** The texts of the shown TextViews under view, in layout order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collectTexts(view, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /**
     * The home screen's part Robolectric leaves out: an update for a provider reaches all its
     * placed widgets. Tests of widgets name it in their shadows.
     */
    @Implements(AppWidgetManager.class)
    public static class WidgetHost extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }
}
