package com.dp.ezfolderplayer.free;

import android.app.Notification;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ab;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.List;

public class NewMusicService extends android.support.v4.media.d implements PlaybackManager.PlaybackCallback {

    private static final String TAG = AppLog.createTag("NewMusicService");

    private final DelayedStopHandler delayHandler = new DelayedStopHandler(this);

    private MediaIds library;

    private QueueManager queueManager;
    private PlaybackManager playbackManager;
    private MediaSessionCompat mediaSession;

    public ab notificationManager;
    private NewAppWidgetProvider4x1 widget4x1 = NewAppWidgetProvider4x1.getInstance();
    private NewAppWidgetProvider4x2 widget4x2 = NewAppWidgetProvider4x2.getInstance();

    @Override
    public void onCreate() {
        super.onCreate();
	    AppLog.log(TAG, "onCreate");

        library = new MediaIds(this);

        queueManager = new QueueManager(this, library, getResources(), new QueueManager.QueueListener() {
            @Override
            public void onMetadataChanged(MediaMetadataCompat metadata) {
                mediaSession.a(metadata);
                widget4x1.updateMetadata(NewMusicService.this, null, metadata);
                widget4x2.updateMetadata(NewMusicService.this, null, metadata);
                updateNotification();
            }
            @Override
            public void onMetadataUnavailable() {
                playbackManager.setErrorMessage(getString(R.string.error_no_metadata));
            }
            @Override
            public void onQueueChanged(String title, List<MediaSessionCompat.QueueItem> queue) {
            }
            @Override
            public void onShuffleChanged(boolean shuffle) {
                if (shuffle) {
                    mediaSession.c(PlaybackStateCompat.SHUFFLE_MODE_ALL);
                } else {
                    mediaSession.c(PlaybackStateCompat.SHUFFLE_MODE_NONE);
                }
                widget4x2.updateShuffle(NewMusicService.this, null, shuffle);
            }
            @Override
            public void onRepeatChanged(int repeatMode) {
                mediaSession.b(repeatMode);
                widget4x2.updateRepeat(NewMusicService.this, null, repeatMode);
            }
        });

        PlayerController playerController = new PlayerController(this, library);
        playbackManager = new PlaybackManager(this, getResources(), library, queueManager, playerController);

        mediaSession = new MediaSessionCompat(this, TAG);
        a(mediaSession.b());
        mediaSession.a(playbackManager.getSessionCallback());
        mediaSession.a(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        Context context = getApplicationContext();
        PendingIntent pi = PendingIntent.getActivity(
                context, 99 /*request code*/, new Intent(context, NewFilesActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        mediaSession.a(pi);

        loadQueue();

        playbackManager.setErrorMessage(null);

        notificationManager = ab.a(this);
    }

    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {
        if (startIntent != null) {
            String action = startIntent.getAction();
	        AppLog.log(TAG, "onStartCommand() action:" + action);

            if ("com.dp.ezfolderplayer.free.action.APPWIDGET_UPDATE_4X1".equals(action)) {
                int[] appWidgetIds = startIntent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
                widget4x1.updateFromSession(this, appWidgetIds, mediaSession);
            } else if ("com.dp.ezfolderplayer.free.action.APPWIDGET_UPDATE_4X2".equals(action)) {
                int[] appWidgetIds = startIntent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
                widget4x2.updateFromSession(this, appWidgetIds, mediaSession);
            } else if ("com.dp.ezfolderplayer.free.action.TOGGLE_SHUFFLE".equals(action)) {
                toggleShuffle();
            } else if ("com.dp.ezfolderplayer.free.action.CYCLE_REPEAT".equals(action)) {
                cycleRepeat();
            } else {
                MediaButtonReceiver.a(mediaSession, startIntent);
            }
        }

        delayHandler.removeCallbacksAndMessages(null);
        delayHandler.sendEmptyMessageDelayed(0, 30000L);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
	    AppLog.log(TAG, "onDestroy");
	    playbackManager.release();
	    playbackManager.reportError(null);
	    delayHandler.removeCallbacksAndMessages(null);
	    mediaSession.a();
    }

    @Override
    public android.support.v4.media.d.a a(String clientPackageName, int clientUid,
                                               Bundle rootHints) {
	    AppLog.log(TAG, "onGetRoot: clientPackageName=" + clientPackageName + "; clientUid=" + clientUid + " ; rootHints=" + rootHints);
	    android.support.v4.media.d.a ret;
	    // To ensure you are not allowing any arbitrary app to browse your app's contents, you
        // need to check the origin:
        if (!clientPackageName.equals(getPackageName())) {
            // If the request comes from an untrusted package, return an empty browser root.
            ret = new android.support.v4.media.d.a("__EMPTY_ROOT__", null);
        } else {
            startService(new Intent(getApplicationContext(), NewMusicService.class));
            ret = new android.support.v4.media.d.a("__ROOT__", null);
        }
	    return ret;
    }

    @Override
    public void a(String parentId,
                        final android.support.v4.media.d.h<List<MediaBrowserCompat.MediaItem>> result) {
	    AppLog.log(TAG, "onLoadChildren: parentId=" + parentId);
	    result.a();
        library.loadChildren(parentId, new MediaIds.LibraryCallback() {
            @Override
            public void onLoaded(List<MediaBrowserCompat.MediaItem> list) {
                result.b(list);
            }
        });
    }

    @Override
    public void a(final String query, final Bundle extras,
                                final android.support.v4.media.d.h<List<MediaBrowserCompat.MediaItem>> result) {
	    AppLog.log(TAG, "onSearch: query=" + query);
	    result.a();
        library.search(query, new MediaIds.LibraryCallback() {
            @Override
            public void onLoaded(List<MediaBrowserCompat.MediaItem> list) {
                result.b(list);
            }
        });
    }

    //////////////////////////////////////////////////////////////////////////////////
    // playback callback methods
    //////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onPlaybackStart() {
	    AppLog.log(TAG, "onPlaybackStart");
	    mediaSession.a(true);
	    delayHandler.removeCallbacksAndMessages(null);
	    startService(new Intent(getApplicationContext(), NewMusicService.class));

        Notification notification = updateNotification();
        if (notification != null) {
            startForeground(412, notification);
        } else {
            playbackManager.reportError("Notification is null");
        }
    }

    @Override
    public void onPlaybackStop() {
	    AppLog.log(TAG, "onPlaybackStop");
	    mediaSession.a(false);
	    delayHandler.removeCallbacksAndMessages(null);
	    delayHandler.sendEmptyMessageDelayed(0, 30000L);
	    stopForeground(true);
    }

    @Override
    public void onPlaybackStateUpdated(PlaybackStateCompat state) {
	    AppLog.log(TAG, "onPlaybackStateUpdated");
	    mediaSession.a(state);
	    widget4x1.updatePlaybackState(this, null, state);
	    widget4x2.updatePlaybackState(this, null, state);
    }

    @Override
    public void onPlaybackPause() {
	    AppLog.log(TAG, "onPlaybackPause");
	    updateNotification();
	    stopForeground(false);
    }

	private Notification updateNotification() {
		Notification notif = NotificationBuilder.build(this, mediaSession);
		if (notif == null) {
			return null;
		} else {
			try {
				notificationManager.a(412, notif);
			} catch (IllegalStateException e) {
				AppLog.log(TAG, "Failed to display notification.", e);
			}
		}
		return notif;
	}

	public void loadQueue() {
		AppLog.log(TAG, "loadQueue");
		SharedPreferences prefs = getSharedPreferences(
				"queue", Context.MODE_PRIVATE);
		boolean shuffleMode = prefs.getBoolean("shuffle_mode", false);
		queueManager.setShuffleMode(shuffleMode);
		int repeatMode = prefs.getInt("repeat_mode", PlaybackStateCompat.REPEAT_MODE_NONE);
		queueManager.setRepeatMode(repeatMode);
		List<Long> ids = ListUtils.splitLongs(
				prefs.getString("queue", ""), ",");
		String currId = prefs.getString("current", null);
		List<Integer> indices = ListUtils.splitInts(
				prefs.getString("history", ""), ",");
		queueManager.restoreQueue(LongArrays.toPrimitive(ids), currId, indices);
		long seekPos = prefs.getLong("seek_pos", 0L);
		playbackManager.restoreSeekPosition(seekPos);
	}

    private void toggleShuffle() {
	    if (mediaSession != null) {
		    MediaControllerCompat ctrlr = mediaSession.c();
		    if (ctrlr != null) {
			    boolean isShuffled = ctrlr.e() == PlaybackStateCompat.SHUFFLE_MODE_ALL;
			    if (! isShuffled) {
				    ctrlr.a().b(PlaybackStateCompat.SHUFFLE_MODE_ALL);
				    if (ctrlr.d() == PlaybackStateCompat.REPEAT_MODE_ONE) {
					    ctrlr.a().a(PlaybackStateCompat.REPEAT_MODE_ALL);
				    }
				    ToastUtils.show(this, R.string.shuffle_on_notif, Toast.LENGTH_SHORT);
			    } else {
				    ctrlr.a().b(PlaybackStateCompat.SHUFFLE_MODE_NONE);
					ToastUtils.show(this, R.string.shuffle_off_notif, Toast.LENGTH_SHORT);
			    }
		    }
	    }
    }

    private void cycleRepeat() {
	    if (mediaSession != null) {
		    MediaControllerCompat ctrlr = mediaSession.c();
		    if (ctrlr != null) {
			    int repeatMode = ctrlr.d();
			    if (repeatMode == PlaybackStateCompat.REPEAT_MODE_NONE) {
				    ctrlr.a().a(PlaybackStateCompat.REPEAT_MODE_ALL);
					ToastUtils.show(this, R.string.repeat_all_notif, Toast.LENGTH_SHORT);
			    } else if (repeatMode == PlaybackStateCompat.REPEAT_MODE_ALL) {
				    ctrlr.a().a(PlaybackStateCompat.REPEAT_MODE_ONE);
				    if (ctrlr.e() == PlaybackStateCompat.SHUFFLE_MODE_ALL) {
					    ctrlr.a().b(PlaybackStateCompat.SHUFFLE_MODE_NONE);
				    }
					ToastUtils.show(this, R.string.repeat_current_notif, Toast.LENGTH_SHORT);
			    } else {
				    ctrlr.a().a(PlaybackStateCompat.REPEAT_MODE_NONE);
					ToastUtils.show(this, R.string.repeat_off_notif, Toast.LENGTH_SHORT);
			    }
		    }
	    }
    }

    private static class DelayedStopHandler extends Handler {
        private final WeakReference<NewMusicService> service;

        private DelayedStopHandler(NewMusicService svc) {
            this.service = new WeakReference<>(svc);
        }

        @Override
        public void handleMessage(Message msg) {
	        NewMusicService svc = service.get();
            if (svc != null && svc.playbackManager.getPlayerController() != null) {
                if (svc.playbackManager.getPlayerController().isInUse()) {
	                AppLog.log(TAG, "Ignoring delayed stop since the media player is in use.");
                } else {
	                AppLog.log(TAG, "Stopping service with delay handler.");
                    svc.stopSelf();
                }
            }
        }
    }
}
