package com.dp.ezfolderplayer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.media.MediaMetadata;
import android.media.session.ISessionCallback;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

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

import standin.BillingService;
import standin.MediaStoreProvider;

import static org.robolectric.util.reflector.Reflector.reflector;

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
        for (Session session : Session.SESSIONS.values()) {
            session.controllers.clear();
        }
        Session.SESSIONS.clear();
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

    /** Maps the bind of Google Play's billing service to the billing stand-in (listed as that service). */
    public static BillingService billing() {
        BillingService service = Robolectric.buildService(BillingService.class).create().get();
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = BillingService.class.getName();
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(intent, info);
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name), service.onBind(intent));
        return service;
    }

    /** Hands each intent started so far to its service's onStartCommand, creating it if need be. */
    public static void deliverStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (intent.getComponent() == null) {
                continue; // Robolectric records binds too; one by package (the billing service's) starts nothing here
            }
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

    /** A finger's tap on the middle of the view, given to its window as the screen would. */
    public static void touch(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        View window = view.getRootView();
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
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
     * Robolectric has no media session service and no widget host. With these shadows (named in the
     * tests' robolectric.properties) the host plays their part: a MediaController reads what its
     * MediaSession set, gets its callbacks, and sends its controls and media buttons to the session's
     * callback binder; an update for a provider reaches its placed widgets and partial widget updates
     * are applied onto the widget's views.
     */
    @Implements(MediaSession.class)
    public static class Session {
        static final Map<MediaSession.Token, Session> SESSIONS = new HashMap<>();
        @RealObject MediaSession real;
        MediaMetadata metadata;
        final List<MediaController> controllers = new ArrayList<>();

        @Implementation
        protected void setCallback(MediaSession.Callback callback, Handler handler) {
            SESSIONS.put(real.getSessionToken(), this);
            reflector(SessionReflector.class, real).setCallback(callback, handler);
        }

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            this.metadata = metadata;
            post(3, metadata); // MediaController's MSG_UPDATE_METADATA
        }

        @Implementation
        protected void setPlaybackState(PlaybackState state) {
            reflector(SessionReflector.class, real).setPlaybackState(state);
            post(2, state); // MSG_UPDATE_PLAYBACK_STATE
        }

        private void post(int what, Object value) {
            for (MediaController controller : controllers) {
                reflector(ControllerReflector.class, controller).postMessage(what, value, null);
            }
        }

        static Session of(MediaController controller) {
            return SESSIONS.get(controller.getSessionToken());
        }

        void call(Command command) {
            try {
                command.run(reflector(SessionReflector.class, real).getCbStub(), app().getPackageName(),
                        Process.myPid(), Process.myUid());
            } catch (RemoteException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    interface Command {
        void run(ISessionCallback session, String pkg, int pid, int uid) throws RemoteException;
    }

    @Implements(MediaController.class)
    public static class Controller {
        @RealObject MediaController real;

        @Implementation
        protected MediaMetadata getMetadata() {
            return Session.of(real).metadata;
        }

        @Implementation
        protected PlaybackState getPlaybackState() {
            return reflector(SessionReflector.class, Session.of(real).real).getPlaybackState();
        }

        @Implementation
        protected void registerCallback(MediaController.Callback callback, Handler handler) {
            Session.of(real).controllers.add(real);
            reflector(ControllerReflector.class, real).registerCallback(callback, handler);
        }

        @Implementation
        protected boolean dispatchMediaButtonEvent(KeyEvent event) {
            Session.of(real).call((s, p, pid, uid) -> s.onMediaButton(p, pid, uid,
                    new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, event), 0, null));
            return true;
        }
    }

    @Implements(MediaController.TransportControls.class)
    public static class Transport {
        @RealObject MediaController.TransportControls real;

        private void call(Command command) {
            Session.of(reflector(TransportReflector.class, real).getController()).call(command);
        }

        @Implementation
        protected void play() {
            call((s, p, pid, uid) -> s.onPlay(p, pid, uid));
        }

        @Implementation
        protected void pause() {
            call((s, p, pid, uid) -> s.onPause(p, pid, uid));
        }

        @Implementation
        protected void stop() {
            call((s, p, pid, uid) -> s.onStop(p, pid, uid));
        }

        @Implementation
        protected void skipToNext() {
            call((s, p, pid, uid) -> s.onNext(p, pid, uid));
        }

        @Implementation
        protected void skipToPrevious() {
            call((s, p, pid, uid) -> s.onPrevious(p, pid, uid));
        }

        @Implementation
        protected void playFromMediaId(String mediaId, Bundle extras) {
            call((s, p, pid, uid) -> s.onPlayFromMediaId(p, pid, uid, mediaId, extras));
        }

        @Implementation
        protected void sendCustomAction(String action, Bundle args) {
            call((s, p, pid, uid) -> s.onCustomAction(p, pid, uid, action, args));
        }
    }

    @Implements(AppWidgetManager.class)
    public static class Widgets extends ShadowAppWidgetManager {
        /** An update for a provider reaches all its placed widgets. */
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }

        @Implementation
        protected void partiallyUpdateAppWidget(int[] appWidgetIds, RemoteViews views) {
            for (int id : appWidgetIds) {
                views.reapply(app(), getViewFor(id));
            }
        }
    }

    @ForType(MediaSession.class)
    interface SessionReflector {
        @Direct
        void setCallback(MediaSession.Callback callback, Handler handler);

        @Direct
        void setPlaybackState(PlaybackState state);

        @Accessor("mPlaybackState")
        PlaybackState getPlaybackState();

        @Accessor("mCbStub")
        ISessionCallback getCbStub();
    }

    @ForType(MediaController.class)
    interface ControllerReflector {
        @Direct
        void registerCallback(MediaController.Callback callback, Handler handler);

        void postMessage(int what, Object obj, Bundle data);
    }

    @ForType(MediaController.TransportControls.class)
    interface TransportReflector {
        @Accessor("this$0")
        MediaController getController();
    }
}
