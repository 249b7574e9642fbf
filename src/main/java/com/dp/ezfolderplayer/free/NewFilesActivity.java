/*
 * Shows a folder-by-folder list of media items loaded from a media browser service, and lets the
 * user browse into folders, play a song with its folder's playable songs as the queue, play a
 * whole folder, or select several rows and play them together. Browsing is asynchronous:
 * browsePath subscribes to a path, and the subscription callback hands the loaded children to
 * showFolder, which swaps the adapter's items, restores a saved scroll position and plays any
 * pending song. A path that cannot be browsed yet is held in pendingPath and browsed when the
 * media controller connects or when the player sheet settles collapsed. The activity also hosts a
 * navigation drawer, a bottom player sheet shown only while the controller has both metadata and a
 * playback state, a sleep-timer label fed by local broadcasts, and a banner ad that is removed
 * once the billing inventory reports the purchase.
 */
package com.dp.ezfolderplayer.free;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.navigation.NavigationView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import com.dp.ezfolderplayer.AboutDialogFragment;
import com.dp.ezfolderplayer.ThemeUtils;
import com.dp.ezfolderplayer.free.commerce.billing.BillingHelper;
import com.dp.ezfolderplayer.free.commerce.billing.BillingInventory;
import com.dp.ezfolderplayer.free.commerce.billing.BillingResult;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own listener for preference changes, list row clicks and callbacks from the bottom
 * player fragment.
 */
public class NewFilesActivity extends BaseActivity implements 
		OnSharedPreferenceChangeListener,
		MediaItemAdapter.ItemClickListener,
		BottomPlayerFragment.BottomPlayerListener {
	
	private static final String TAG = AppLog.createTag("NewFilesActivity");
	
	/**
	 * The "general" preferences file; this activity registers as a change listener in onCreate and
	 * unregisters in onDestroy.
	 */
	private SharedPreferences preferences;
	/**
	 * Read only in onCreate; a change to this key recreates the activity, so the value never
	 * outlives the setting.
	 */
	private String initialFolder;
	
	private AppBarLayout appBarLayout;
	/**
	 * True only while the app bar offset is exactly 0; the list's scroll listener uses it to
	 * decide when pull-to-refresh may be re-enabled.
	 */
	private boolean isAppBarExpanded;
	private Toolbar toolbar;
	private SwipeRefreshLayout swipeRefreshLayout;
	private LinearLayout mainLayout;
	private TextView pathText;
	private LinearLayout progressLayout;
	private TextView emptyText;
	private MediaItemAdapter mediaAdapter;
	private RecyclerView recyclerView;
	/**
	 * Folder to browse once that becomes possible; set by view intents and goToFolder, and cleared
	 * right after it is browsed.
	 */
	private String pendingPath;
	/**
	 * Song from a view intent, played only after its parent folder's listing arrives, because
	 * playFromSong builds the queue from the adapter's items.
	 */
	private MediaItem pendingMediaItem;
	/**
	 * Null until the first listing is shown; showFolder is the only place that sets it.
	 */
	private String currentPath;
	/**
	 * Maps a folder path to {first visible adapter position, top pixel offset of that row}, saved
	 * when browsing into a subfolder and removed when restored.
	 */
	private Map<String, int[]> scrollPositions = new HashMap<String, int[]>();
	
	private FrameLayout bottomSheetContainer;
	private BottomSheetBehavior bottomSheetBehavior; 
	private BottomPlayerFragment bottomPlayerFragment;
	private Space placeholderSpace;

	private boolean multiSelectMode;
	private LinearLayout multiSelectContainer;
	private ImageButton multiSelectAllButton;
	/**
	 * Running total of songs across the selected rows, where a folder row counts as the number of
	 * audio ids it holds.
	 */
	private int selectedSongCount;
	/**
	 * Set by the select-all button; while true, a second press of that button leaves multi-select
	 * mode.
	 */
	private boolean allSelected;
	private TextView multiSelectDesc;
	private ImageButton multiSelectPlayButton;
	
	private DrawerLayout drawerLayout;
	private NavigationView navigationView;
	private ActionBarDrawerToggle drawerToggle;
	/**
	 * -1 means no drawer action is waiting; the chosen item is acted on only after the drawer
	 * finishes closing.
	 */
	private int selectedDrawerItemId = -1;
	private boolean equalizerAvailable;

	private BillingHelper billingHelper;
	/**
	 * Null while no banner exists; loadAd creates it and destroyAd clears it, so the null check in
	 * the inventory listener prevents a second banner.
	 */
	private AdView adView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AppLog.debug(TAG, "onCreate");
		
		preferences = getSharedPreferences("general", MODE_PRIVATE);
		preferences.registerOnSharedPreferenceChangeListener(this);
		initialFolder = preferences.getString("initial_folder", AppDefaults.INITIAL_FOLDER);
		
		// The theme must be applied before super.onCreate and setContentView, otherwise the
		// inflated views would keep the manifest theme.
		setTheme(ThemeUtils.getThemeStyle(
				preferences.getString("background_color", "dark"), 
				preferences.getString("theme_color", "deep_blue_grey")));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_files);
		
		appBarLayout = (AppBarLayout) findViewById(R.id.appBarLayout);
		
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		
		// Computed before setupDrawer because it decides whether the drawer's equalizer item is
		// visible; the bottom player also reads it through isEqualizerAvailable.
		equalizerAvailable = AudioEffects.hasEqualizer(this);
		setupDrawer(equalizerAvailable);
		
		mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
		pathText = (TextView) findViewById(R.id.textView_path);
		progressLayout = (LinearLayout) findViewById(R.id.ll_progress);
		emptyText = (TextView) findViewById(R.id.textView_empty);
		
		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
            	// Reloads the folder on screen; if nothing has loaded yet, currentPath is null and
            	// browsePath just stops the spinner.
            	browsePath(currentPath);
            }
        });
		swipeRefreshLayout.setColorSchemeResources(
	    		android.R.color.holo_green_dark,
	            android.R.color.holo_red_dark,
	            android.R.color.holo_blue_dark,
	            android.R.color.holo_orange_dark);
		appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
			@Override
			public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
				// Pull-to-refresh is switched off as soon as the app bar starts to collapse,
				// unless a refresh is running; the scroll listener switches it back on only when
				// the bar is fully expanded and the list is idle.
				if (verticalOffset == 0) {
					isAppBarExpanded = true;
				} else {
					isAppBarExpanded = false;
					if (swipeRefreshLayout.isEnabled() && !swipeRefreshLayout.isRefreshing()) {
                        swipeRefreshLayout.setEnabled(false);
                    }
				}
			}
        });
		
		mediaAdapter = new MediaItemAdapter(this);
		mediaAdapter.setItemClickListener(this);
		recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
	    recyclerView.setAdapter(mediaAdapter);
	    recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
	    recyclerView.setLayoutManager(new LinearLayoutManager(this));
	    ((SimpleItemAnimator)recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
	    // With no view cache, rows scrolled back into view are rebound, which fits
	    // refreshVisibleItems notifying only the visible range.
	    recyclerView.setItemViewCacheSize(0);
	    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (isAppBarExpanded && newState == RecyclerView.SCROLL_STATE_IDLE) {
                    swipeRefreshLayout.setEnabled(true);
                }
            }
        });
	    LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(this, R.anim.layout_animation_fall_down);
	    // The fall-down animation runs each time showFolder calls scheduleLayoutAnimation on a new
	    // listing.
	    recyclerView.setLayoutAnimation(controller);
	    
	    placeholderSpace = (Space) findViewById(R.id.space_placeholder);
	    
	    setupBottomSheet();
	    setupMultiSelect();
	    
	    // Only records pending state; the folder is actually browsed when the media controller
	    // connects.
	    handleIntent(getIntent());
	}

	@Override
	protected void onMediaControllerConnected(MediaControllerCompat mediaController) {
		AppLog.debug(TAG, "onMediaControllerConnected");

		// A pending path from an intent takes priority over the initial folder; when neither
		// applies and a listing is already shown, nothing is reloaded.
		if (pendingPath != null) {
    		browsePath(pendingPath);
    		pendingPath = null;
    	} else if (currentPath == null) {
    		browsePath(initialFolder);
    	}
		
		// Brings the session id, the visible rows and the sheet in line with the player's current
		// state, which may have changed while disconnected.
		updateAudioSessionId();
		refreshVisibleItems();
		if (isPlaybackActive()) {
			showBottomSheet();
		} else {
			hideBottomSheet();
		}
		if (bottomPlayerFragment != null) {
			bottomPlayerFragment.onConnected();
		}
	}

	@Override
	protected void onDestroy() {
		AppLog.debug(TAG, "onDestroy");
		// Paired with the registration in onCreate; ad and billing helper are released here too.
		preferences.unregisterOnSharedPreferenceChangeListener(this);
		destroyAd();
		disposeBilling();
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		AppLog.debug(TAG, "onNewIntent");
		setIntent(intent);
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
		// A view intent carries a MediaItem under "item": a folder is browsed directly, while a
		// song causes its parent folder to be browsed and the song to be played once that listing
		// loads.
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			MediaItem item = intent.getParcelableExtra("item");
			if (item != null) {
				String path = item.getMediaId();
	    		AppLog.debug(TAG, "ACTION_VIEW path=" + path);
	    		if (item.isBrowsable()) {
	    			pendingPath = path;
	    		} else {
	    			pendingMediaItem = item;
	    			pendingPath = new File(path).getParent();
	    		}
			}
		}
	}
	
	@Override
	protected void onStart() {
		AppLog.debug(TAG, "onStart");
		super.onStart();
		// Registered in onStart and unregistered in onStop, so timer broadcasts update the drawer
		// title only while the activity is visible.
		registerTimerReceiver();
		// Ticks sent while stopped were missed, so the title is rebuilt from the timer's current
		// remaining time.
		long remaining = SleepTimer.getRemaining();
		if (remaining > 0) {
			setTimerTitle(SleepTimer.getRemaining());
		} else {
			resetTimerTitle();
		}
	}

	@Override
	protected void onStop() {
		AppLog.debug(TAG, "onStop");
		super.onStop();
		unregisterTimerReceiver();
	}

	@Override
	protected void onResume() {
		AppLog.debug(TAG, "onResume");
		super.onResume();
		resumeAd();
		// The first call creates the billing helper; later calls re-query the inventory so the ad
		// follows the latest purchase state.
		queryPurchases();
	}

	@Override
	protected void onPause() {
		AppLog.debug(TAG, "onPause");
		super.onPause();
		pauseAd();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_new_files, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		case R.id.menu_search:
			openSearch();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	public void onBackPressed() {
		// Back is consumed in this order: close drawer, leave multi-select, collapse the expanded
		// sheet, then go up a folder. With initial folder /music and current /music/a/b, two
		// presses show /music/a then /music, and a third finishes the activity.
		if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
			drawerLayout.closeDrawer(GravityCompat.START);
		} else if (multiSelectMode) {
			exitMultiSelect();
		} else if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
			bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
		} else if (currentPath == null || currentPath.equals(initialFolder) || currentPath.equals(AppDefaults.ROOT_PATH)) {
			finish();
		} else {
			browsePath(new File(currentPath).getParent());
		}
	}  

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// From Lollipop on every key goes to the superclass; before that, media buttons are
		// forwarded to the media controller here.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			result = super.onKeyDown(keyCode, event);
		} else {
			switch (keyCode) {
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			case KeyEvent.KEYCODE_HEADSETHOOK:
			case KeyEvent.KEYCODE_MEDIA_PLAY:
			case KeyEvent.KEYCODE_MEDIA_PAUSE:
			case KeyEvent.KEYCODE_MEDIA_STOP:
			case KeyEvent.KEYCODE_MEDIA_NEXT:
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
				MediaControllerCompat mediaController = getMediaControllerCompat();
				if (mediaController != null) {
					mediaController.dispatchMediaButtonEvent(event);
					result = true;
					// The break sits inside the null check, so with no controller the media key
					// falls through to the default branch and goes to the superclass.
					break;
				}
			default:
				result = super.onKeyDown(keyCode, event);
				break;
			}
		}
		return result;
	}
	
	private void browsePath(String path) {
		AppLog.debug(TAG, "browse: path=" + path);
		// Covers a null path as well as an empty one, for example a refresh before any folder has
		// loaded; the spinner is stopped so it does not spin forever.
		if (TextUtils.isEmpty(path)) {
			AppLog.warn(TAG, "Browse path is empty.");
			if (swipeRefreshLayout.isRefreshing()) {
				swipeRefreshLayout.setRefreshing(false);
			}
			return;
		}
		if (mediaBrowser != null) {
			// The progress overlay is shown only when the pull-to-refresh spinner is not already
			// showing.
			if (!swipeRefreshLayout.isRefreshing()) {
				progressLayout.setVisibility(View.VISIBLE);
			}
			if (currentPath != null) {
				mediaBrowser.unsubscribe(currentPath); // else a reconnect reloads it over this one
			}
			// Dropping any existing subscription on the target path first makes a refresh of the
			// current folder start a new subscription.
			mediaBrowser.unsubscribe(path);
			mediaBrowser.subscribe(path, browseCallback);
		}
	}
	
	private MediaBrowserCompat.SubscriptionCallback browseCallback = new MediaBrowserCompat.SubscriptionCallback() {
		@Override
		public void onChildrenLoaded(String parentId, List<MediaItem> children) {
			// The loaded parent id becomes currentPath in showFolder.
			showFolder(parentId, children);
		}
		@Override
		public void onError(String parentId) {
			AppLog.error(TAG, "onError");
			// Both indicators are cleared, while the previous listing and currentPath stay as they
			// were.
			swipeRefreshLayout.setRefreshing(false);
			progressLayout.setVisibility(View.GONE);
		}
	}; 
	
	private void showFolder(String path, List<MediaItem> items) {
		if (multiSelectMode) {
			exitMultiSelect(); // the selected positions are the old listing's
		}
		currentPath = path;
		pathText.setText(currentPath);
		
		mediaAdapter.setItems(items);
		mediaAdapter.setLastPosition(0);
		mediaAdapter.notifyDataSetChanged();
		recyclerView.setAdapter(mediaAdapter);

	    recyclerView.scheduleLayoutAnimation();
	    // Stops whichever indicator browsePath started: the spinner for a pull refresh, otherwise
	    // the overlay.
	    if (swipeRefreshLayout.isRefreshing()) {
			swipeRefreshLayout.setRefreshing(false);
		} else {
			progressLayout.setVisibility(View.GONE);
		}
	    if (mediaAdapter.getItemCount() > 0) {
	    	emptyText.setVisibility(View.GONE);
	    } else {
	    	emptyText.setVisibility(View.VISIBLE);
	    }
	    
	    // Runs after the new items are in the adapter, so the saved position refers to this
	    // listing; unsaved folders start at the top.
	    restoreScrollPosition();
	    
	    // The queue for a pending song comes from the adapter, so it can only be played after its
	    // folder's items are set.
	    if (pendingMediaItem != null) {
	    	playFromSong(pendingMediaItem);
	    	pendingMediaItem = null;
	    }
	}
	
	private void saveScrollPosition() {
		// The list may have no child views yet
	    int offset = 0;
	    View topView = recyclerView.getChildAt(0);
	    if (topView != null) {
	    	offset = topView.getTop();
	    }
	    // Example: if row 12 is first visible with its top 40 pixels above the list, {12, -40} is
	    // stored under the current path and restored on return.
	    int position = ((LinearLayoutManager)recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
	    int[] value = new int[] {position, offset};
		scrollPositions.put(currentPath, value);
		AppLog.debug(TAG, "addBackStack position:" + value[0] + " offset:" + value[1]);
	}
	
	private void restoreScrollPosition() {
		int[] value = scrollPositions.get(currentPath);
		if (value != null) {
			((LinearLayoutManager)recyclerView.getLayoutManager()).scrollToPositionWithOffset(value[0], value[1]);
			// Removed once used, so a later visit to the same folder by another route starts at
			// the top.
			scrollPositions.remove(currentPath);
			AppLog.debug(TAG, "restoreBackStack found, scroll to position:" + value[0] + " offset:" + value[1]);
		} else {
			((LinearLayoutManager)recyclerView.getLayoutManager()).scrollToPosition(0);
			AppLog.debug(TAG, "restoreBackStack not found, scroll to top.");
		}
	}
	
	private void clearScrollPositions() {
		AppLog.debug(TAG, "clearBackStack");
		// Only the drawer's jump to the initial folder clears all saved positions at once.
		scrollPositions.clear();
	}
	
	@Override
	public void onIconClick(int position) {
		AppLog.debug(TAG, "onIconClick:" + position);
		
		// An icon tap plays (a folder plays all its songs, a song plays with its folder), while a
		// row tap browses into folders.
		if (multiSelectMode) {
			toggleSelection(position);
		} else {
			MediaItem item = mediaAdapter.getItem(position);
			if (item.isBrowsable()) {
				playFolder(item);
			} else {
				playFromSong(item);
			}
		}
	}

	@Override
	public void onItemClick(int position) {
		AppLog.debug(TAG, "onItemClick:" + position);
		
		if (multiSelectMode) {
			toggleSelection(position);
		} else {
			MediaItem item = mediaAdapter.getItem(position);
			if (item.isBrowsable()) {
				// The current folder's position is saved before leaving it, so pressing back
				// returns to the same spot.
				saveScrollPosition();
				browsePath(item.getMediaId());
			} else {
				playFromSong(item);
			}
		}
	}

	@Override
	public boolean onIconLongClick(int position) {
		AppLog.debug(TAG, "onIconLongClick:" + position);
		// A long press both starts multi-select and selects the pressed row; returning true
		// consumes the event so no click follows.
		if (!multiSelectMode) {
			enterMultiSelect();
		}
		toggleSelection(position);
		return true;
	}

	@Override
	public boolean onItemLongClick(int position) {
		AppLog.debug(TAG, "onItemLongClick:" + position);
		if (!multiSelectMode) {
			enterMultiSelect();
		}
		toggleSelection(position);
		return true;
	}
	
	private void playFromSong(MediaItem item) {
		// The queue is the audio id of every playable item in the current listing, in adapter
		// order. Example: listing [folder, song id 7, song id 9], tapping the second song sends
		// queue [7, 9] with media id "9".
		List<Long> queue = new ArrayList<Long>();
		for (MediaItem next : mediaAdapter.getItems()) {
			if (next.isPlayable()) {
				queue.add(MediaIds.getAudioId(next.getDescription()));
			}
		}
		long[] queueArray = LongArrays.toArray(queue);
		// Nothing playable in the listing means nothing is sent to the player.
		if (queueArray == null || queueArray.length == 0) {
			return;
		}
		if (!queue.contains(MediaIds.getAudioId(item.getDescription()))) {
			return; // the song left the folder since it was found
		}

		String mediaId = String.valueOf(MediaIds.getAudioId(item.getDescription()));
		Bundle extras = new Bundle();
		extras.putLongArray("audio_id_array", queueArray);
		// The player gets the tapped song's id and the whole folder queue under "audio_id_array".
		getTransportControls().playFromMediaId(mediaId, extras);
	}
	
	private void playFolder(MediaItem item) {
		// A folder's audio ids come from its item description; the fixed media id is sent with
		// those ids as extras.
		long[] audioIdArray = MediaIds.getFolderAudioIds(item.getDescription());
		if (audioIdArray == null || audioIdArray.length == 0) {
			return;
		}
		Bundle extras = new Bundle();
		extras.putLongArray("audio_id_array", audioIdArray);
		getTransportControls().playFromMediaId("__PLAY_FOLDER__", extras);
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// These three keys are read only in onCreate (folder and theme), so recreating the
		// activity is how a change takes effect.
		if (key.equals("initial_folder")) {
			AppLog.debug(TAG, "KEY_INITIAL_FOLDER Changed!");
			recreate();
		} else if (key.equals("theme_color")) {
			AppLog.debug(TAG, "KEY_THEME_COLOR Changed!");
			recreate();
		} else if (key.equals("background_color")) {
			AppLog.debug(TAG, "KEY_BACKGROUND_COLOR Changed!");
			recreate();
		}
	}

	@Override
	protected void onPlaybackStateChanged(PlaybackStateCompat state) {
		updateAudioSessionId();
		// Rows are rebound so their display matches the new playback state.
		refreshVisibleItems();
		if (isPlaybackActive()) {
			showBottomSheet();			
		} else {
			hideBottomSheet();
		}
	}

	@Override
	protected void onMetadataChanged(MediaMetadataCompat metadata) {
		// The sheet's visibility depends on metadata as well as state, so it is rechecked here
		// too.
		if (isPlaybackActive()) {
			showBottomSheet();			
		} else {
			hideBottomSheet();
		}
	}
	
	private void setupBottomSheet() {
		bottomSheetContainer = (FrameLayout) findViewById(R.id.bottom_sheet_container);
		bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetContainer);
		bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
			@Override
			public void onStateChanged(View bottomSheet, int newState) {
				/*
				 * Int type BottomSheetBehavior.STATE_COLLAPSED: 0x00000004
				 * Int type BottomSheetBehavior.STATE_EXPANDED: 0x00000003
				 * Int type BottomSheetBehavior.STATE_HIDDEN: 0x00000005
				 * Int type BottomSheetBehavior.STATE_DRAGGING: 0x00000001
				 * Int type BottomSheetBehavior.STATE_SETTLING: 0x00000002
				 */
				if (newState == BottomSheetBehavior.STATE_COLLAPSED && pendingPath != null) {
					browsePath(pendingPath);
					pendingPath = null;
				}
			}

			@Override
			public void onSlide(View bottomSheet, float slideOffset) {
				if (bottomPlayerFragment != null) {
					bottomPlayerFragment.onSlide(slideOffset);
				}
				// The list is hidden only when the sheet is fully expanded and covers it; any
				// other offset keeps it visible.
				if (slideOffset == 1.0f) {
					// Expanded
					hideMainLayout();
				} else if (slideOffset == 0.0f) {
					// Collapsed
					showMainLayout();
				} else {
					showMainLayout();
				}
			}
		});
		bottomPlayerFragment = new BottomPlayerFragment();
		// A new player fragment is added to the sheet container on each onCreate.
		getSupportFragmentManager().beginTransaction().add(R.id.bottom_sheet_container, bottomPlayerFragment).commit();
	}
	
	private void hideMainLayout() {
		mainLayout.setVisibility(View.INVISIBLE);
	}
	
	private void showMainLayout() {
		// Skips the call when already visible, since onSlide calls this on every frame of a drag.
		if (mainLayout.getVisibility() != View.VISIBLE) {
			mainLayout.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void toggleBottomSheet() {
		if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
			bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
		} else {
			bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
		}
	}
	
	@Override
	public boolean isEqualizerAvailable() {
		return equalizerAvailable;
	}
	
	@Override
	public void openEqualizer() {
		// Uses the session id last read from the playback state extras.
		AudioEffects.openEqualizer(this, audioSessionId);
	}
	
	@Override
	public void goToFolder(String path) {
		if (path != null) {
			// The path is a song's; its parent folder is browsed. Example: "/music/a/s.mp3" gives
			// "/music/a", and nothing is reloaded if that folder is already on screen.
			pendingPath = new File(path).getParent();
			// Already showing that folder
			if (pendingPath.equals(currentPath)) {
				pendingPath = null;
			}
		}
		// Collapsing the sheet triggers the browse of pendingPath through the sheet callback.
		bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
	}
	
	/**
	 * Zero until a playback state with extras has been seen; keeps the last value when a state has
	 * no extras.
	 */
	private int audioSessionId;
	
	private void updateAudioSessionId() {
		MediaControllerCompat mediaController = getMediaControllerCompat();
		if (mediaController != null) {
			PlaybackStateCompat state = mediaController.getPlaybackState();
			if (state != null && state.getExtras() != null) {
				audioSessionId = state.getExtras().getInt("audio_session_id", 0);
			}
		}
	}
	
	private void refreshVisibleItems() {
		// Only rows currently laid out are notified; others are rebound when they scroll into
		// view.
		int start = ((LinearLayoutManager)recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
		int end = ((LinearLayoutManager)recyclerView.getLayoutManager()).findLastVisibleItemPosition();
		for (int i = start; i <= end; i++) {
			mediaAdapter.notifyItemChanged(i);
		}
	}
	
	private boolean isPlaybackActive() {
		MediaControllerCompat mediaController = getMediaControllerCompat();
		// True when the controller has both metadata and a playback state, whether or not anything
		// is actually playing.
		return mediaController != null
				&& mediaController.getMetadata() != null
				&& mediaController.getPlaybackState() != null;
	}
	
	private void showBottomSheet() {
		// The placeholder space is shared with the multi-select bar; exitMultiSelect hides it only
		// when this sheet is gone.
		bottomSheetContainer.setVisibility(View.VISIBLE);
		placeholderSpace.setVisibility(View.VISIBLE);
	}
	
	private void hideBottomSheet() {
		bottomSheetContainer.setVisibility(View.GONE);
		placeholderSpace.setVisibility(View.GONE);
	}
	
	private void setupMultiSelect() {
		multiSelectContainer = (LinearLayout) findViewById(R.id.multi_select_container);
		
		multiSelectAllButton = (ImageButton) findViewById(R.id.multi_select_all);
		multiSelectAllButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A second press of select-all clears the whole selection and leaves multi-select
				// mode.
				if (allSelected) {
					exitMultiSelect();
				} else {
					// Only unselected rows are toggled, so each row's songs are added to the count
					// once. Example: 3 rows with 1 selected toggles the other 2.
					allSelected = true;
					for (int i = 0; i < mediaAdapter.getItemCount(); i++) {
						if (!mediaAdapter.isSelected(i)) {
							toggleSelection(i);
						}
					}
				}
			}
		});
		multiSelectDesc = (TextView) findViewById(R.id.multi_select_desc);
		multiSelectPlayButton = (ImageButton) findViewById(R.id.multi_select_play);
		multiSelectPlayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Plays before exiting, because exitMultiSelect clears the adapter's selection
				// that playSelected reads.
				playSelected();
				exitMultiSelect();
			}
		});
	}
	
	private void toggleSelection(int position) {
		mediaAdapter.toggleSelection(position);
		updateSelectionIcon(position);
		// Deselecting the last selected row leaves multi-select mode and resets the count.
		if (mediaAdapter.getSelectedCount() == 0) {
			exitMultiSelect();
		} else {
			MediaItem item = mediaAdapter.getItem(position);
			int count;
			// A folder row counts as its number of audio ids, a song as 1. Example: selecting a
			// 5-song folder and one song gives 6; deselecting the song gives 5.
			if (item.isBrowsable()) {
				long[] audioIdArray = MediaIds.getFolderAudioIds(item.getDescription());
				count = (audioIdArray != null) ? audioIdArray.length : 0;
			} else {
				count = 1;
			}
			if (mediaAdapter.isSelected(position)) {
				selectedSongCount += count;
			} else {
				selectedSongCount -= count;
			}
			// The plural resource picks singular or plural text from the same count it shows.
			multiSelectDesc.setText(getResources().getQuantityString(
					R.plurals.Nsongs, selectedSongCount, selectedSongCount));
		}
	}
	
	private void updateSelectionIcon(int position) {
		int start = ((LinearLayoutManager)recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
		int end = ((LinearLayoutManager)recyclerView.getLayoutManager()).findLastVisibleItemPosition();
		// Only visible rows have a view holder whose icon can be updated directly; off-screen rows
		// show their state when rebound.
		if (position >= start && position <= end) {
			ImageView icon = (ImageView) recyclerView.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.imageView_icon);
			mediaAdapter.updateIcon(icon);
		}
	}
	
	private void playSelected() {
		List<Long> queue = new ArrayList<Long>();
		// Follows the adapter's selected positions, expanding each folder into all its audio ids
		// and appending each song's id.
		for (int i = 0; i < mediaAdapter.getSelectedCount(); i++) {
			MediaItem item = mediaAdapter.getItem(mediaAdapter.getSelectedPositions().get(i));
			if (item.isBrowsable()) {
				long[] array = MediaIds.getFolderAudioIds(item.getDescription());
				if (array != null && array.length != 0) {
					queue.addAll(LongArrays.toList(array));
				}
			} else {
				queue.add(MediaIds.getAudioId(item.getDescription()));
			}
		}
		long[] queueArray = LongArrays.toArray(queue);
		if (queueArray == null || queueArray.length == 0) {
			return;
		}
		Bundle extras = new Bundle();
		extras.putLongArray("audio_id_array", queueArray);
		// The combined queue goes to the player under a fixed media id, with the ids as extras.
		getTransportControls().playFromMediaId("__PLAY_SELECTED__", extras);
	}
	
	private void enterMultiSelect() {
		multiSelectContainer.setVisibility(View.VISIBLE);
		// The bar is drawn above the bottom sheet while multi-select is active.
		multiSelectContainer.bringToFront();
		placeholderSpace.setVisibility(View.VISIBLE);
		multiSelectMode = true;
	}
	
	private void exitMultiSelect() {
		multiSelectContainer.setVisibility(View.GONE);
		// The sheet goes back on top, and the placeholder stays if the sheet is still visible.
		bottomSheetContainer.bringToFront();
		if (bottomSheetContainer.getVisibility() == View.GONE) {
			placeholderSpace.setVisibility(View.GONE);
		}
		multiSelectMode = false;
		mediaAdapter.clearSelections();
		allSelected = false;
		selectedSongCount = 0;
	}
	
	private void setupDrawer(boolean hasEqualizer) {
		drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
		
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
				R.string.open_drawer, R.string.close_drawer) {
			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				handleDrawerSelection();
			}
			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
			}
		};
		drawerLayout.setDrawerListener(drawerToggle);		
		// Syncs the hamburger icon with the drawer's current open or closed state.
		drawerToggle.syncState();
		
		navigationView = (NavigationView) findViewById(R.id.navigationView);
		Menu drawerMenu = navigationView.getMenu();
		// The equalizer item is hidden when the device has no equalizer.
		drawerMenu.findItem(R.id.drawer_equalizer).setVisible(hasEqualizer);
		navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
			@Override
			public boolean onNavigationItemSelected(MenuItem menuItem) {
				// The item is only recorded here; handleDrawerSelection acts on it once the drawer
				// has closed.
				selectedDrawerItemId = menuItem.getItemId();
				drawerLayout.closeDrawer(GravityCompat.START);
				return true;
			}
		});
	}
	
	private void handleDrawerSelection() {
		// If the drawer was closed without a choice, the id is -1 and no case matches.
		switch (selectedDrawerItemId) {
		case R.id.drawer_initial_folder:
			// Jumping to the initial folder starts navigation over, so saved positions for other
			// folders are dropped.
			clearScrollPositions();
			browsePath(initialFolder);
			break;
		case R.id.drawer_equalizer:
			AudioEffects.openEqualizer(this, audioSessionId);
			break;
		case R.id.drawer_timer:
			SleepTimer.showDialog(this);
			break;
		case R.id.drawer_settings:
			openSettings();
			break;
		case R.id.drawer_about:
			showAbout();
			break;
		case R.id.drawer_exit:
			finish();
			break;
		}
		// Reset so the next close without a choice does nothing.
		selectedDrawerItemId = -1;
	}
	
	private BroadcastReceiver timerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
            // A tick carries the remaining time in "remaining"; finish and cancel both restore the
            // plain title.
            if (action.equals("com.dp.ezfolderplayer.free.action.TIMER_TICK")) {
            	AppLog.debug(TAG, "ACTION_TIMER_TICK Received!");
            	long remaining = intent.getLongExtra("remaining", 0);
            	setTimerTitle(remaining);
            } else if (action.equals("com.dp.ezfolderplayer.free.action.TIMER_FINISH")) {
            	AppLog.debug(TAG, "ACTION_TIMER_FINISH Received!");
            	resetTimerTitle();
            } else if (action.equals("com.dp.ezfolderplayer.free.action.TIMER_CANCEL")) {
            	AppLog.debug(TAG, "ACTION_TIMER_CANCEL Received!");
            	resetTimerTitle();
            }
        }
    };
	
	private void registerTimerReceiver() {
		IntentFilter filter = new IntentFilter();
        filter.addAction("com.dp.ezfolderplayer.free.action.TIMER_TICK");
        filter.addAction("com.dp.ezfolderplayer.free.action.TIMER_FINISH");
        filter.addAction("com.dp.ezfolderplayer.free.action.TIMER_CANCEL");
        LocalBroadcastManager.getInstance(this).registerReceiver(timerReceiver, filter);
	}
	
	private void unregisterTimerReceiver() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(timerReceiver);
	}

	private void setTimerTitle(long remaining) {
		// The drawer's timer item shows the remaining time in brackets, formatted by SleepTimer.
		Menu drawerMenu = navigationView.getMenu();
		drawerMenu.findItem(R.id.drawer_timer).setTitle(
				getString(R.string.timer) + " (" + SleepTimer.format(remaining) + ")");
	}
	
	private void resetTimerTitle() {
		Menu drawerMenu = navigationView.getMenu();
		drawerMenu.findItem(R.id.drawer_timer).setTitle(R.string.timer);		
	}
	
	private void openSearch() {
		startActivity(new Intent(this, NewSearchableActivity.class));
	}
	
	private void openSettings() {
		startActivity(new Intent(this, NewSettingsActivity.class));
	}
	
	private void showAbout() {
		AboutDialogFragment aboutDialog = new AboutDialogFragment();
		aboutDialog.show(getSupportFragmentManager(), "AboutDialog");
	}
	
	private void loadAd() {
		// The banner starts hidden and is shown only once an ad has loaded, so no empty space is
		// reserved before then.
		adView = new AdView(this);
		adView.setAdUnitId("");
		adView.setAdSize(AdSize.SMART_BANNER);
		adView.setVisibility(View.GONE);
		adView.setAdListener(new AdListener() {
			@Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
            }
		});

		LinearLayout ll = (LinearLayout) findViewById(R.id.mainLayout);
		// Inserted as the first child of the main layout.
		ll.addView(adView, 0);

		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
	}
	
	private void destroyAd() {
		if (adView != null) {
			adView.removeAllViews();
			adView.setAdListener(null);
			adView.destroy();
			LinearLayout ll = (LinearLayout) findViewById(R.id.mainLayout);
			// The view is removed and the field cleared, so the next inventory result without the
			// purchase builds a new banner.
			ll.removeView(adView);
			adView = null;
		}
	}
	
	private void resumeAd() {
		if (adView != null) {
			adView.resume();
		}
	}
	
	private void pauseAd() {
		if (adView != null) {
			adView.pause();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
        // The banner is torn down, and the inventory query builds a new one for the new
        // configuration if the purchase is absent.
        destroyAd();
        queryPurchases();
        super.onConfigurationChanged(newConfig);
	}
	
	private BillingHelper.OnIabSetupFinishedListener setupFinishedListener = new BillingHelper.OnIabSetupFinishedListener() {
		@Override
		public void onSetupFinished(BillingResult result) {
			if (!result.isSuccess()) {
				AppLog.error(TAG, "Problem setting up In-app Billing: " + result);
				return;
			}

			// The helper may have been disposed before setup finished; the callback is then
			// ignored.
			if (billingHelper == null) {
				return;
			}

			AppLog.debug(TAG, "Setup successful. Querying inventory.");
			// The helper is non-null now, so this goes down the query path rather than creating
			// another helper.
			queryPurchases();
		}
	};
	
	private void queryPurchases() {
		// The first call only creates the helper; the inventory is queried when its asynchronous
		// setup reports success.
		if (billingHelper == null) {
			initBilling();
		} else {
			try {
				// Both failures are logged and leave the ad state as it was until the next resume
				// or configuration change.
				billingHelper.queryInventory(inventoryListener);
			} catch (IllegalStateException e) {
				AppLog.error(TAG, "Error querying inventory. IAB helper is not set up or was disposed of.");
				e.printStackTrace();
			} catch (BillingHelper.BillingException e) {
				AppLog.error(TAG, "Error querying inventory. Another async operation in progress.");
				e.printStackTrace();
			} 
		}
	}
	
	private BillingHelper.OnInventoryQueryListener inventoryListener = new BillingHelper.OnInventoryQueryListener() {
		@Override
		public void onInventoryQueried(
				BillingResult result,
				BillingInventory inventory) {
			AppLog.debug(TAG, "Query inventory finished.");

			// A result arriving after disposal is ignored.
			if (billingHelper == null) {
				return;
			}

			if (result.isFailure()) {
				AppLog.error(TAG, "Failed to query inventory: " + result);
				return;
			}

			AppLog.debug(TAG, "Query inventory was successful.");

			boolean ownsRemoveAds = inventory.hasPurchase("");
			AppLog.debug(TAG, "User is " + (ownsRemoveAds ? "Remove Ads" : "Not Remove Ads"));

			// Owning the purchase removes any banner; otherwise a banner is created only when none
			// exists.
			if (ownsRemoveAds) {
				destroyAd();
			} else {
				if (adView == null) {
					loadAd();
				}
			}
		}
	};
	
	private void initBilling() {
		String base64EncodedPublicKey = BillingUtils.getPublicKey("", getPackageName());

		AppLog.debug(TAG, "Creating IAB helper.");
		billingHelper = new BillingHelper(this, base64EncodedPublicKey);

		billingHelper.enableDebugLogging(false);

		AppLog.debug(TAG, "Starting setup.");
		// Setup is asynchronous; setupFinishedListener continues with the inventory query.
		billingHelper.startSetup(setupFinishedListener);
	}

	private void disposeBilling() {
		AppLog.debug(TAG, "Destroying IAB helper.");
		if (billingHelper != null) {
			billingHelper.dispose();
			// Cleared so listeners that fire after disposal ignore their results.
			billingHelper = null;
		}
	}
	
}
