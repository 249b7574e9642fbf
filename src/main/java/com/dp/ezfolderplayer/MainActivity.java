/*
 * Drives the main folder-browsing screen: it lists a folder's contents from SongSearcher in a
 * RecyclerView split into folder and song sections, moves between folders, and remembers each
 * folder's scroll position by path. Tapping rows starts playback through PlayerController, while a
 * collapsible bottom sheet, a navigation drawer, a multi-select bar and the timer title react to
 * player, timer and preference events. Browsing is often deferred. mTargetPath holds a folder that
 * is browsed later, by onPlayerResumed or when the bottom sheet collapses. mPendingPath holds a
 * file that is played once its folder's listing arrives in showBrowseResult. Ads and billing
 * follow the resume, pause and destroy lifecycle and are turned off once the "sku_remove_ads"
 * purchase is seen.
 */
package com.dp.ezfolderplayer;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.billingclient.api.Purchase;
import com.dp.ezfolderplayer.free.R;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Back navigation keeps no stack of folders: it walks up to the parent directory, and the per-path
 * entries in mScrollPositions restore where each folder was scrolled.
 */
public class MainActivity extends BaseActivity
		implements MediaAdapter.Listener,
		BottomSheetFragment.Listener,
		SharedPreferences.OnSharedPreferenceChangeListener,
		BillingManager.Listener,
		AppBarLayout.OnOffsetChangedListener {
	private final static String logTag = Logger.makeTag("MainActivity");

	/**
	 * Loaded from the "initial_folder" preference, default "/"; onBackPressed stops walking up
	 * when it reaches this folder.
	 */
	private String mInitialFolder;
	/**
	 * Set only in showBrowseResult, so it stays null until the first listing has arrived.
	 */
	private String mCurrentPath;
	/**
	 * Folder to browse on the next onPlayerResumed or bottom-sheet collapse; whichever of the two
	 * runs first clears it.
	 */
	private String mTargetPath;
	/**
	 * File to play once its parent folder's listing is shown; showBrowseResult clears it after
	 * passing it to playSongByPath.
	 */
	private String mPendingPath;

	/**
	 * Drawer item chosen while the drawer was open; -1 means there is nothing to run when the
	 * drawer closes.
	 */
	private int mPendingMenuItemId = -1;

	private AppBarLayout mAppBarLayout;
	private Toolbar mToolbar;
	private ActionBarDrawerToggle mDrawerToggle;
	private DrawerLayout mDrawerLayout;
	private NavigationView mNavigationView;
	private LinearLayout mMainLayout;

	private TextView mPathText;
	private LinearLayout mProgressLayout;
	private TextView mEmptyText;
	private SwipeRefreshLayout mSwipeContainer;
	private RecyclerView mRecyclerView;
	private Space mSpacePlaceholder;

	private MediaAdapter mMediaAdapter;
	private SectionedAdapter mSectionedAdapter;

	private FrameLayout mBottomSheetContainer;
	private BottomSheetBehavior mBottomSheetBehavior;
	private BottomSheetFragment mBottomSheetFragment;

	private LinearLayout mMultiSelectContainer;
	private ImageButton mMultiSelectAllButton;
	private TextView mMultiSelectDescription;
	private ImageButton mMultiSelectPlayButton;
	private boolean mIsMultiSelectMode;
	/**
	 * Counts songs, not rows: a selected folder adds the size of its songIds, so one folder of 12
	 * songs plus one song reads as 13.
	 */
	private int mMultiSelectCount;

	/**
	 * Guards every ad and billing lifecycle call and the visibility of the remove-ads drawer item.
	 */
	private boolean mAdsEnabled = true;
	/**
	 * Only onPurchasesUpdated sets this, and nothing in this class sets it back to false.
	 */
	private boolean mIsRemoveAds;
	private AdViewManager mAdViewManager;
	private BillingManager mBillingManager;
	private SharedPreferences mSharedPreferences;

	private String mBackgroundColor;
	private String mThemeColor;

	/**
	 * Static flag shared by onKeyDown and mediaKeyHandler; it is true while a first play/pause
	 * press waits to see whether a second press follows.
	 */
	private static boolean mediaKeyPending;
	@SuppressLint("HandlerLeak")
	private static Handler mediaKeyHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				if (!mediaKeyPending)
					return;

				// No second press arrived in time: toggle play/pause.
				mediaKeyPending = false;
				// Drops any other queued copy of message 1, so one press toggles playback only
				// once.
				mediaKeyHandler.removeMessages(1);
				PlayerController.togglePlayPause();
			}
		}
	};

	@Override
	public void onPurchasesUpdated(List<Purchase> purchaseList) {
		// Check if user has Remove Ads.
		for (Purchase purchase : purchaseList) {
			switch (purchase.getSku()) {
				case "sku_remove_ads":
					// User has Remove Ads.
					mIsRemoveAds = true;
					break;
				default:
					break;
			}
		}
		Logger.debug(logTag, "User is " + (mIsRemoveAds ? "Remove Ads" : "Not Remove Ads"));
		if (mIsRemoveAds) {
			hideAds();
		} else {
			startAds();
		}
	}

	/**
	 * Maps a folder path to {first visible adapter position, top offset in pixels}, captured
	 * before leaving that folder.
	 */
	private HashMap<String, int[]> mScrollPositions = new HashMap<>();
	private void saveScrollPosition(String path, int[] scrollPosition) {
		mScrollPositions.put(path, scrollPosition);
	}

	private void restoreScrollPosition(String path) {
		// remove consumes the entry so each saved position is used only once; a missing path gives
		// null, and applyScrollPosition then scrolls to the top.
		applyScrollPosition(mScrollPositions.remove(path));
	}

	private void browseInitialFolder() {
		// Clears the saved positions first, so folders reached from the initial folder open at the
		// top.
		clearBackStack();
		browsePath(mInitialFolder);
	}

	private void resetInitialFolder() {
		mSharedPreferences.edit().putString("initial_folder", "/").apply();
		mInitialFolder = "/";
		Toaster.show(this, R.string.reset_initial_folder_success, Toast.LENGTH_SHORT);

		// Browse the reset initial folder.
		browseInitialFolder();
	}

	private void setInitialFolder() {
		mSharedPreferences.edit().putString("initial_folder", mCurrentPath).apply();
		mInitialFolder = mCurrentPath;
		Toaster.show(this, R.string.set_initial_folder_success, Toast.LENGTH_SHORT);
	}

	private void openSearch() {
		Intent intent = new Intent(this, SearchActivity.class);
		// The chosen path comes back through onActivityResult under RC_SEARCH_ACTIVITY.
		startActivityForResult(intent, RC_SEARCH_ACTIVITY);
	}

	private void openSettings() {
		Intent intent = new Intent(this, SettingsActivity.class);
		startActivity(intent);
	}

	private void purchaseRemoveAds() {
		// Starts the purchase only when a billing manager exists and reports response code 0;
		// otherwise, or if the item is already owned, it only shows a toast.
		if (mBillingManager != null
				&& mBillingManager.getBillingClientResponseCode() == 0) {
			if (mIsRemoveAds) {
				Toaster.show(this, R.string.item_already_purchased, Toast.LENGTH_SHORT);
			} else {
				mBillingManager.initiatePurchaseFlow("sku_remove_ads", "inapp");
			}
		} else {
			Toaster.show(this, R.string.purchase_flow_error, Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Passes each finished SongSearcher browse to showBrowseResult along with the root path it was
	 * given.
	 */
	private class MediaBrowseCallback implements SongSearcher.SearchCallback {
		@Override
		public void onSearchComplete(String rootPath, List<MediaItem> list) {
			showBrowseResult(rootPath, list);
		}
	}

	private void browsePath(String path) {
		Logger.info(logTag, "browse: path=" + path);
		// A swipe refresh made before any listing exists calls this with a null mCurrentPath; the
		// early return then has to stop the spinner the swipe started.
		if (TextUtils.isEmpty(path)) {
			Logger.debug(logTag, "Browse path is empty.");
			if (mSwipeContainer.isRefreshing()) {
				// Stop swipe refresh from earlier call.
				mSwipeContainer.setRefreshing(false);
			}
			return;
		}

		// Shows one busy indicator: during a swipe refresh the spinner is already there, so the
		// progress overlay stays hidden. showBrowseResult clears whichever one was shown.
		if (!mSwipeContainer.isRefreshing()) {
			mProgressLayout.setVisibility(View.VISIBLE);
		}
		SongSearcher.browse(this, path, new MediaBrowseCallback());
	}

	private void clearBackStack() {
		Logger.info(logTag, "clearBackStack");
		mScrollPositions.clear();
	}

	private void showBrowseResult(String path, List<MediaItem> list) {
		if (mIsMultiSelectMode) {
			exitMultiSelect(); // the selected positions are the old listing's
		}
		// The shown path changes only when a result arrives, so a slow browse leaves the old path
		// and list on screen until then.
		mCurrentPath = path;
		mPathText.setText(path);

		mMediaAdapter.setItems(list);
		// The section headers are rebuilt before refresh so the SectionedAdapter positions match
		// the new items when the list is bound.
		mMediaAdapter.setSortMode(0);
		updateSectionHeaders(list);
		mMediaAdapter.refresh();
		mRecyclerView.setAdapter(mSectionedAdapter);
		mRecyclerView.scheduleLayoutAnimation();
		if (mSwipeContainer.isRefreshing()) {
			mSwipeContainer.setRefreshing(false);
		} else {
			mProgressLayout.setVisibility(View.GONE);
		}

		if (mMediaAdapter.getItemCount() > 0) {
			mEmptyText.setVisibility(View.GONE);
		} else {
			mEmptyText.setVisibility(View.VISIBLE);
		}

		// Runs after the new items are bound so the saved position indexes the new listing.
		restoreScrollPosition(mCurrentPath);

		// playSongByPath reads the adapter's items, so it can run only after setItems has loaded
		// the folder that holds the file.
		if (mPendingPath != null) {
			playSongByPath(mPendingPath);
			mPendingPath = null;
		}
	}

	@Override
	public void onItemClick(int sectionedPosition) {
		// Section header rows shift list positions, so the clicked row is converted to an index
		// into mMediaAdapter before the item is fetched.
		int basePosition = mSectionedAdapter.toBasePosition(sectionedPosition);
		Logger.info(logTag, "onItemClick sectionedPosition:" + sectionedPosition
				+ " basePosition:" + basePosition);

		if (mIsMultiSelectMode) {
			toggleSelection(sectionedPosition);
		} else {
			MediaItem mediaItem = mMediaAdapter.getItem(basePosition);
			if (mediaItem.isFolder()) {
				// Saves where this folder was scrolled so that returning to it, for example with
				// back, lands in the same place.
				saveScrollPosition(mCurrentPath, currentScrollPosition());
				browsePath(mediaItem.path);
			} else {
				playSong((SongItem) mediaItem);
			}
		}
	}

	@Override
	public boolean onItemLongClick(int sectionedPosition) {
		int basePosition = mSectionedAdapter.toBasePosition(sectionedPosition);
		Logger.info(logTag, "onItemClick sectionedPosition:" + sectionedPosition
				+ " basePosition:" + basePosition);

		// A long press both enters multi-select and selects the pressed row; returning true
		// consumes the event.
		if (!mIsMultiSelectMode) {
			enterMultiSelect();
		}
		toggleSelection(sectionedPosition);
		return true;
	}

	@Override
	public void onItemPlayClick(int sectionedPosition) {
		int basePosition = mSectionedAdapter.toBasePosition(sectionedPosition);
		Logger.info(logTag, "onItemPlayClick sectionedPosition:" + sectionedPosition
				+ " basePosition:" + basePosition);

		if (mIsMultiSelectMode) {
			toggleSelection(sectionedPosition);
		} else {
			MediaItem mediaItem = mMediaAdapter.getItem(basePosition);
			// Outside multi-select, the play button plays a folder's songs and does nothing on a
			// song row.
			if (mediaItem.isFolder()) {
				playFolder((FolderItem) mediaItem);
			}
		}
	}

	/**
	 * The row is toggled before the selected count is checked, so deselecting the last row exits
	 * multi-select, and exitMultiSelect resets the song count to 0.
	 */
	private void toggleSelection(int sectionedPosition) {
		mSectionedAdapter.toggle(sectionedPosition);
		animateIconFlip(sectionedPosition);

		if (mSectionedAdapter.getSelectedCount() == 0) {
			exitMultiSelect();
		} else {
			int basePosition = mSectionedAdapter.toBasePosition(sectionedPosition);
			MediaItem mediaItem = mMediaAdapter.getItem(basePosition);

			int addOrSubtract;
			if (mediaItem.isFolder()) {
				addOrSubtract = ((FolderItem) mediaItem).songIds.size();
			} else {
				addOrSubtract = 1;
			}
			// Reads the state after toggling: now selected adds the folder's song count or 1, now
			// deselected subtracts it.
			boolean isSelected = mSectionedAdapter.isSelected(sectionedPosition);
			if (isSelected) {
				mMultiSelectCount += addOrSubtract;
			} else {
				mMultiSelectCount -= addOrSubtract;
			}
			mMultiSelectDescription.setText(getResources().getQuantityString(
					R.plurals.Nsongs,
					mMultiSelectCount,
					mMultiSelectCount));
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		registerTimerReceiver();
		// Show the remaining time in the timer menu title.
		if (TimerUtils.getRemainingSeconds() > 0) {
			updateTimerTitle(TimerUtils.getRemainingMillis());
		} else {
			resetTimerMenuTitle();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mAppBarLayout.addOnOffsetChangedListener(this);
		if (mAdsEnabled) {
			resumeAds();
			startBilling();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		mAppBarLayout.removeOnOffsetChangedListener(this);
		if (mAdsEnabled) {
			pauseAds();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		unregisterTimerReceiver();
	}

	@Override
	protected void onDestroy() {
		// Matches the registration made in onCreate.
		mSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
		if (mAdsEnabled) {
			hideAds();
			endBilling();
		}
		super.onDestroy();
	}

	private final static int RC_SEARCH_ACTIVITY = 1;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
			case RC_SEARCH_ACTIVITY:
				if (resultCode == RESULT_OK && intent != null) {
					String path = intent.getStringExtra("path");
					Logger.info(logTag, "RC_SEARCH_ACTIVITY path=" + path);
					File file = new File(path);
					if (file.isDirectory()) {
						mTargetPath = path;
					} else {
						mPendingPath = path;
						mTargetPath = file.getParent();
					}
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void onPathSelected(String path) {
		if (path != null) {
			File file = new File(path);
			mTargetPath = file.getParent();
			if (mTargetPath.equals(mCurrentPath)) {
				// The song's folder is already shown, no need to browse.
				mTargetPath = null;
			}
		}
		mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
	}

	@Override
	public void onToggleBottomSheet() {
		if (mBottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
			mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
		} else {
			mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
		}
	}

	@Override
	public void onCollapseRequested() {
		mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
	}

	@Override
	public void onSheetHidden() {

	}

	@Override
	public void onEqualizerRequested() {
		PlayerController.openEqualizer(MainActivity.this);
	}

	@Override
	public void onBackPressed() {
		if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
			mDrawerLayout.closeDrawer(GravityCompat.START);
		} else if (mIsMultiSelectMode) {
		    exitMultiSelect();
        } else if (mBottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
			mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
		} else {
			if (mCurrentPath == null ||
					mCurrentPath.equals(mInitialFolder) ||
					mCurrentPath.equals("/")) {
				super.onBackPressed();
			} else {
				browsePath(new File(mCurrentPath).getParent());
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outstate) {
		// Save the current path and scroll position.
		outstate.putString("target_path", mCurrentPath);
		outstate.putIntArray("scroll_position", currentScrollPosition());
		super.onSaveInstanceState(outstate);
	}

	private void restoreState(Bundle savedInstanceState) {
		// Restore the saved path and scroll position.
		mTargetPath = savedInstanceState.getString("target_path", null);
		int[] scrollPosition = savedInstanceState.getIntArray("scroll_position");
		// Filing the scroll position under the restored path lets showBrowseResult apply it when
		// that folder's listing arrives.
		saveScrollPosition(mTargetPath, scrollPosition);
	}

	/**
	 * Returns {adapter position of the first visible row, top of the first child view}. The offset
	 * is negative when that row is partly scrolled off; for example, {5, -40} means row 5 with 40
	 * pixels hidden.
	 */
	private int[] currentScrollPosition() {
		if (mRecyclerView != null) {
			LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
			int position = layoutManager.findFirstVisibleItemPosition();
			View view = mRecyclerView.getChildAt(0);
			int offset = view == null ? 0 : view.getTop();
			Logger.info(logTag, "Get scroll position:" + position + " offset:" + offset);
			return new int[] { position, offset };
		} else {
			return null;
		}
	}

	private void applyScrollPosition(int[] scrollPosition) {
		if (mRecyclerView != null) {
			LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
			if (scrollPosition != null) {
				int position = scrollPosition[0];
				int offset = scrollPosition[1];
				layoutManager.scrollToPositionWithOffset(position, offset);
				Logger.info(logTag, "Set scroll position:" + position + " offset:" + offset);
			} else {
				layoutManager.scrollToPosition(0);
				Logger.info(logTag, "Scroll position not found, scroll to top.");
			}
		}
	}

	/**
	 * Song rows are given a header at index numFolders, which matches the list only when folders
	 * come before songs. For example, 3 folders and 5 songs give sections at 0 and 3; songs alone
	 * give one section at 0.
	 */
	private void updateSectionHeaders(List<MediaItem> list) {
		int numFolders = 0;
		int numSongs = 0;
		if (list != null) {
			for (MediaItem mediaItem : list) {
				if (mediaItem.isFolder()) {
					++numFolders;
				} else {
					++numSongs;
				}
			}
		}
		List<SectionedAdapter.Section> sectionList = new ArrayList<>();
		if (numFolders > 0) {
			sectionList.add(new SectionedAdapter.Section(0, getString(R.string.folders)));
		}
		if (numSongs > 0) {
			sectionList.add(new SectionedAdapter.Section(numFolders, getString(R.string.songs)));
		}
		SectionedAdapter.Section[] sections = new SectionedAdapter.Section[sectionList.size()];
		mSectionedAdapter.setSections(sectionList.toArray(sections));

	}

	private void playFolder(FolderItem folderItem) {
		// Queues all of the folder's songs, passing -1 as the index, as playSelectedItems does.
		PlayerController.playIds(folderItem.songIds, -1);
	}

	/**
	 * The queue is every song in the current listing in display order, with folders skipped. For
	 * example, [folder, song 7, folder, song 9] gives [7, 9], and clicking song 9 starts at index
	 * 1.
	 */
	private void playSong(SongItem song) {
		List<Long> allIds = new ArrayList<>();
		for (MediaItem mediaItem : mMediaAdapter.getItems()) {
			if (!mediaItem.isFolder()) {
				allIds.add(((SongItem) mediaItem).mediaId);
			}
		}
		int index = allIds.indexOf(song.mediaId);
		PlayerController.playIds(allIds, index);
	}

	/**
	 * Builds the same queue as playSong but finds the target by file path. If two songs share the
	 * path, the last one found wins.
	 */
	private void playSongByPath(String path) {
		List<Long> allIds = new ArrayList<>();
		SongItem targetSong = null;
		for (MediaItem mediaItem : mMediaAdapter.getItems()) {
			if (!mediaItem.isFolder()) {
				SongItem song = (SongItem) mediaItem;
				if (path.equals(song.path)) {
					targetSong = song;
				}
				allIds.add(song.mediaId);
			}
		}
		if (targetSong == null) {
			return; // the song left the folder since it was found
		}
		int index = allIds.indexOf(targetSong.mediaId);
		PlayerController.playIds(allIds, index);
	}

	@Override
	protected void onPlayerConnected() {
		updateBottomSheetVisibility();
		if (mBottomSheetFragment != null) {
			mBottomSheetFragment.onPlayerConnected();
		}
	}

	@Override
	protected void onPlaybackChanged() {
		// Rebinding the visible rows lets the now-playing highlight follow the new track.
		rebindVisibleItems();
		if (mBottomSheetFragment != null) {
			mBottomSheetFragment.onPlaybackChanged();
		}
	}

	@Override
	protected void onPlayerPaused() {
		if (mBottomSheetFragment != null) {
			mBottomSheetFragment.onPlayerPaused();
		}
	}

	@Override
	protected void onPlayerResumed() {
		super.onPlayerResumed();

		if (mTargetPath != null) {
			browsePath(mTargetPath);
			mTargetPath = null;
		} else {
			if (mCurrentPath == null) {
				browsePath(mInitialFolder);
			}
		}
		rebindVisibleItems();
		updateBottomSheetVisibility();
		if (mBottomSheetFragment != null) {
			mBottomSheetFragment.onPlayerResumed();
		}
	}

	@Override
	protected void onPlayerStopped() {
		if (mBottomSheetFragment != null) {
			mBottomSheetFragment.onPlayerStopped();
		}
	}

	/**
	 * The sheet is shown only while PlayerController has a current source; the placeholder space
	 * keeps the list's last rows clear of the sheet.
	 */
	private void updateBottomSheetVisibility() {
		if (PlayerController.getCurrentSource() != null) {
			mBottomSheetContainer.setVisibility(View.VISIBLE);
			mSpacePlaceholder.setVisibility(View.VISIBLE);
		} else {
			mBottomSheetContainer.setVisibility(View.GONE);
			mSpacePlaceholder.setVisibility(View.GONE);
		}
	}

	/**
	 * Notifies each visible row by its sectioned position so the adapters rebind it with the
	 * current playback and highlight state.
	 */
	private void rebindVisibleItems() {
		LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
		int first = layoutManager.findFirstVisibleItemPosition();
		int last = layoutManager.findLastVisibleItemPosition();
		for (int position = first; position <= last; ++position) {
			mSectionedAdapter.notifyItemChanged(position);
		}
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

	private void setupBottomSheet() {
    	// After recreation the FragmentManager already holds the fragment in this container, so a
    	// new one is added only when none is found.
    	mBottomSheetContainer = (FrameLayout) findViewById(R.id.bottom_sheet_container);
		mBottomSheetBehavior = BottomSheetBehavior.from(mBottomSheetContainer);
		mBottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
			@Override
			public void onSlide(View bottomSheet, float slideOffset) {
				// Forward the slide offset to the bottom sheet fragment.
				if (mBottomSheetFragment != null) {
					mBottomSheetFragment.onBottomSheetSlide(slideOffset);
				}
			}

			@Override
			public void onStateChanged(View bottomSheet, int newState) {
				// Browse the pending path once the sheet is collapsed.
				if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
					if (mTargetPath != null) {
						browsePath(mTargetPath);
						mTargetPath = null;
					}
				}
			}
		});
		mBottomSheetFragment = (BottomSheetFragment)
				getSupportFragmentManager().findFragmentById(R.id.bottom_sheet_container);
		if (mBottomSheetFragment == null) {
			mBottomSheetFragment = BottomSheetFragment.newInstance();
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.add(R.id.bottom_sheet_container, mBottomSheetFragment);
			transaction.commit();
		}
	}

	private void setupDrawer() {
		// Drawer actions run in onDrawerClosed, after the close animation, rather than when an
		// item is tapped.
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
		mDrawerToggle = new ActionBarDrawerToggle(
				this, mDrawerLayout, mToolbar, R.string.open_drawer, R.string.close_drawer) {
			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				handleDrawerSelection();
			}
		};
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		mDrawerToggle.syncState();

		// Setup nav view.
		mNavigationView = findViewById(R.id.navigationView);
		Menu menu = mNavigationView.getMenu();
		// The equalizer item appears only when PlayerController reports an equalizer, and the
		// remove-ads item only when ads are enabled.
		menu.findItem(R.id.drawer_equalizer)
				.setVisible(PlayerController.isEqualizerAvailable(this));
		menu.findItem(R.id.drawer_remove_ads)
				.setVisible(mAdsEnabled);
		mNavigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
			@Override
			public boolean onNavigationItemSelected(MenuItem menuItem) {
				// Save menu item as pending selection and close the drawer.
				// The action is performed once the drawer has closed.
				mPendingMenuItemId = menuItem.getItemId();
				mDrawerLayout.closeDrawer(GravityCompat.START);
				return true;
			}
		});
	}

	/**
	 * Runs on every drawer close, including a close with no item tapped, which leaves -1 and falls
	 * to default; the id is reset afterwards so an action runs only once.
	 */
	private void handleDrawerSelection() {
		switch (mPendingMenuItemId) {
			case R.id.drawer_timer:
				TimerUtils.showTimerDialog(MainActivity.this);
				break;
			case R.id.drawer_equalizer:
				PlayerController.openEqualizer(MainActivity.this);
				break;
			case R.id.drawer_remove_ads:
				purchaseRemoveAds();
				break;
			case R.id.drawer_settings:
				openSettings();
				break;
			case R.id.drawer_about:
				showAboutDialog();
				break;
			case R.id.drawer_exit:
				finish();
				break;
			default:
				break;
		}
		mPendingMenuItemId = -1;
	}

	private void showAboutDialog() {
		AboutDialogFragment dialogFragment = new AboutDialogFragment();
		dialogFragment.show(getSupportFragmentManager(), "AboutDialog");
	}

	/**
	 * Registered in onStart and removed in onStop, so timer updates reach the menu only while the
	 * activity is visible.
	 */
	private void registerTimerReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.dp.ezfolderplayer.free.TIMER_TICK");
		intentFilter.addAction("com.dp.ezfolderplayer.free.TIMER_FINISH");
		intentFilter.addAction("com.dp.ezfolderplayer.free.TIMER_CANCEL");
		LocalBroadcastManager.getInstance(this).registerReceiver(mTimerReceiver, intentFilter);
	}

	private void unregisterTimerReceiver() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mTimerReceiver);
	}

	/**
	 * TIMER_TICK carries the "remaining" long extra, defaulting to 0; finish and cancel both
	 * restore the plain timer title.
	 */
	private BroadcastReceiver mTimerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Logger.info(logTag, "mTimerReceiver action:" + action);
			if ("com.dp.ezfolderplayer.free.TIMER_TICK".equals(action)) {
				long remaining = intent.getLongExtra("remaining", 0);
				updateTimerTitle(remaining);
			} else if ("com.dp.ezfolderplayer.free.TIMER_FINISH".equals(action)) {
				resetTimerMenuTitle();
			} else if ("com.dp.ezfolderplayer.free.TIMER_CANCEL".equals(action)) {
				resetTimerMenuTitle();
			}
		}
	};

	/**
	 * Appends the remaining time, formatted by TimerUtils, to the timer item title, giving "Timer
	 * (…)".
	 */
	private void updateTimerTitle(long remaining) {
		mNavigationView.getMenu().findItem(R.id.drawer_timer)
				.setTitle(getString(R.string.timer) + " (" +
						TimerUtils.formatRemaining(remaining) + ")");
	}

	private void resetTimerMenuTitle() {
		mNavigationView.getMenu().findItem(R.id.drawer_timer)
				.setTitle(R.string.timer);
	}

    private void setupMultiSelect() {
    	// Setup multi select bar.
		mMultiSelectContainer = findViewById(R.id.multi_select_container);
		mMultiSelectAllButton = findViewById(R.id.multi_select_all);
		mMultiSelectAllButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Compares the selected count with the base item count, which leaves out headers.
				// When every item is already selected, the button clears the selection; otherwise
				// it selects each unselected non-header row through toggleSelection, so the song
				// count stays correct.
				if (mSectionedAdapter.getSelectedCount() ==
						mMediaAdapter.getItemCount()) {
					// Toggle off all-selection.
					exitMultiSelect();
				} else {
					// Select all.
					for (int i = 0; i < mSectionedAdapter.getItemCount(); ++i) {
						if (!mSectionedAdapter.isSectionHeader(i)
								&& !mSectionedAdapter.isSelected(i)) {
							toggleSelection(i);
						}
					}
				}
			}
		});
		mMultiSelectDescription = findViewById(R.id.multi_select_desc);
		mMultiSelectPlayButton = findViewById(R.id.multi_select_play);
		mMultiSelectPlayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Playback must come first because exitMultiSelect clears the selections that
				// playSelectedItems reads.
				playSelectedItems();
				exitMultiSelect();
			}
		});
	}

	/**
	 * Builds the queue in the order getSelectedPositions returns, adding all of a folder's songIds
	 * or one song's mediaId for each row; an empty result starts nothing.
	 */
	private void playSelectedItems() {
		List<Long> allIds = new ArrayList<>();
		for (int sectionedPosition : mSectionedAdapter.getSelectedPositions()) {
			int basePosition = mSectionedAdapter.toBasePosition(sectionedPosition);
			MediaItem mediaItem = mMediaAdapter.getItem(basePosition);
			if (mediaItem.isFolder()) {
				allIds.addAll(((FolderItem) mediaItem).songIds);
			} else {
				allIds.add(((SongItem) mediaItem).mediaId);
			}
		}
		if (allIds.isEmpty()) {
			return;
		}

		PlayerController.playIds(allIds, -1);
	}

	private void enterMultiSelect() {
		// The bar is brought in front of the bottom sheet, and the placeholder keeps the list
		// clear of it.
		mMultiSelectContainer.setVisibility(View.VISIBLE);
		mMultiSelectContainer.bringToFront();
		mSpacePlaceholder.setVisibility(View.VISIBLE);
		mIsMultiSelectMode = true;
	}

	private void exitMultiSelect() {
		mMultiSelectContainer.setVisibility(View.GONE);
		mBottomSheetContainer.bringToFront();
		// The placeholder also reserves room for the bottom sheet, so it is hidden only when the
		// sheet is gone too.
		if (mBottomSheetContainer.getVisibility() == View.GONE) {
			mSpacePlaceholder.setVisibility(View.GONE);
		}
		mIsMultiSelectMode = false;
		mSectionedAdapter.clearSelections();
		mMultiSelectCount = 0;
	}


	/**
	 * Rotates the row icon on its Y axis from 90 to 0 degrees over 200 ms. Rows outside the
	 * visible range are skipped.
	 */
	private void animateIconFlip(int sectionedPosition) {
		int start = ((LinearLayoutManager) mRecyclerView.getLayoutManager()).findFirstVisibleItemPosition();
		int end = ((LinearLayoutManager) mRecyclerView.getLayoutManager()).findLastVisibleItemPosition();
		if (sectionedPosition < start || sectionedPosition > end) {
			// Only visible items are animated.
			return;
		}

		View view = mRecyclerView.findViewHolderForAdapterPosition(sectionedPosition).itemView;
		ImageView iconImageView = view.findViewById(R.id.imageView_icon);

		ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(
				iconImageView,
				"rotationY",
				90f,
				0f);
		objectAnimator.setDuration(200);
		objectAnimator.start();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.info(logTag, "onCreate");

		// Setup theme.
		mSharedPreferences = getSharedPreferences("general",
				Context.MODE_PRIVATE);
		mSharedPreferences.registerOnSharedPreferenceChangeListener(MainActivity.this);
		mBackgroundColor = mSharedPreferences
				.getString("background_color",
						"light");
		mThemeColor = mSharedPreferences
				.getString("theme_color",
						"deep_blue_grey");
		boolean highlightNowPlaying = mSharedPreferences
				.getBoolean("highlight_now_playing", true);
		mInitialFolder = mSharedPreferences.getString(
				"initial_folder",
				"/");

		setTheme(ThemeUtils.getThemeStyle(mBackgroundColor, mThemeColor));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Setup views.
		mMainLayout = findViewById(R.id.mainLayout);
		mAppBarLayout = findViewById(R.id.appBarLayout);
		mToolbar = findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);
		// setupDrawer runs after setSupportActionBar because the drawer toggle is tied to
		// mToolbar.
		setupDrawer();
		setupBottomSheet();
		setupMultiSelect();

		// Setup views - Browse page.
		mPathText = findViewById(R.id.textView_path);
		mProgressLayout = findViewById(R.id.ll_progress);
		mEmptyText = findViewById(R.id.textView_empty);
		mSwipeContainer = findViewById(R.id.swipe_container);
		// A swipe reloads the folder on screen; browsePath leaves the spinner running until
		// showBrowseResult stops it.
		mSwipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Refresh the browse when user swipes down to refresh.
				browsePath(mCurrentPath);
			}
		});
		mSwipeContainer.setColorSchemeResources(android.R.color.holo_green_dark,
				android.R.color.holo_red_dark,
				android.R.color.holo_blue_dark,
				android.R.color.holo_orange_dark);

		mMediaAdapter = new MediaAdapter(this, this);
		mMediaAdapter.setHighlightNowPlaying(highlightNowPlaying);
		mSectionedAdapter = new SectionedAdapter(this,
				R.layout.section_list,
				R.id.section_text,
				mMediaAdapter);
		mRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
		mRecyclerView.setAdapter(mSectionedAdapter);

		((SimpleItemAnimator)
				mRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
		// With no view cache, each row that scrolls back into view is rebound through the adapter
		// and shows current state.
		mRecyclerView.setItemViewCacheSize(0);

		mSpacePlaceholder = findViewById(R.id.space_placeholder);

		// Restore saved state.
		if (savedInstanceState != null) {
			restoreState(savedInstanceState);
		}
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
			case R.id.menu_initial_folder:
				browseInitialFolder();
				return true;
			case R.id.menu_set_initial_folder:
				setInitialFolder();
				return true;
			case R.id.menu_reset_initial_folder:
				resetInitialFolder();
				return true;
            case R.id.menu_search:
                openSearch();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

	private void startAds() {
		// The first call creates the ad view at index 0 of the main layout; later calls reattach
		// the same manager after hideAds detached it.
		if (mAdViewManager == null) {
			mAdViewManager = new AdViewManager(this, mMainLayout, 0);
		} else {
			mAdViewManager.attachTo(mMainLayout, 0);
		}
	}

	private void resumeAds() {
		if (mAdViewManager != null) {
			mAdViewManager.resume();
		}
	}

	private void pauseAds() {
		if (mAdViewManager != null) {
			mAdViewManager.pause();
		}
	}

	private void hideAds() {
		// Detaches the ad view but keeps the manager so startAds can attach it again.
		if (mAdViewManager != null) {
			mAdViewManager.detach(mMainLayout);
		}
	}

	private void startBilling() {
		// The first call only creates the manager; later calls re-query purchases, and only when
		// the response code is 0.
		if (mBillingManager == null) {
			mBillingManager = new BillingManager(this, this);
		} else if (mBillingManager.getBillingClientResponseCode()
				== 0) {
			mBillingManager.queryPurchases();
		}
	}

	private void endBilling() {
		if (mBillingManager != null) {
			mBillingManager.destroy();
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if ("background_color".equals(key)) {
			Logger.info(logTag, "KEY_BACKGROUND_COLOR Changed!");
			recreate();
		} else if ("theme_color".equals(key)) {
			Logger.info(logTag, "KEY_THEME_COLOR Changed!");
			recreate();
		} else if ("highlight_now_playing".equals(key)) {
			Logger.info(logTag, "KEY_HIGHLIGHT_NOW_PLAYING Changed!");
			boolean highlightNowPlaying = mSharedPreferences
					.getBoolean("highlight_now_playing", true);
			mMediaAdapter.setHighlightNowPlaying(highlightNowPlaying);
			rebindVisibleItems();
		}
	}

	@Override
	public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
    	// Enable swipe refresh only while the app bar is fully expanded.
		mSwipeContainer.setEnabled(verticalOffset == 0);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_HEADSETHOOK:
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
				if (event.getRepeatCount() == 0) {
					// A second press within 300 ms skips to the next song.
					if (mediaKeyPending) {
						mediaKeyHandler.removeMessages(1);
						mediaKeyPending = false;
						PlayerController.next();
					} else {
						mediaKeyPending = true;
						mediaKeyHandler.sendEmptyMessageDelayed(1, 300);
					}
				}
				return true;
			case KeyEvent.KEYCODE_MEDIA_PLAY:
				PlayerController.play();
				return true;
			case KeyEvent.KEYCODE_MEDIA_PAUSE:
				PlayerController.pause();
				return true;
			case KeyEvent.KEYCODE_MEDIA_NEXT:
				PlayerController.next();
				return true;
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
				PlayerController.previous();
				return true;
			case KeyEvent.KEYCODE_MEDIA_STOP:
				PlayerController.stop();
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
