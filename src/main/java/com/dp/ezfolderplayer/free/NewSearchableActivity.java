/*
 * Provides the search screen. The theme is applied from the "general" preferences before the
 * layout is inflated. The options menu expands a SearchView at once, and each text change sends a
 * query through the inherited media browser, whose callback fills the adapter and toggles the
 * progress and empty views. Empty text resets to an empty list, and collapsing the search closes
 * the screen. Choosing any result closes this screen and opens NewFilesActivity with that media
 * item.
 */
package com.dp.ezfolderplayer.free;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dp.ezfolderplayer.ThemeUtils;

import java.util.ArrayList;
import java.util.List;

public class NewSearchableActivity extends BaseActivity implements SearchAdapter.SearchItemListener {

	private static final String TAG = AppLog.createTag("NewSearchableActivity");

	/**
	 * Stays null until showResults first runs. onMediaControllerConnected uses this to show the
	 * initial empty state only once, so a later reconnect keeps the current results.
	 */
	private String currentQuery;

	private LinearLayout progressView;
	private TextView emptyView;

	private RecyclerView recyclerView;
	private SearchAdapter adapter;

	private SharedPreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AppLog.debug(TAG, "onCreate");

		prefs = getSharedPreferences("general", Context.MODE_PRIVATE);
        // The theme must be set before super.onCreate and setContentView so the views inflate with
        // it.
        setTheme(ThemeUtils.getThemeStyle(
                prefs.getString("background_color", "dark"),
                prefs.getString("theme_color", "deep_blue_grey")));

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_new_searchable);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		getSupportActionBar().setTitle("");

		progressView = (LinearLayout) findViewById(R.id.ll_progress);
		emptyView = (TextView) findViewById(R.id.textView_empty);

		adapter = new SearchAdapter(this);
		adapter.setListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
		recyclerView.setAdapter(adapter);
		recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
		recyclerView.setItemViewCacheSize(0);
	}

	@Override
	protected void onMediaControllerConnected(MediaControllerCompat mediaController) {
		AppLog.debug(TAG, "onMediaControllerConnected");
		if (currentQuery == null) {
			resetSearch();
		}
	}

	@Override
	protected void onDestroy() {
		AppLog.debug(TAG, "onDestroy");
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_new_searchable, menu);

		// Collapsing the search view closes the activity
		final MenuItem item = menu.findItem(R.id.menu_search);
		// Expanding is allowed. Collapsing finishes the activity and returns false, which vetoes
		// the collapse itself.
		MenuItemCompat.setOnActionExpandListener(item, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                finish();
                return false;
            }
        });
        // The view is expanded right after the collapse listener is set, so the screen opens ready
        // for typing.
        MenuItemCompat.expandActionView(item);
        SearchView searchView = (SearchView) item.getActionView();
		searchView.setQueryHint(getString(R.string.search_hint));
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting adds nothing, because results already follow every text change.
                // Returning false leaves the default submit handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                search(query);
                return false;
            }
        });

		return true;
	}

	private void search(String query) {
		AppLog.debug(TAG, "search: query=" + query);
		// Null or empty text resets without querying. A non-empty query is ignored while
		// mediaBrowser is null.
		if (TextUtils.isEmpty(query)) {
			resetSearch();
		} else if (mediaBrowser != null) {
            progressView.setVisibility(View.VISIBLE);
			mediaBrowser.search(query, null, searchCallback);
		}
	}

	private MediaBrowserCompat.SearchCallback searchCallback = new MediaBrowserCompat.SearchCallback() {
        @Override
        public void onSearchResult(String query, Bundle extras, List<MediaBrowserCompat.MediaItem> items) {
            showResults(query, items);
        }
        @Override
		public void onError(String query, Bundle extras) {
	        AppLog.error(TAG, "onError");
	        // An error is shown as an empty result list, which hides the progress view and shows
	        // the empty view.
	        showResults(query, new ArrayList<MediaBrowserCompat.MediaItem>());
        }
    };

	private void showResults(String query, List<MediaBrowserCompat.MediaItem> items) {
		// Both results and errors land here, so currentQuery becomes the query the last callback
		// answered. Re-setting the adapter rebinds all rows, with the first row selected.
		currentQuery = query;
		adapter.setItems(items);
		adapter.setSelectedPosition(0);
		adapter.refresh();
		recyclerView.setAdapter(adapter);

		progressView.setVisibility(View.GONE);
		if (adapter.getItemCount() > 0) {
			emptyView.setVisibility(View.GONE);
		} else {
			emptyView.setVisibility(View.VISIBLE);
		}
	}

	private void resetSearch() {
		// The empty-string query marks the initial reset as done, so onMediaControllerConnected
		// will not reset again.
		showResults("", null);
	}

	//////////////////////////////////////////////////////////////////////////////////
	// search item listener methods
	//////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onItemClick(int position) {
		// Clicks and long clicks on a row or its icon all open the item. The long-click variants
		// return true to consume the event.
		openItem(position);
	}

	@Override
	public void onIconClick(int position) {
		openItem(position);
	}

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

	private void openItem(int position) {
		// finish only schedules closing, so the new activity still starts. The item is passed as
		// the "item" extra of an ACTION_VIEW intent.
		finish();
		MediaBrowserCompat.MediaItem item = adapter.getItem(position);
		Intent intent = new Intent(this, NewFilesActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		intent.putExtra("item", item);
		startActivity(intent);
	}

}
