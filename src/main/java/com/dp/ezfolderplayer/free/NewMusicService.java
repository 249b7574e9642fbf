/*
 * Runs playback as a media browser service. onCreate builds the library, a queue manager whose
 * listener pushes metadata, shuffle and repeat changes into the media session, the two widgets and
 * the notification, and a playback manager whose session callback receives every transport
 * control. The playback manager calls back into onPlaybackStart, onPlaybackStop, onPlaybackPause
 * and onPlaybackStateUpdated, which move the service in and out of the foreground and mirror state
 * to the session and widgets. Start intents refresh widgets, toggle shuffle, cycle repeat, or are
 * handed to the session as media button events. A delayed message stops the service once the
 * player is idle, and browse and search requests are answered asynchronously from the library.
 */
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
import androidx.core.app.NotificationManagerCompat;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.List;

public class NewMusicService extends MediaBrowserServiceCompat implements PlaybackManager.PlaybackCallback {

    private static final String TAG = AppLog.createTag("NewMusicService");

    /**
     * Re-armed by onStartCommand and onPlaybackStop, and cleared by onPlaybackStart and onDestroy.
     * It holds the service only weakly, so a pending message does not keep a destroyed service
     * reachable.
     */
    private final DelayedStopHandler delayHandler = new DelayedStopHandler(this);

    private MediaIds library;

    private QueueManager queueManager;
    private PlaybackManager playbackManager;
    private MediaSessionCompat mediaSession;

    public NotificationManagerCompat notificationManager;
    private NewAppWidgetProvider4x1 widget4x1 = NewAppWidgetProvider4x1.getInstance();
    private NewAppWidgetProvider4x2 widget4x2 = NewAppWidgetProvider4x2.getInstance();

    @Override
    public void onCreate() {
        super.onCreate();
	    AppLog.debug(TAG, "onCreate");

        library = new MediaIds(this);

        // The listener uses mediaSession and playbackManager, which are assigned further down in
        // onCreate. The queue is therefore only loaded (loadQueue) after both exist.
        queueManager = new QueueManager(this, library, getResources(), new QueueManager.QueueListener() {
            @Override
            public void onMetadataChanged(MediaMetadataCompat metadata) {
                // updateNotification builds from the session, so the new metadata is stored on the
                // session before the notification is rebuilt.
                mediaSession.setMetadata(metadata);
                widget4x1.updateMetadata(NewMusicService.this, null, metadata);
                widget4x2.updateMetadata(NewMusicService.this, null, metadata);
                updateNotification();
            }
            @Override
            public void onMetadataUnavailable() {
                // A queue item with no metadata is reported to clients as a playback state
                // carrying an error message.
                playbackManager.updatePlaybackState(getString(R.string.error_no_metadata));
            }
            @Override
            public void onQueueChanged(String title, List<MediaSessionCompat.QueueItem> queue) {
            }
            @Override
            public void onShuffleChanged(boolean shuffle) {
                // The queue keeps shuffle as a boolean, while the session uses ALL or NONE.
                // toggleShuffle reads this session value back to decide the next step.
                if (shuffle) {
                    mediaSession.setShuffleMode(PlaybackStateCompat.SHUFFLE_MODE_ALL);
                } else {
                    mediaSession.setShuffleMode(PlaybackStateCompat.SHUFFLE_MODE_NONE);
                }
                widget4x2.updateShuffle(NewMusicService.this, null, shuffle);
            }
            @Override
            public void onRepeatChanged(int repeatMode) {
                // The repeat value is a PlaybackStateCompat REPEAT_MODE constant and is passed
                // through unchanged to the session and the 4x2 widget.
                mediaSession.setRepeatMode(repeatMode);
                widget4x2.updateRepeat(NewMusicService.this, null, repeatMode);
            }
        });

        PlayerController playerController = new PlayerController(this, library);
        playbackManager = new PlaybackManager(this, getResources(), library, queueManager, playerController);

        mediaSession = new MediaSessionCompat(this, TAG);
        // Publishing the token lets browser clients connect. The flags route media buttons and
        // transport controls to the playback manager's callback.
        setSessionToken(mediaSession.getSessionToken());
        mediaSession.setCallback(playbackManager.getSessionCallback());
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        Context context = getApplicationContext();
        // Opening the session's activity launches NewFilesActivity. FLAG_UPDATE_CURRENT makes a
        // matching existing PendingIntent take this intent's extras.
        PendingIntent pi = PendingIntent.getActivity(
                context, 99 /*request code*/, new Intent(context, NewFilesActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        mediaSession.setSessionActivity(pi);

        // The saved queue and seek position are restored before the first playback state is
        // published, so that state already reflects them.
        loadQueue();

        playbackManager.updatePlaybackState(null);

        notificationManager = NotificationManagerCompat.from(this);
    }

    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {
        // A null intent skips all dispatch but still re-arms the delayed stop below.
        if (startIntent != null) {
            String action = startIntent.getAction();
	        AppLog.debug(TAG, "onStartCommand() action:" + action);

            // Widget update actions carry the ids of the widgets to redraw from the current
            // session state.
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
                // Any other action, such as a media button intent, is decoded into a key event and
                // delivered to the session callback.
                MediaButtonReceiver.handleIntent(mediaSession, startIntent);
            }
        }

        // Every start command restarts a 30000 ms countdown. START_NOT_STICKY means the system
        // does not recreate the service after killing it.
        delayHandler.removeCallbacksAndMessages(null);
        delayHandler.sendEmptyMessageDelayed(0, 30000L);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
	    AppLog.debug(TAG, "onDestroy");
	    playbackManager.release();
	    playbackManager.handleStopRequest(null);
	    delayHandler.removeCallbacksAndMessages(null);
	    mediaSession.release();
    }

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid,
                                               Bundle rootHints) {
	    AppLog.debug(TAG, "onGetRoot: clientPackageName=" + clientPackageName + "; clientUid=" + clientUid + " ; rootHints=" + rootHints);
	    // To ensure you are not allowing any arbitrary app to browse your app's contents, you
        // need to check the origin:
        if (!clientPackageName.equals(getPackageName())) {
            // If the request comes from an untrusted package, return an empty browser root.
            return new BrowserRoot("__EMPTY_ROOT__", null);
        } else {
            // Starting the service, on top of the client's binding, keeps it alive after the
            // browsing client unbinds.
            startService(new Intent(getApplicationContext(), NewMusicService.class));
            return new BrowserRoot("__ROOT__", null);
        }
    }

    @Override
    public void onLoadChildren(String parentId,
                        final Result<List<MediaBrowserCompat.MediaItem>> result) {
	    AppLog.debug(TAG, "onLoadChildren: parentId=" + parentId);
	    // detach is required before returning when the result is sent later. sendResult in the
	    // library callback completes it.
	    result.detach();
        library.loadChildren(parentId, new MediaIds.LibraryCallback() {
            @Override
            public void onLoaded(List<MediaBrowserCompat.MediaItem> list) {
                result.sendResult(list);
            }
        });
    }

    @Override
    public void onSearch(final String query, final Bundle extras,
                                final Result<List<MediaBrowserCompat.MediaItem>> result) {
	    AppLog.debug(TAG, "onSearch: query=" + query);
	    // As in onLoadChildren, the result is detached and completed when the library search calls
	    // back.
	    result.detach();
        library.search(query, new MediaIds.LibraryCallback() {
            @Override
            public void onLoaded(List<MediaBrowserCompat.MediaItem> list) {
                result.sendResult(list);
            }
        });
    }

    //////////////////////////////////////////////////////////////////////////////////
    // playback callback methods
    //////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onPlaybackStart() {
	    AppLog.debug(TAG, "onPlaybackStart");
	    // Activating the session, cancelling any pending stop and starting the service keep it
	    // running during playback. startForeground uses id 412, the same id updateNotification
	    // posts under, so later updates replace the foreground notification. If no notification
	    // can be built, playback is stopped instead.
	    mediaSession.setActive(true);
	    delayHandler.removeCallbacksAndMessages(null);
	    startService(new Intent(getApplicationContext(), NewMusicService.class));

        Notification notification = updateNotification();
        if (notification != null) {
            startForeground(412, notification);
        } else {
            playbackManager.handleStopRequest("Notification is null");
        }
    }

    @Override
    public void onPlaybackStop() {
	    AppLog.debug(TAG, "onPlaybackStop");
	    mediaSession.setActive(false);
	    delayHandler.removeCallbacksAndMessages(null);
	    delayHandler.sendEmptyMessageDelayed(0, 30000L);
	    // Passing true removes the notification. onPlaybackPause passes false, which keeps it
	    // showing.
	    stopForeground(true);
    }

    @Override
    public void onPlaybackStateUpdated(PlaybackStateCompat state) {
	    AppLog.debug(TAG, "onPlaybackStateUpdated");
	    // The same state goes to the session and both widgets; the null id arguments are passed
	    // through to the widget providers.
	    mediaSession.setPlaybackState(state);
	    widget4x1.updatePlaybackState(this, null, state);
	    widget4x2.updatePlaybackState(this, null, state);
    }

    @Override
    public void onPlaybackPause() {
	    AppLog.debug(TAG, "onPlaybackPause");
	    // The notification is rebuilt for the paused state before the service leaves the
	    // foreground, and it stays posted.
	    updateNotification();
	    stopForeground(false);
    }

	/**
	 * Returns null only when the builder produces nothing. An IllegalStateException from notify is
	 * logged and swallowed, and the built notification is still returned so onPlaybackStart can go
	 * foreground with it.
	 */
	private Notification updateNotification() {
		Notification notif = NotificationBuilder.build(this, mediaSession);
		if (notif == null) {
			return null;
		} else {
			try {
				notificationManager.notify(412, notif);
			} catch (IllegalStateException e) {
				AppLog.debug(TAG, "Failed to display notification.", e);
			}
		}
		return notif;
	}

	public void loadQueue() {
		AppLog.debug(TAG, "loadQueue");
		// Everything is read from the "queue" preferences: shuffle and repeat first, then the
		// queue ids and history indices, each stored as comma-joined text and split on ",", then
		// the current id and finally the seek position, which is handed to the playback manager
		// after the queue is restored.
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
		queueManager.restoreQueue(LongArrays.toArray(ids), currId, indices);
		long seekPos = prefs.getLong("seek_pos", 0L);
		playbackManager.restoreSeekPosition(seekPos);
	}

    private void toggleShuffle() {
	    // The change goes through the session's own controller, so it reaches the playback manager
	    // the same way as an external client's request. Turning shuffle on while repeat is ONE
	    // also switches repeat to ALL; cycleRepeat does the reverse, so these actions never leave
	    // shuffle on together with repeat ONE.
	    if (mediaSession != null) {
		    MediaControllerCompat ctrlr = mediaSession.getController();
		    if (ctrlr != null) {
			    boolean isShuffled = ctrlr.getShuffleMode() == PlaybackStateCompat.SHUFFLE_MODE_ALL;
			    if (! isShuffled) {
				    ctrlr.getTransportControls().setShuffleMode(PlaybackStateCompat.SHUFFLE_MODE_ALL);
				    if (ctrlr.getRepeatMode() == PlaybackStateCompat.REPEAT_MODE_ONE) {
					    ctrlr.getTransportControls().setRepeatMode(PlaybackStateCompat.REPEAT_MODE_ALL);
				    }
				    ToastUtils.show(this, R.string.shuffle_on_notif, Toast.LENGTH_SHORT);
			    } else {
				    ctrlr.getTransportControls().setShuffleMode(PlaybackStateCompat.SHUFFLE_MODE_NONE);
					ToastUtils.show(this, R.string.shuffle_off_notif, Toast.LENGTH_SHORT);
			    }
		    }
	    }
    }

    private void cycleRepeat() {
	    // Cycles NONE → ALL → ONE → NONE. Any other value, such as REPEAT_MODE_GROUP, falls into
	    // the last branch and becomes NONE. Entering ONE also turns shuffle off.
	    if (mediaSession != null) {
		    MediaControllerCompat ctrlr = mediaSession.getController();
		    if (ctrlr != null) {
			    int repeatMode = ctrlr.getRepeatMode();
			    if (repeatMode == PlaybackStateCompat.REPEAT_MODE_NONE) {
				    ctrlr.getTransportControls().setRepeatMode(PlaybackStateCompat.REPEAT_MODE_ALL);
					ToastUtils.show(this, R.string.repeat_all_notif, Toast.LENGTH_SHORT);
			    } else if (repeatMode == PlaybackStateCompat.REPEAT_MODE_ALL) {
				    ctrlr.getTransportControls().setRepeatMode(PlaybackStateCompat.REPEAT_MODE_ONE);
				    if (ctrlr.getShuffleMode() == PlaybackStateCompat.SHUFFLE_MODE_ALL) {
					    ctrlr.getTransportControls().setShuffleMode(PlaybackStateCompat.SHUFFLE_MODE_NONE);
				    }
					ToastUtils.show(this, R.string.repeat_current_notif, Toast.LENGTH_SHORT);
			    } else {
				    ctrlr.getTransportControls().setRepeatMode(PlaybackStateCompat.REPEAT_MODE_NONE);
					ToastUtils.show(this, R.string.repeat_off_notif, Toast.LENGTH_SHORT);
			    }
		    }
	    }
    }

    /**
     * Receives the delayed message sent by the service. The service stops only if it is still
     * reachable, it has a player controller, and that controller reports it is not in use;
     * otherwise the message is dropped and nothing is rescheduled.
     */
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
	                AppLog.debug(TAG, "Ignoring delayed stop since the media player is in use.");
                } else {
	                AppLog.debug(TAG, "Stopping service with delay handler.");
                    svc.stopSelf();
                }
            }
        }
    }
}
