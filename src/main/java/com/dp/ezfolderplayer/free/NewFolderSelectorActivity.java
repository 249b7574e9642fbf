/*
 * Lets the user pick a start folder by walking the folders exposed by the media browser and saving
 * the one shown under the initial_folder preference. Navigation is asynchronous: browsePath only
 * subscribes to a path, and currentPath, the path label and the list change when onChildrenLoaded
 * reaches onFolderLoaded. The first load starts at the root once the media controller connects.
 * Before a child folder opens, the scroll position of the folder being left is kept in
 * scrollPositions under its path. That position is applied once when back navigation loads that
 * path again.
 */
package com.dp.ezfolderplayer.free;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.SimpleItemAnimator;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dp.ezfolderplayer.ThemeUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NewFolderSelectorActivity extends BaseActivity implements FolderAdapter.ItemClickListener {
    private static final String logTag = AppLog.createTag("NewFolderSelectorActivity");

    private SharedPreferences prefs;
    private FolderAdapter adapter;
    private TextView pathView;
    private LinearLayout progressLayout;
    private RecyclerView recyclerView;
    private TextView emptyView;
    private Button saveButton;
    private Button cancelButton;
    private SwipeRefreshLayout swipeContainer;

    private String currentPath;
    /**
     * Maps a path to {first visible adapter position, top offset in pixels of the first child}; an
     * entry is removed as soon as it is used.
     */
    private Map<String, int[]> scrollPositions = new HashMap<>();

    private MediaBrowserCompat.SubscriptionCallback folderListener = new MediaBrowserCompat.SubscriptionCallback() {
        @Override
        public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> items) {
            onFolderLoaded(parentId, items);
        }
        // currentPath is not changed on error, so the list keeps showing the previous folder.
        @Override
        public void onError(String id) {
            AppLog.error(logTag, "onError");
            swipeContainer.setRefreshing(false);
            progressLayout.setVisibility(View.GONE);
        }
    };

	@Override
	public void onCreate(Bundle savedInstanceState) {
        AppLog.debug(logTag, "onCreate");

        // The theme is applied before super.onCreate and setContentView so the views inflate with
        // the chosen colors.
        prefs = getSharedPreferences("general", Context.MODE_PRIVATE);
        setTheme(ThemeUtils.getThemeStyle(prefs.getString("background_color", "dark"),
                prefs.getString("theme_color", "deep_blue_grey")));

        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_folder_selector);
        setupToolbar((Toolbar) findViewById(R.id.toolbar));

		pathView = (TextView) findViewById(R.id.textView_path);
        progressLayout = (LinearLayout) findViewById(R.id.ll_progress);
        emptyView = (TextView) findViewById(R.id.textView_empty);
        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reloads the current folder; browsePath leaves the progress layout hidden because
                // the swipe spinner is already showing.
                browsePath(currentPath);
            }
        });
        swipeContainer.setColorSchemeResources(android.R.color.holo_green_dark,
                android.R.color.holo_red_dark,
                android.R.color.holo_blue_dark,
                android.R.color.holo_orange_dark);

		adapter = new FolderAdapter(this);
		adapter.setItemClickListener(this);
		recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
		recyclerView.setAdapter(adapter);
		recyclerView.addItemDecoration(new DividerItemDecoration(
				this, DividerItemDecoration.VERTICAL));
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		((SimpleItemAnimator) recyclerView.getItemAnimator())
				.setSupportsChangeAnimations(false);
		recyclerView.setItemViewCacheSize(0);

		saveButton = (Button) findViewById(R.id.button_save);
		saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				SharedPreferences.Editor editor = prefs.edit();
				// commit writes synchronously before finish. If no folder has loaded yet,
				// currentPath is null, and putString with null removes the key.
				editor.putString("initial_folder", currentPath);
				editor.commit();
				finish();
			}
		});

		cancelButton = (Button) findViewById(R.id.button_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				finish();
			}
        });
	}

    @Override
    protected void onMediaControllerConnected(MediaControllerCompat mediaController) {
        AppLog.debug(logTag, "onMediaControllerConnected");
        // Only the first connection loads the root; a reconnect after a folder is shown leaves the
        // view as it is.
        if (currentPath == null) {
            browsePath(AppDefaults.ROOT_PATH);
        }
    }

    @Override
    protected void onDestroy() {
        AppLog.debug(logTag, "onDestroy");
        super.onDestroy();
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_new_folder_selector, menu);
		return true;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean resolved = true;

		switch (item.getItemId()) {
		case R.id.menu_root:
            // Saved positions belong to the old chain of folders, so they are dropped before
            // jumping to the root.
            clearBackStack();
            browsePath(AppDefaults.ROOT_PATH);
			break;
        default:
            resolved = super.onOptionsItemSelected(item);
        }

        return resolved;
	}

    @Override
    public void onBackPressed() {
        // Walks up one level, e.g. /storage/emulated/0/Music goes to /storage/emulated/0. At the
        // root, or before any folder has loaded, the activity closes.
        if (currentPath != null && !currentPath.equals(AppDefaults.ROOT_PATH)) {
            browsePath(new File(currentPath).getParent());
        } else {
            finish();
        }
    }

    private void browsePath(String path) {
        AppLog.debug(logTag, "browse: path=" + path);
        // With no media browser the call does nothing and currentPath keeps its value.
        if (mediaBrowser != null) {
            if (!swipeContainer.isRefreshing()) {
                progressLayout.setVisibility(View.VISIBLE);
            }
            if (currentPath != null) {
                mediaBrowser.unsubscribe(currentPath); // else a reconnect reloads it over this one
            }
            // Removes any subscription still held for the target, so after the next line
            // folderListener is its only callback, even when the target is the folder being
            // refreshed.
            mediaBrowser.unsubscribe(path);
            mediaBrowser.subscribe(path, folderListener);
        }
    }

    private void onFolderLoaded(String path, List<MediaBrowserCompat.MediaItem> folders) {
        currentPath = path;
        pathView.setText(currentPath);
        adapter.setItems(folders);
        adapter.setSelection(0);
        adapter.refresh();
        // Setting the same adapter again makes RecyclerView drop its current rows and bind them
        // anew.
        recyclerView.setAdapter(adapter);
        // browsePath shows only one of the two loading indicators, so only that one is hidden
        // here.
        if (swipeContainer.isRefreshing()) {
            swipeContainer.setRefreshing(false);
        } else {
            progressLayout.setVisibility(View.GONE);
        }
        if (adapter.getItemCount() > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
        // Runs after the items are set so the saved position exists in the new list.
        restoreBackStack();
    }

    private void saveBackStack() {
        // The first child's top is zero, or negative when that row is partly scrolled off; with no
        // children the offset is 0.
        View topView = recyclerView.getChildAt(0);
        int topOffset = (topView == null) ? 0 : topView.getTop();
        // For example, if row 12 is first visible with its top 30 px above the list, the saved
        // value is {12, -30}, and scrollToPositionWithOffset(12, -30) restores the same view.
        int[] scrollPosition = new int[]{((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition(),
                topOffset};

        scrollPositions.put(currentPath, scrollPosition);
        AppLog.debug(logTag, "addBackStack position:" + scrollPosition[0] + " offset:" + scrollPosition[1]);
    }

    private void restoreBackStack() {
        int[] scrollPosition = scrollPositions.get(currentPath);
        if(scrollPosition != null) {
            ((LinearLayoutManager) recyclerView.getLayoutManager())
                    .scrollToPositionWithOffset(scrollPosition[0], scrollPosition[1]);
            // Removed after use, so opening this folder again later from its parent starts at the
            // top.
            scrollPositions.remove(currentPath);

            AppLog.debug(logTag, "restoreBackStack found, scroll to position:" + scrollPosition[0]
                    + " offset:" + scrollPosition[1]);
        } else {
            ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPosition(0);
            AppLog.debug(logTag, "restoreBackStack not found, scroll to top.");
        }
    }

    private void clearBackStack() {
        AppLog.debug(logTag, "clearBackStack");
        scrollPositions.clear();
    }

    @Override
    public void onItemClick(int position) {
        openItem(position);
    }
    @Override
    public void onIconClick(int position) {
        openItem(position);
    }
    /**
     * Long clicks act like taps and return true so the event is consumed.
     */
    @Override
    public boolean onItemLongClick(int position) {
        openItem(position);
        return true;
    }
    @Override
    public boolean onIconLongClick(int position) {
        openItem(position);
        return true;
    }

    /**
     * The scroll position is saved only when a folder opens; a non-folder item just shows a toast
     * and nothing moves.
     */
    private void openItem(int position) {
        MediaBrowserCompat.MediaItem item = adapter.getItem(position);
        if (item.isBrowsable()) {
            saveBackStack();
            browsePath(item.getMediaId());
        } else {
            ToastUtils.show(this, R.string.not_folder, Toast.LENGTH_SHORT);
        }
    }
}
