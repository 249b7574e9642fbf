/*
 * Shows the device's music as a folder browser: each listing comes from a media store query for
 * music or podcast rows under the current folder, built on a background task, and songs in deeper
 * subfolders are folded into one row per first-level subfolder carrying a song count and ids.
 * navigateTo starts a FolderScanTask, which fills scanResults under a lock on the activity; on the
 * main thread it then copies them into items and songIds, refreshes FileListAdapter and restores
 * the scroll position saved for that folder. Tapping a row opens a folder or plays a song with the
 * folder's other songs queued, and a long-press selection mode plays the checked rows. Broadcast
 * receivers keep the now-playing bar, the playing icons and a sleep-timer snackbar in step with
 * the playback service. A billing query decides whether a banner ad is added.
 */
package com.dp.ezfolderplayer.free;

import com.dp.ezfolderplayer.Logger;
import com.dp.ezfolderplayer.ThemeUtils;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.media.session.PlaybackStateCompat;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import com.google.android.material.snackbar.Snackbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dp.ezfolderplayer.free.commerce.billing.BillingHelper;
import com.dp.ezfolderplayer.free.commerce.billing.BillingResult;
import com.dp.ezfolderplayer.free.commerce.billing.BillingInventory;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.NativeExpressAdView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements ServiceConnection so the binding made in onCreate reports back here. It also listens
 * to preference changes, which can change the home folder or restyle the activity.
 */
public class FilesActivity extends AppCompatActivity
        implements ServiceConnection, SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = Logger.makeTag("FilesActivity");

    /**
     * Rows currently shown. The adapter is built around this same list object, so it is cleared
     * and refilled in place and never replaced.
     */
    private List<FolderItem> items = new ArrayList<>();
    /**
     * Filled by loadFolderContents on the worker thread while holding the activity's lock, then
     * copied into items in publishResults. Items itself is changed only in publishResults and
     * toggleSort on the main thread.
     */
    private List<FolderItem> scanResults = new ArrayList<>();
    /**
     * Ids of the song rows of items, in display order. playSongFromList queues exactly this list,
     * so it is rebuilt every time items is refilled or re-sorted.
     */
    private List<Long> songIds = new ArrayList<>();
    /**
     * Folder the browser starts from and returns to. It comes from the initial_folder preference,
     * with rootPath as the default.
     */
    private String homeFolder = "";
    /**
     * Written by loadFolderContents as soon as a scan begins. It is also the key under which
     * scroll positions are saved and restored.
     */
    private String currentFolder = "";
    /**
     * File.getParent of the current folder, used by the back button. It is null when the current
     * folder is a file system root.
     */
    private String parentFolder = "";

    /**
     * Absolute path of the first file system root; on a Unix-like system such as Android this is
     * "/".
     */
    static String rootPath = File.listRoots()[0].getAbsolutePath();

    private ActionBar appBar = null;
    private View nowPlayingView = null;
    private FilesActivity.FileListAdapter adapter = null;

    private TextView pathView = null;
    private SwipeRefreshLayout refreshLayout = null;
    private ListView listView = null;
    private TextView progressView = null;
    private TextView emptyView = null;
    private AdView adView;
    private NativeExpressAdView nativeAdView;

    private CoordinatorLayout coordinatorLayout = null;
    private Snackbar snackbar = null;

    private Toast toast;

    /**
     * Sort modes; the chosen one is stored under the files_sort preference and applied by every
     * later scan.
     */
    private static final int SORT_BY_FOLDER = 0;
    private static final int SORT_BY_FILE = 1;

    private int primaryColor;
    private int componentColor;
    private int sortMode = SORT_BY_FOLDER;
    private SharedPreferences prefs;

    /**
     * Static, so it is shared by every instance of the activity. It is true between
     * onCreateActionMode and onDestroyActionMode, and getView reads it to decide whether folder
     * icons take clicks.
     */
    private static boolean inActionMode;
    private ActionMode actionMode;

    /**
     * Null until the first queryInventory creates it, and null again after disposeBilling. The
     * billing listeners check for null to stop work after disposal.
     */
    private BillingHelper billingHelper;
    /**
     * Returned by bindService in onCreate and handed back to unbindService in onDestroy.
     */
    private MediaUtils.ServiceToken serviceToken;

    /**
     * Saved scroll position per folder path, stored as {first visible position, top offset in
     * pixels}. An entry is written when a folder row is opened and consumed when that folder is
     * listed again.
     */
    private Map<String, int[]> scrollStates = new HashMap<>();

    /**
     * Listen for Intent broadcasts.
     */
    private BroadcastReceiver mediaReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // An unmount or a finished media scan can change which folders exist, so saved
            // positions are dropped and the listing restarts at the home folder.
            if (action.equals(android.content.Intent.ACTION_MEDIA_UNMOUNTED)) {
                clearScrollStates();
                navigateTo(homeFolder); // Exit to top
            } else if (action.equals(android.content.Intent.ACTION_MEDIA_SCANNER_STARTED)) {
                // The label is hidden again by publishResults once the reload that
                // SCANNER_FINISHED triggers has been published.
                progressView.setVisibility(View.VISIBLE);
            } else if (action.equals(android.content.Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
                clearScrollStates();
                navigateTo(homeFolder); // Reload folder structure
            }
        }
    };

    private BroadcastReceiver playbackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // onResume also calls this receiver directly with a null intent to sync the bar and
            // icons once, so the log line allows for a null intent.
            Logger.info(TAG, "mTrackListListener:"
                    + (intent == null ? "null" : intent.getAction()));
            updateNowPlayingBar();

            refreshVisibleIcons();
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Navigate via data model entry
            String selectedPath = items.get(position).path;
            // Row type 3 is a folder built by the scan and type 4 is a song.
            switch (items.get(position).type) {
            case 3: // folder
                // The position in the folder being left is stored under currentFolder before
                // navigateTo changes it. Returning here with back then lists this folder again and
                // restoreScrollState puts the list back where it was.
                saveScrollState();
                navigateTo(selectedPath);
                break;
            case 4: // song
                // Play the song and queue up others in the folder
                playSongFromList(items.get(position).songId);
                break;
            default:
                break;
            }
        }
    };

    private AbsListView.MultiChoiceModeListener multiChoiceListener = new AbsListView.MultiChoiceModeListener() {
        // Running total of songs across all checked rows; it drives the action mode title.
        private int count;
        // Makes the select-all item a toggle: the first press checks every row, and a second press
        // ends the mode.
        private boolean allSelected;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            Logger.info(TAG, "onCreateActionMode");
            mode.getMenuInflater().inflate(R.menu.files_cab_menu, menu);
            // Starts at zero because a new action mode begins with no checked rows counted yet.
            count = 0;
            inActionMode = true;
            actionMode = mode;
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            Logger.info(TAG, "onPrepareActionMode");
            // False means the menu inflated in onCreateActionMode is left unchanged.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            Logger.info(TAG, "onActionItemClicked");
            boolean handled = false;
            switch (item.getItemId()) {
            case R.id.menu_select_all:
                // Ending the mode clears every check, so a second press acts as deselect-all.
                if (allSelected) {
                    mode.finish();
                } else {
                    allSelected = true;
                    // setItemChecked reports each row to onItemCheckedStateChanged, which adds to
                    // count. Rows that are already checked are skipped, so each row is counted
                    // only once.
                    for (int i = 0; i < listView.getCount(); i++) {
                        if (!listView.isItemChecked(i)) {
                            listView.setItemChecked(i, true);
                        }
                    }
                }
                handled = true;
                break;
            case R.id.menu_play:
                playSelected();
                // Ending the mode after play clears the checks and restores the normal row icons.
                mode.finish();
                handled = true;
                break;
            default:
                Logger.warn(TAG, "CAB unknown selection=" + item.getItemId());
                break;
            }
            return handled;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            Logger.info(TAG, "onDestroyActionMode");
            // Reset here so that the next action mode starts with select-all meaning "check all"
            // again.
            allSelected = false;
            inActionMode = false;
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id,
                boolean checked) {
            Logger.info(TAG, "onItemCheckedStateChanged");
            // A folder row adds its song count and a song row adds one. For example, checking a
            // 12-song folder and then one song gives a title of 13 songs, and unchecking the
            // folder brings it back to 1.
            int increment = 0;
            switch (items.get(position).type) {
            case 3: // folder
                increment = items.get(position).count;
                break;
            case 4: // song
                increment = 1;
                break;
            default:
                increment = 0;
                break;
            }
            if (checked) {
                count = count + increment;
            } else {
                count = count - increment;
            }
            // The list does not rebind the row when its check changes, so the icon of a visible
            // row is swapped here by hand.
            updateItemIcon(position);
            mode.setTitle(getResources().getQuantityString(R.plurals.Nsongs, count, count));
        }

        // Only rows on screen have a child view, and the child index is the position minus the
        // first visible position: position 15 with 12 first visible is child 3. Returns whether a
        // view was found.
        private boolean updateItemIcon(int position) {
            boolean foundIcon = false;
            final int first = listView.getFirstVisiblePosition();
            final int last = listView.getLastVisiblePosition();
            if ((position >= first) && (position <= last)) {
                final ImageView icon = (ImageView) listView.getChildAt(position - first)
                        .findViewById(R.id.item_icon);
                if (listView.isItemChecked(position)) {
                    icon.setImageResource(R.drawable.ic_list_check);
                } else {
                    switch (items.get(position).type) {
                    case 3: // folder
                        icon.setImageResource(R.drawable.ic_list_folder_play);
                        break;
                    case 4: // song
                        if (isItemPlaying(position)) {
                            animatePlayingIcon(icon);
                        } else {
                            icon.setImageResource(R.drawable.ic_list_song);
                        }
                        break;
                    default:
                        break;
                    }
                }

                // Turns the icon from edge-on to flat over 200 ms, so each change of check state
                // shows as a flip.
                ObjectAnimator.ofFloat(icon, "rotationY", 90, 0).setDuration(200).start();

                foundIcon = true;
            }
            return foundIcon;
        }

        // Gathers song ids in the order of the checked positions. A checked folder row contributes
        // every song id the scan stored for it, and a checked song row contributes its own id.
        private void playSelected() {
            int i = 0;
            List<Integer> checkedPositions = getCheckedPositions();
            List<Long> songIds = new ArrayList<>();

            for (i = 0; i < checkedPositions.size(); i++) {
                switch (items.get(checkedPositions.get(i)).type) {
                case 3: // folder
                    songIds.addAll(items.get(checkedPositions.get(i)).songIds);
                    break;
                case 4: // song
                    songIds.add(items.get(checkedPositions.get(i)).songId);
                    break;
                default:
                    break;
                }
            }

            long[] list = new long[songIds.size()];
            for (i = 0; i < songIds.size(); i++) {
                list[i] = songIds.get(i);
            }

            // If the service reports any playback state, the list plays in order. With no state at
            // all it is shuffled.
            if (isServicePlaying()) {
                MediaUtils.playAll(FilesActivity.this, list);
            } else {
                MediaUtils.shuffleAll(FilesActivity.this, list);
            }
        }

        private List<Integer> getCheckedPositions() {
            List<Integer> positions = new ArrayList<>();
            if (listView == null) {
                return positions;
            }
            // The returned array can also hold positions that were unchecked, stored as false, so
            // only true entries are collected below.
            SparseBooleanArray checkedPositions = listView.getCheckedItemPositions();

            for (int i = 0; i < checkedPositions.size(); i++) {
                if (checkedPositions.valueAt(i)) {
                    positions.add(checkedPositions.keyAt(i));
                }
            }
            return positions;
        }
    };

    private BroadcastReceiver timerReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.dp.ezfolderplayer.free.musicservicecommand.countdowntimertick")) {
                Logger.info(TAG, "COUNTDOWNTIMER_TICK_ACTION Received!");
                // Remaining time in milliseconds; a broadcast without the extra shows zero.
                long remainingMillis = intent.getLongExtra("countdowntimer_remaining", 0L);
                showTimerSnackbar(remainingMillis);
            } else if (action.equals("com.dp.ezfolderplayer.free.musicservicecommand.countdowntimerfinish")) {
                Logger.info(TAG, "COUNTDOWNTIMER_FINISH_ACTION Received!");
                // Both finishing and cancelling remove the snackbar; only a swipe on it also stops
                // the timer.
                dismissSnackbar();
            } else if (action.equals("com.dp.ezfolderplayer.free.musicservicecommand.countdowntimercancel")) {
                Logger.info(TAG, "COUNTDOWNTIMER_CANCEL_ACTION Received!");
                dismissSnackbar();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Preferences are read and the theme is set before super.onCreate, so the views created
        // from here on use the chosen theme.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.registerOnSharedPreferenceChangeListener(this);
        sortMode = prefs.getInt("files_sort", SORT_BY_FOLDER);
        homeFolder = prefs.getString("initial_folder", rootPath);
        setTheme(ThemeUtils.getTheme(prefs.getInt("background_color", 0), prefs.getInt("theme_color", 10)));
        // Both colors are read from the theme that was just set. The primary color later fills the
        // timer snackbar.
        primaryColor = resolvePrimaryColor();
        componentColor = resolveComponentColor();
        super.onCreate(savedInstanceState);

        setContentView(R.layout.list);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        IntentFilter f = new IntentFilter();
        f.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
        f.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        f.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        // Media scanner and unmount broadcasts carry a file: URI, so the filter has to name that
        // scheme or they would not match.
        f.addDataScheme("file");
        registerReceiver(mediaReceiver, f);

        appBar = getSupportActionBar(); // appcompat support
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated once and installed as the action bar's custom view. updateNowPlayingBar then
        // switches between it and the plain title.
        nowPlayingView = inflater.inflate(R.layout.nowplaying_files, null);
        appBar.setCustomView(nowPlayingView);
        pathView = (TextView) findViewById(R.id.textview_path);

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadFolder();
            }
        });
        refreshLayout.setColorSchemeResources(android.R.color.holo_green_dark,
                android.R.color.holo_red_dark, android.R.color.holo_blue_dark,
                android.R.color.holo_orange_dark);

        listView = (ListView) findViewById(R.id.list);
        listView.setFastScrollEnabled(true);
        listView.setOnItemClickListener(itemClickListener);
        // In this mode a long press starts the action mode handled by multiChoiceListener, and
        // later taps toggle checks.
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(multiChoiceListener);
        progressView = (TextView) findViewById(R.id.textview_progress);
        emptyView = (TextView) findViewById(R.id.textview_empty);

        // Binding finishes asynchronously; onServiceConnected refreshes the now-playing bar once
        // the service is reachable.
        serviceToken = MediaUtils.bindService(this, this);

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.cl_container);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        handleIntent(intent);
    }

    /**
     * ACTION_VIEW opens the path given as the intent's data string; a path to a file opens its
     * folder and plays it, as navigateTo describes. ACTION_SEARCH passes the query on to
     * SearchResultActivity.
     */
    private void handleIntent(Intent intent) {
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            String path = intent.getDataString();
            Logger.info(TAG, "ACTION_VIEW:" + path);
            // A missing or empty data string leaves the current listing as it is.
            if (path != null && !path.equals("")) {
                navigateTo(path);
            }
        } else if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            Logger.info(TAG, "ACTION_SEARCH:" + query);
            Intent i = new Intent(this, SearchResultActivity.class);
            i.putExtra(SearchManager.QUERY, query);
            startActivity(i);
        }
    }

    @Override
    protected void onDestroy() {
        // Releases, in turn, what onCreate set up: the service binding, the adapter, the media
        // receiver and the preference listener. It also tears down ads and billing.
        MediaUtils.unbindService(serviceToken);
        listView.setAdapter(null);
        adapter = null;
        unregisterSafely(mediaReceiver);
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        destroyAds();
        disposeBilling();
        super.onDestroy();
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered;
     * that case is treated as already done.
     */
    private void unregisterSafely(BroadcastReceiver receiver) {
        try {
            unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            // receiver was not registered
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dp.ezfolderplayer.free.musicservicecommand.countdowntimertick");
        filter.addAction("com.dp.ezfolderplayer.free.musicservicecommand.countdowntimerfinish");
        filter.addAction("com.dp.ezfolderplayer.free.musicservicecommand.countdowntimercancel");
        // Timer broadcasts are received only between onStart and onStop. Ticks missed while
        // stopped are covered by reading CountdownTimer's state just below.
        LocalBroadcastManager.getInstance(this).registerReceiver(timerReceiver, filter);

        // A timer that is still running shows its last known remaining time right away instead of
        // waiting for the next tick.
        if (CountdownTimer.active > 0) {
            showTimerSnackbar(CountdownTimer.remainingMillis);
        } else {
            dismissSnackbar();
        }
    }

    @Override
    protected void onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(timerReceiver);
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter f = new IntentFilter();
        f.addAction("com.dp.ezfolderplayer.free.playstatechanged");
        f.addAction("com.dp.ezfolderplayer.free.metachanged");
        f.addAction("com.dp.ezfolderplayer.free.queuechanged");
        // Playback broadcasts are received only while the activity is resumed and are unregistered
        // in onPause.
        LocalBroadcastManager.getInstance(this).registerReceiver(playbackReceiver, f);
        // Runs the receiver once by hand so the bar and icons reflect playback changes that
        // happened while paused.
        playbackReceiver.onReceive(null, null);

        // A one-shot folder request, for example from a theme change that recreated the activity.
        // It is read and cleared so it is acted on only once.
        String folder = MediaUtils.pendingNavigation;
        MediaUtils.pendingNavigation = null;
        // The adapter stays null until this instance publishes its first listing, so the first
        // resume always lists a folder. Later resumes move only when a different folder was
        // requested.
        if (adapter == null) {
            if (folder != null) {
                clearScrollStates();
                navigateTo(folder);
            } else {
                clearScrollStates();
                navigateTo(homeFolder);
            }
        } else if (folder != null && !folder.equals(currentFolder)) {
            navigateTo(folder);
        }
        resumeAds();
        // The first call creates the billing helper; later calls query the inventory, which can
        // add or remove the banner.
        queryInventory();
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playbackReceiver);
        pauseAds();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // At the home folder back closes the activity. From a root folder, parentFolder is null,
        // and navigateTo turns that into the home folder.
        if (currentFolder.equals(homeFolder)) {
            finish();
        } else {
            navigateTo(parentFolder);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.files_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_home:
            clearScrollStates();
            navigateTo(homeFolder);
            break;
        case R.id.menu_search:
            onSearchRequested();
            break;
        case R.id.menu_timer:
            CountdownTimer.showDialog(this);
            break;
        case R.id.menu_sort:
            toggleSort();
            break;
        case R.id.menu_settings:
            ActivityLauncher.openSettings(this);
            break;
        case R.id.menu_exit:
            finish();
            break;
        default:
            break;
        }

        // Every item also goes on to super, so the result is whatever super returns.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Re-sorts the rows already loaded rather than rescanning. songIds is then rebuilt so the play
     * queue follows the new order, and the mode is saved so later scans use it too.
     */
    private void toggleSort() {
        if (sortMode == SORT_BY_FILE) {
            sortMode = SORT_BY_FOLDER;
            Collections.sort(items, FolderSortComparators.BY_FOLDER);
            showToast(getString(R.string.by_folder));
        } else {
            sortMode = SORT_BY_FILE;
            Collections.sort(items, FolderSortComparators.BY_FILE);
            showToast(getString(R.string.by_file));
        }
        songIds.clear();
        for (FolderItem item : items) {
            if (item.type == 4) {
                songIds.add(item.songId);
            }
        }
        refreshAdapter();
        // commit writes synchronously, so the new mode is stored before the method returns.
        prefs.edit().putInt("files_sort", sortMode).commit();
    }

    private void updateNowPlayingBar() {
        // While a track is loaded the custom bar replaces the title; otherwise the title is shown
        // again.
        if (showNowPlaying(this, nowPlayingView)) {
            appBar.setDisplayShowTitleEnabled(false);
            appBar.setDisplayShowCustomEnabled(true);
        } else {
            appBar.setDisplayShowTitleEnabled(true);
            appBar.setDisplayShowCustomEnabled(false);
        }
    }

    /**
     * refreshes all icons for visible listItems that are audiofiles to display
     * play state correctly
     */
    private void refreshVisibleIcons() {
        // Visits only rows that are on screen, mapping each position to its child view by
        // subtracting the first visible position.
        int first = listView.getFirstVisiblePosition();
        int last = listView.getLastVisiblePosition();
        for (int i = first; i <= last; i++) {
            if (items.get(i).type == 4) {
                final ImageView icon = (ImageView) listView.getChildAt(i - first)
                        .findViewById(R.id.item_icon);
                if (isItemPlaying(i)) {
                    animatePlayingIcon(icon);
                } else {
                    icon.setImageResource(R.drawable.ic_list_song);
                }
            }
        }
    }

    /**
     * Builds a looping animation from the drawables named playingframe1 to playingframe3, found by
     * name and shown 250 ms each. It is posted to the icon's message queue, so it runs after the
     * current bind or callback returns.
     */
    private void animatePlayingIcon(final ImageView icon) {
        icon.post(new Runnable() {
            @Override
            public void run() {
                AnimationDrawable anim = new AnimationDrawable();
                for (int j = 1; j <= 3; j++) {
                    String fileName = "playingframe" + j;
                    int resId = getResources().getIdentifier(fileName, "drawable", getPackageName());
                    anim.addFrame(ContextCompat.getDrawable(FilesActivity.this, resId), 250);
                }
                anim.setOneShot(false);
                icon.setImageDrawable(anim);
                anim.start();
            }
        });
    }

    /**
     * True only while the service is actually playing and its current audio id equals this row's
     * song id. A remote failure counts as not playing.
     */
    private boolean isItemPlaying(int position) {
        boolean playing = false;
        try {
            if (MediaUtils.service != null && MediaUtils.service.isPlaying()
                    && MediaUtils.service.getAudioId() == items.get(position).songId) {
                playing = true;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return playing;
    }

    /**
     * Whenever the service has a current track (an audio id other than -1), fills in title, artist
     * and album art and makes the bar open PlayerActivity. Without a service or track, or on a
     * remote error, it hides the bar and returns false.
     */
    private boolean showNowPlaying(Activity activity, View barView) {
        boolean serviceWasRunning = false;
        View nowPlayingView = barView.findViewById(R.id.nowplaying);
        // A bar layout without the nowplaying view is reported as not shown.
        if (nowPlayingView == null) {
            return false;
        }

        try {
            if (MediaUtils.service != null && MediaUtils.service.getAudioId() != -1) {

                TextView title = (TextView) nowPlayingView.findViewById(R.id.nowplaying_title);
                TextView artist = (TextView) nowPlayingView.findViewById(R.id.nowplaying_subtitle);
                title.setText(MediaUtils.service.getTitle());

                String artistName = MediaUtils.service.getArtist();
                // The media store's placeholder for an unknown artist is swapped for the app's
                // localized text.
                if (MediaStore.UNKNOWN_STRING.equals(artistName)) {
                    artistName = activity.getString(R.string.unknown_artist_name);
                }
                artist.setText(artistName);

                /*
                 * get album art for the now playing bar; an unknown album
                 * is looked up without its album id
                 */
                {
                    final long songId = MediaUtils.service.getAudioId();
                    String albumName = MediaUtils.service.getAlbum();
                    long albumId = MediaUtils.service.getAlbumId();
                    // An album the store marks as unknown is looked up by song id alone, signalled
                    // by album id -1.
                    if (MediaStore.UNKNOWN_STRING.equals(albumName)) {
                        albumId = -1;
                    }
                    loadAlbumArt(songId, albumId);
                }

                nowPlayingView.setVisibility(View.VISIBLE);
                nowPlayingView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Context c = v.getContext();
                        c.startActivity(new Intent(c, PlayerActivity.class));
                    }
                });
                serviceWasRunning = true;
            }
        } catch (RemoteException ex) {
        }
        if (!serviceWasRunning) {
            nowPlayingView.setVisibility(View.GONE);
            return false;
        }
        return true;
    }

    private void loadAlbumArt(final long songId, final long albumId) {
        new AlbumArtTask().execute(songId, albumId);
    }

    /**
     * Loads artwork on a background thread and sets it on the bar's image view on the main thread.
     */
    private class AlbumArtTask extends AsyncTask<Long, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(Long... params) {
            return loadArt(params);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            applyArt(bitmap);
        }

        protected Bitmap loadArt(Long... params) {
            final long songId = params[0];
            final long albumId = params[1];

            /*
             * Try to load the art with the album id first, then without it.
             */
            Bitmap bitmap = MediaUtils.getArtwork(FilesActivity.this, songId, albumId);
            // The second lookup passes album id -1, so the song id alone is used.
            if (bitmap == null) {
                bitmap = MediaUtils.getArtwork(FilesActivity.this, songId, -1L);
            }
            if (bitmap == null) {
                return null;
            }

            return bitmap;
        }

        protected void applyArt(Bitmap bitmap) {
            ImageView albumArtImageView = (ImageView) nowPlayingView
                    .findViewById(R.id.nowplaying_albumart);
            albumArtImageView.setImageBitmap(bitmap);
            // Turns on dithering for the drawable just created from the bitmap.
            albumArtImageView.getDrawable().setDither(true);

            super.onPostExecute(bitmap);
        }
    }

    private void setPathText(String path) {
        pathView.setText(path);
    }

    private void refreshAdapter() {
        // With an adapter already set, fast scroll is switched off and back on around setting the
        // adapter again. This creates the fast scroller anew against the changed rows and their
        // section labels.
        if (adapter != null) {
            listView.setFastScrollEnabled(false);
            adapter.notifyDataSetChanged();
            // Setting the adapter again returns the list to the top; publishResults calls
            // restoreScrollState right after to undo that.
            listView.setAdapter(adapter);
            listView.setFastScrollEnabled(true);
        } else {
            // The first listing creates the adapter around the shared items list; from then on
            // only notifications are needed.
            adapter = new FilesActivity.FileListAdapter(this, items);
            listView.setAdapter(adapter);
        }
    }

    private void showToast(String text) {
        // One Toast is reused, so pressing sort quickly replaces the text instead of queuing
        // several toasts.
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        toast.setText(text);
        toast.show();
    }

    /**
     * params[0] is the folder to list. An optional params[1] is the path of a file in it, whose
     * song is played once the listing is shown.
     */
    private class FolderScanTask extends AsyncTask<String, Void, Integer> {

        private String highlightPath;

        @Override
        protected Integer doInBackground(String... params) {
            return scanFolder(params);
        }

        @Override
        protected void onPostExecute(Integer result) {
            publishResults(result);
        }

        protected Integer scanFolder(String... params) {
            if (params.length > 1) {
                highlightPath = params[1];
            }
            loadFolderContents(params[0]);
            // publishResults ignores the result; the scan's output is left in scanResults.
            return null;
        }

        protected void publishResults(Integer result) {
            // A pull-to-refresh shows its own spinner instead of the progress label, which matches
            // the choice made in onPreExecute.
            if (refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);
            } else {
                progressView.setVisibility(View.GONE);
            }

            // Zero stands for "nothing to play"; otherwise it holds the id of the song whose path
            // matched highlightPath.
            long highlightId = 0;
            synchronized (FilesActivity.this) { // a later scan may be running already
                if (scanResults.size() > 0) {
                    emptyView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                }
                // Pass the calculated data to the main view.
                items.clear();
                songIds.clear();
                // For example, navigateTo on /music/a.mp3 scans /music with highlight
                // /music/a.mp3. The matching song row's id is then played with the rest of the
                // folder queued.
                for (int i = 0; i < scanResults.size(); i++) {
                    items.add(scanResults.get(i));
                    if (scanResults.get(i).type == 4) {
                        songIds.add(scanResults.get(i).songId);
                        if (highlightPath != null && highlightPath.equals(scanResults.get(i).path)) {
                            highlightId = scanResults.get(i).songId;
                        }
                    }
                }
            }
            setPathText(currentFolder);
            if (inActionMode) {
                actionMode.finish(); // the new listing clears the checks that the selection rests on
            }
            refreshAdapter();
            // Only a folder that was left through a folder row has a saved position; other
            // listings stay at the top.
            restoreScrollState();
            if (highlightId != 0) { // else no song or one that left the folder since it was found
                playSongFromList(highlightId);
            }
        }

        @Override
        protected void onPreExecute() {
            // With pull-to-refresh active, the refresh spinner is already showing the work.
            if (!refreshLayout.isRefreshing()) {
                progressView.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Runs on the worker thread. It queries every music or podcast row whose path lies under
         * the folder and folds them into rows: a song directly in the folder becomes a song row,
         * and the songs under each first-level subfolder become one folder row.
         */
        private void loadFolderContents(String path) {
            synchronized (FilesActivity.this) {
                scanResults.clear();
                if (path != null) {
                    File folder = new File(path);
                    // currentFolder and parentFolder are set here on the worker thread, before the
                    // results are published.
                    currentFolder = path;
                    parentFolder = folder.getParent();

                    Cursor c = null;

                    // At the root the prefix becomes empty, so the pattern is "/%" and not "//%",
                    // and the prefix check below tests for "/".
                    if (path.equals(rootPath)) {
                        path = "";
                    }

                    // Sorting by the path column keeps all songs of one subfolder next to each
                    // other, since paths sharing a prefix sort together. The grouping below relies
                    // on that to merge consecutive songs.
                    c = FilesActivity.this.getApplicationContext().getContentResolver().query(
                            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                            AudioProjection.COLUMNS,
                            "_data LIKE ? AND (is_music=1 OR is_podcast=1)",
                            new String[] { path + File.separator + "%" }, MediaStore.Audio.Media.DATA);

                    // No rows, or no cursor at all, leaves scanResults empty, and publishResults
                    // then shows the empty view.
                    if (c == null || c.getCount() <= 0) {
                        Logger.info(TAG, "cursor is null or count = 0");
                        if (c != null) {
                            c.close();
                        }
                    } else {
                        String folderName;
                        String lastFolderName = "";
                        while (c.moveToNext()) {
                            String songPath = c.getString(c
                                    .getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                            if (!songPath.startsWith(path + File.separator)) {
                                continue; // LIKE takes "_" and "%" in the path as wildcards
                            }
                            // Strips the folder prefix. For example, folder /music and song
                            // /music/rock/a.mp3 give rock/a.mp3, and a separator in that result
                            // means the song lies inside subfolder rock.
                            String songSubPath = songPath.substring(path.length()
                                    + File.separator.length());
                            int index = songSubPath.indexOf(File.separator);
                            FolderItem item = new FolderItem();
                            if (-1 == index) {
                                item.songId = c.getLong(c
                                        .getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
                                item.artist = c.getString(c
                                        .getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
                                item.path = c.getString(c
                                        .getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                                item.title = MediaUtils.titleFromPath(item.path);
                                // The store keeps durations in milliseconds; rows hold whole
                                // seconds, so 215,900 ms becomes 215.
                                item.duration = c.getLong(c
                                        .getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)) / 1000;
                                item.type = 4;
                                item.file = new File(songPath);
                                scanResults.add(item);
                            } else {
                                folderName = songSubPath.substring(0, index);
                                // A subfolder name unlike the previous one starts a new folder row
                                // that holds this first song.
                                if (!lastFolderName.equals(folderName)) {
                                    item.count++;
                                    item.songIds.add(c.getLong(c
                                            .getColumnIndexOrThrow(MediaStore.Audio.Media._ID)));
                                    item.title = folderName;
                                    item.path = path + File.separator + folderName;
                                    item.type = 3;
                                    item.file = new File(path + File.separator + folderName);
                                    scanResults.add(item);
                                } else {
                                    // Same subfolder as before: the song is added to the row
                                    // appended last, and the loop skips the lastFolderName update,
                                    // which already holds this name.
                                    scanResults.get(scanResults.size() - 1).count++;
                                    scanResults
                                            .get(scanResults.size() - 1)
                                            .songIds
                                            .add(c.getLong(c
                                                    .getColumnIndexOrThrow(MediaStore.Audio.Media._ID)));
                                    continue;
                                }
                                // Updated only when a new folder row is made; song rows leave it
                                // unchanged.
                                lastFolderName = folderName;
                            }
                        }
                        c.close();
                    }

                    // The final order comes from the comparator for the current mode, which can
                    // differ from the path order used for grouping.
                    if (sortMode == SORT_BY_FILE) {
                        Collections.sort(scanResults, FolderSortComparators.BY_FILE);
                    } else {
                        Collections.sort(scanResults, FolderSortComparators.BY_FOLDER);
                    }
                }
            }
        }
    }

    /**
     * Binds rows of the activity's items list. Item ids are positions, and every position is its
     * own fast-scroll section, labelled with the first letter of its title.
     */
    private class FileListAdapter extends BaseAdapter implements SectionIndexer {
        private ArrayList<String> sectionLabels = new ArrayList<String>();
        private String[] sectionNames;
        private LayoutInflater inflater;
        private List<FolderItem> items;
        private Context context;
        /**
         * Reused for every bind so formatting a subtitle does not allocate a new builder.
         */
        private final StringBuilder textBuilder = new StringBuilder();
        private final Object[] formatArgs = new Object[1];
        private final Resources resources;

        public FileListAdapter(Context c, List<FolderItem> items) {
            inflater = LayoutInflater.from(c);
            this.items = items;
            this.context = c;
            this.resources = c.getResources();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Recycled row views keep their ViewHolder as the view tag, so child lookups happen once
         * per row view.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            FrameLayout iconContainer = holder.getIconContainer();
            ImageView iconBg = holder.getIconBg();
            ImageView icon = holder.getIcon();
            ImageView divider = holder.getDivider();
            TextView textTitle = holder.getTitle();
            TextView rightTitle = holder.getRightTitle();
            TextView textSubtitle = holder.getSubtitle();
            TextView rightSubTitle = holder.getRightSubtitle();

            switch (items.get(position).type) {
            case 3: // folder
                /*
                 * Outside of action mode a click on the folder icon plays
                 * the whole folder.
                 */
                if (inActionMode) {
                    // During action mode the icon area takes no clicks, so folder playback cannot
                    // start while rows are being selected.
                    iconContainer.setClickable(false);
                } else {
                    iconContainer.setClickable(true);
                    // A new listener is set on each bind and captures this row's position, because
                    // recycled views would otherwise keep a listener for another row.
                    iconContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String path = items.get(position).path;
                            if (path.equals(rootPath)) {
                                path = "";
                            }
                            // Repeats the scan's pattern, so the folder plays together with all
                            // its subfolders; the root folder again uses an empty prefix.
                            Cursor c = context.getContentResolver().query(
                                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                    new String[] { MediaStore.Audio.Media._ID },
                                    "_data LIKE ? AND (is_music=1 OR is_podcast=1)",
                                    new String[] { path + File.separator + "%" },
                                    MediaStore.Audio.Media.DATA);
                            if (c != null && c.getCount() > 0) {
                                // Chooses between in-order and shuffled play with the same rule
                                // that playSelected uses.
                                if (isServicePlaying()) {
                                    MediaUtils.playCursor(context, c);
                                } else {
                                    MediaUtils.shuffleCursor(context, c);
                                }
                            } else {
                                Logger.info(TAG, "attempt to play empty cursor");
                                // An empty folder shows a short notice instead of starting
                                // playback.
                                Toast.makeText(context, R.string.emptyplaylist, Toast.LENGTH_SHORT)
                                        .show();
                                if (c != null) {
                                    c.close();
                                }
                            }
                        }
                    });
                }

                // A checked row shows a check mark instead of its normal icon, matching what
                // updateItemIcon sets.
                if (listView.isItemChecked(position)) {
                    icon.setImageResource(R.drawable.ic_list_check);
                } else {
                    icon.setImageResource(R.drawable.ic_list_folder_play);
                }

                divider.setVisibility(View.VISIBLE);
                textTitle.setText(items.get(position).title);
                rightTitle.setText("");
                int songCount = items.get(position).count;
                // The shared builder is emptied before each use so text from earlier rows does not
                // carry over.
                textBuilder.delete(0, textBuilder.length());
                textSubtitle.setText(textBuilder.append(
                        resources.getQuantityString(R.plurals.Nsongs, songCount, songCount))
                        .toString());
                rightSubTitle.setText("");

                break;
            case 4: // song
                // A recycled view may have been a folder row with a clickable icon, so a song row
                // turns that off.
                iconContainer.setClickable(false);
                if (listView.isItemChecked(position)) {
                    icon.setImageResource(R.drawable.ic_list_check);
                } else if (isItemPlaying(position)) {
                    animatePlayingIcon(icon);
                } else {
                    icon.setImageResource(R.drawable.ic_list_song);
                }

                divider.setVisibility(View.INVISIBLE);
                textTitle.setText(items.get(position).title);
                rightTitle.setText("");

                String currentArtist = items.get(position).artist;
                if (MediaStore.UNKNOWN_STRING.equals(currentArtist)) {
                    currentArtist = context.getString(R.string.unknown_artist_name);
                }
                textSubtitle.setText(currentArtist);
                // Duration is in seconds, as stored by the scan.
                rightSubTitle.setText(MediaUtils.formatDuration(context,
                        items.get(position).duration));
                break;
            default:
                break;
            }

            return convertView;
        }

        @Override
        public int getPositionForSection(int section) {
            return section;
        }

        @Override
        public int getSectionForPosition(int position) {
            return position;
        }

        @Override
        public Object[] getSections() {
            sectionLabels.clear();
            for (int i = 0; i < items.size(); i++) {
                try {
                    // An empty title makes substring throw a StringIndexOutOfBoundsException,
                    // which is an IndexOutOfBoundsException, and the row gets an empty label.
                    sectionLabels.add(items.get(i).title.substring(0, 1).toUpperCase());
                } catch (IndexOutOfBoundsException e) {
                    sectionLabels.add("");
                }
            }
            sectionNames = new String[items.size()];
            sectionLabels.toArray(sectionNames);
            return sectionNames;
        }

        /**
         * Looks each child view up on first use and caches it for the life of the row view.
         */
        private class ViewHolder {
            private FrameLayout iconContainer;
            private ImageView iconBg;
            private ImageView icon;
            private ImageView divider;
            private TextView title;
            private TextView rightTitle;
            private TextView subtitle;
            private TextView rightSubtitle;
            private View itemView;

            private ViewHolder(View itemView) {
                this.itemView = itemView;
            }

            private FrameLayout getIconContainer() {
                if (iconContainer == null) {
                    iconContainer = (FrameLayout) itemView.findViewById(R.id.item_icon_container);
                }
                return iconContainer;
            }

            private ImageView getIconBg() {
                if (iconBg == null) {
                    iconBg = (ImageView) itemView.findViewById(R.id.item_icon_bg);
                }
                return iconBg;
            }

            private ImageView getIcon() {
                if (icon == null) {
                    icon = (ImageView) itemView.findViewById(R.id.item_icon);
                }
                return icon;
            }

            private ImageView getDivider() {
                if (divider == null) {
                    divider = (ImageView) itemView.findViewById(R.id.folder_icon_divider);
                }
                return divider;
            }

            private TextView getTitle() {
                if (title == null) {
                    title = (TextView) itemView.findViewById(R.id.item_title);
                }
                return title;
            }

            private TextView getRightTitle() {
                if (rightTitle == null) {
                    rightTitle = (TextView) itemView.findViewById(R.id.item_r_title);
                }
                return rightTitle;
            }

            private TextView getSubtitle() {
                if (subtitle == null) {
                    subtitle = (TextView) itemView.findViewById(R.id.item_subtitle);
                }
                return subtitle;
            }

            private TextView getRightSubtitle() {
                if (rightSubtitle == null) {
                    rightSubtitle = (TextView) itemView.findViewById(R.id.item_r_subtitle);
                }
                return rightSubtitle;
            }
        }
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        Logger.info(TAG, "onServiceConnected! Name: " + className.getClassName());
        // The bar may have been drawn before the binding finished, so it is refreshed once the
        // service can be queried.
        updateNowPlayingBar();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        Logger.info(TAG, "onServiceDisconnected! Name: " + className.getClassName());
    }

    /**
     * Launches a background task to scan and build a file/folder listing
     * within the requested path.
     * 
     * @param path
     *            The requested path.
     */
    protected void navigateTo(String path) {
        // A null path, as from back at a root folder, and an empty path both fall back to the home
        // folder.
        if (path == null || path.equals("")) {
            path = homeFolder;
        }

        // A file opens its parent folder and is then played; a path that is gone is opened as a folder
        File file = new File(path);
        // Example: /music/a.mp3 is an existing file, so /music is scanned with /music/a.mp3 as the
        // song to play.
        if (file.isDirectory() || !file.exists()) {
            new FilesActivity.FolderScanTask().execute(path);
        } else {
            new FilesActivity.FolderScanTask().execute(file.getParent(), path);
        }
    }

    /**
     * Adds a smart banner to the bottom of mainLayout. It stays hidden until its listener reports
     * a loaded ad.
     */
    private void loadBannerAd() {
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

        LinearLayout layout = ((LinearLayout) findViewById(R.id.mainLayout));
        layout.addView(adView);

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /**
     * Releases and detaches both ad views and clears the fields. A later inventory result that
     * finds no purchase can then load a fresh banner, since it checks adView for null.
     */
    private void destroyAds() {
        if (adView != null) {
            adView.removeAllViews();
            adView.setAdListener(null);
            adView.destroy();
            LinearLayout layout = ((LinearLayout) findViewById(R.id.mainLayout));
            layout.removeView(adView);
            adView = null;
        }

        if (nativeAdView != null) {
            nativeAdView.removeAllViews();
            nativeAdView.setAdListener(null);
            nativeAdView.destroy();
            LinearLayout layout = ((LinearLayout) findViewById(R.id.mainLayout));
            layout.removeView(nativeAdView);
            nativeAdView = null;
        }
    }

    private void resumeAds() {
        if (adView != null) adView.resume();
        if (nativeAdView != null) nativeAdView.resume();
    }

    private void pauseAds() {
        if (adView != null) adView.pause();
        if (nativeAdView != null) nativeAdView.pause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        destroyAds();
        // The banner is dropped and the inventory queried again; when ads are not removed, the
        // listener builds a new banner.
        queryInventory();

        super.onConfigurationChanged(newConfig);
    }

    /**
     * Builds a new indefinite snackbar only when none is shown or queued; otherwise only its text
     * is updated, so each tick reuses the same snackbar.
     */
    private void showTimerSnackbar(long millisUntilFinished) {
        if (snackbar == null || !snackbar.isShownOrQueued()) {
            snackbar = Snackbar.make(coordinatorLayout, null, Snackbar.LENGTH_INDEFINITE);

            // Changing background color
            View sbView = snackbar.getView();
            sbView.setBackgroundColor(primaryColor);
            TextView tv = (TextView) sbView.findViewById(R.id.snackbar_text);
            // Ellipsizing at the start keeps the end of the text visible on one line.
            tv.setEllipsize(TextUtils.TruncateAt.START);
            tv.setSingleLine(true);

            // Snackbar text click listener
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CountdownTimer.showDialog(FilesActivity.this);
                }
            });

            snackbar.setCallback(new Snackbar.Callback() {
                @Override
                public void onDismissed(Snackbar snackbar, int event) {
                    super.onDismissed(snackbar, event);

                    // dismissed by swipe
                    if (event == Snackbar.Callback.DISMISS_EVENT_SWIPE) {
                        // A swipe is the only dismissal that stops the timer. Dismissals from the
                        // finish or cancel broadcasts leave it as it is.
                        CountdownTimer.setActive(0);
                    }
                }
            });
        }

        // The text is set on every call, fresh or reused, so each tick shows the latest remaining
        // time.
        snackbar.setText(CountdownTimer.format(this, millisUntilFinished));
        snackbar.show();
    }

    private void dismissSnackbar() {
        if (snackbar != null) {
            snackbar.dismiss();
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // A new home folder drops all saved positions and lists the new folder at once.
        if (key.equals("initial_folder")) {
            homeFolder = prefs.getString(key, rootPath);
            clearScrollStates();
            navigateTo(homeFolder);
        } else if (key.equals("theme_color")) {
            Logger.info(TAG, "KEY_THEME_COLOR Changed!");
            // The new instance finds no adapter, reads pendingNavigation in onResume and reopens
            // this folder under the new theme.
            MediaUtils.pendingNavigation = currentFolder;
            recreate();
        } else if (key.equals("background_color")) {
            Logger.info(TAG, "KEY_BACKGROUND_COLOR Changed!");
            MediaUtils.pendingNavigation = currentFolder;
            recreate();
        }
    }

    // In-app Billing
    private void queryInventory() {
        if (billingHelper == null) {
            setupBilling();
        } else {
            try {
                billingHelper.queryInventory(inventoryListener);
            } catch (IllegalStateException e) {
                Logger.error(TAG, "Error querying inventory. IAB helper is not set up or was disposed of.");
                e.printStackTrace();
            } catch (BillingHelper.BillingException e) {
                Logger.error(TAG, "Error querying inventory. Another async operation in progress.");
                e.printStackTrace();
            }
        }
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    private BillingHelper.OnInventoryQueryListener inventoryListener = new BillingHelper.OnInventoryQueryListener() {
        @Override
        public void onInventoryQueried(BillingResult result, BillingInventory inventory) {
            Logger.info(TAG, "Query inventory finished.");
            // A null helper means billing was disposed in onDestroy while the query ran, so the
            // result is ignored.
            if (billingHelper == null)
                return;

            // Is it a failure?
            if (result.isFailure()) {
                Logger.error(TAG, "Failed to query inventory: " + result);
                return;
            }

            Logger.info(TAG, "Query inventory was successful.");
            boolean removeAds = inventory.hasPurchase("");
            Logger.info(TAG, "User is " + (removeAds ? "Remove Ads" : "Not Remove Ads"));

            // A purchase removes any banner. Without one, a banner is loaded only if none exists,
            // so repeated queries do not stack banners.
            if (removeAds) {
                destroyAds();
            } else {
                if (adView == null) {
                    loadBannerAd();
                }
            }
        }
    };

    private void setupBilling() {
        // Create the helper, passing it our context and the public key to
        // verify signatures with
        String base64EncodedPublicKey;
        base64EncodedPublicKey = BillingUtils.getPublicKey("", getPackageName());

        Logger.info(TAG, "Creating IAB helper.");
        // Debug logging is switched off right after creation; setup then runs asynchronously and
        // reports to setupListener.
        billingHelper = new BillingHelper(this, base64EncodedPublicKey);
        billingHelper.enableDebugLogging(false);

        // Start setup. This is asynchronous
        Logger.info(TAG, "Starting setup.");
        billingHelper.startSetup(setupListener);
    }

    // Listener that's called when we finish setting up
    private BillingHelper.OnIabSetupFinishedListener setupListener = new BillingHelper.OnIabSetupFinishedListener() {
        @Override
        public void onSetupFinished(BillingResult result) {
            // A failed setup leaves the helper set, so later queryInventory calls go straight to
            // querying.
            if (!result.isSuccess()) { // Oh no, there was a problem.
                Logger.error(TAG, "Problem setting up In-app Billing: " + result);
                return;
            }

            // Have we been disposed of in the meantime? If so, quit.
            if (billingHelper == null)
                return;

            // IAB is fully set up. Now, let's get an inventory of stuff we own.
            Logger.info(TAG, "Setup successful. Querying inventory.");
            queryInventory();
        }
    };

    private void disposeBilling() {
        Logger.info(TAG, "Destroying IAB helper.");
        // Clearing the field after dispose lets the listeners spot that billing has ended.
        if (billingHelper != null) {
            billingHelper.dispose();
            billingHelper = null;
        }
    }

    /**
     * Stores the first visible position and the pixel offset of its top edge. For example, row 20
     * scrolled 35 px past the top stores {20, -35}, which setSelectionFromTop later reproduces.
     */
    private void saveScrollState() {
        final View topChild = listView.getChildAt(0);
        final int firstVisiblePosition = listView.getFirstVisiblePosition();
        // An empty list has no child, so the offset defaults to zero.
        final int top = topChild == null ? 0 : topChild.getTop();
        int[] scrollState = { firstVisiblePosition, top };
        scrollStates.put(currentFolder, scrollState);
        Logger.info(TAG, "addBackStack: " + scrollState[0] + " " + scrollState[1]);
    }

    private void restoreScrollState() {
        int[] scrollState = scrollStates.get(currentFolder);
        if (scrollState != null) {
            listView.setSelectionFromTop(scrollState[0], scrollState[1]);
            // Each saved entry is used only once, so a later visit to the same folder starts at
            // the top unless it is saved again.
            scrollStates.remove(currentFolder);
            Logger.info(TAG, "restoreBackStack: " + scrollState[0] + " " + scrollState[1]);
        } else {
            Logger.info(TAG, "restoreBackStack: null");
        }
    }

    // Forget the saved scroll positions of all folders
    private void clearScrollStates() {
        scrollStates.clear();
        Logger.info(TAG, "clearBackStack");
    }

    /**
     * True for any playback state other than none, including paused or stopped. Callers use it to
     * pick in-order play over shuffle.
     */
    private boolean isServicePlaying() {
        boolean playing = false;
        try {
            if (MediaUtils.service != null && MediaUtils.service.getPlaybackState() != PlaybackStateCompat.STATE_NONE) {
                playing = true;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return playing;
    }

    /**
     * Plays the song that was clicked first, followed by all other songs in the
     * list.
     * 
     * @param firstsong
     *            The song to play as the first song.
     */
    private void playSongFromList(long firstsong) {
        // For example, songIds [7, 3, 9] with firstsong 3 give position 1. An id not in the list
        // leaves position 0, so playback starts at the first song.
        long[] list = new long[songIds.size()];
        int position = 0; // index of the selected song in the list

        for (int i = 0; i < songIds.size(); i++) {
            list[i] = songIds.get(i).longValue();
            if (firstsong == songIds.get(i).longValue()) {
                position = i;
            }
        }
        MediaUtils.playAt(this, list, position);
    }

    /**
     * Reloads the current folder on user request.
     */
    private void reloadFolder() {
        navigateTo(currentFolder);
    }

    /**
     * Reads the theme's colorPrimary, with a fixed color as fallback; the TypedArray is recycled
     * once the value is read.
     */
    private int resolvePrimaryColor() {
        int[] attributeId = new int[] { R.attr.colorPrimary };
        TypedArray typedArray = obtainStyledAttributes(attributeId);
        int primary = typedArray.getColor(0, ContextCompat.getColor(this,
                R.color.light_green_color_primary));
        typedArray.recycle();
        return primary;
    }

    /**
     * Reads the theme's color_component attribute in the same way, with its own fallback color.
     */
    private int resolveComponentColor() {
        int[] attributeId = new int[] { R.attr.color_component };
        TypedArray typedArray = obtainStyledAttributes(attributeId);
        int colorComponent = typedArray.getColor(0, ContextCompat.getColor(this,
                R.color.light_green_color_component));
        typedArray.recycle();
        return colorComponent;
    }

}
