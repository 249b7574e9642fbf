/*
 * Provides a search screen that hands a chosen result back to its caller. Submitting a query in
 * the toolbar's search view starts an asynchronous song search, and the results appear as folders,
 * then songs, under section headers. SearchAdapter holds the flat item list, while
 * SectionedAdapter wraps it and inserts header rows, so positions from clicks must be mapped back
 * before items are read. Tapping an item finishes the activity with RESULT_OK and the item's path
 * in the "path" extra; collapsing the search view just finishes it.
 */
package com.dp.ezfolderplayer;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.dp.ezfolderplayer.free.R;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends BaseActivity implements SearchAdapter.OnItemClickListener {
    private static final String TAG = Logger.makeTag(
            SearchActivity.class.getSimpleName());

    private SharedPreferences prefs;
    private String backgroundColor;
    private String themeColor;

    private LinearLayout progressLayout;
    private TextView emptyView;
    private RecyclerView recyclerView;

    private SearchAdapter searchAdapter;
    private SectionedAdapter sectionAdapter;

    /**
     * A null or empty query clears the list instead of searching; otherwise the progress indicator
     * stays visible until the callback passes the results to showResults.
     */
    private void performSearch(String query) {
        Logger.info(TAG, "search: query=" + query);
        if (TextUtils.isEmpty(query))
            clearSearch();
        else {
            progressLayout.setVisibility(View.VISIBLE);
            SongSearcher.search(this, query, new SongSearcher.SearchCallback() {
                @Override
                public void onSearchComplete(String query,
                                                    List<MediaItem> mediaItems) {
                    showResults(query, mediaItems);
                }
            });
        }
    }

    private void clearSearch() {
        showResults("", null);
    }

    /**
     * Both clearSearch, with a null list, and the search callback end up here. Sections are
     * rebuilt before the change is announced, so the header positions match the new items. The
     * empty view shows whenever the base adapter reports no items, which is also the case after a
     * clear.
     */
    private void showResults(String query, List<MediaItem> mediaItems) {
        searchAdapter.setItems(mediaItems);
        searchAdapter.setSelectedPosition(0);
        buildSections(mediaItems);
        searchAdapter.notifyDataSetChanged();
        recyclerView.setAdapter(sectionAdapter);
        recyclerView.scheduleLayoutAnimation();
        progressLayout.setVisibility(View.GONE);
        if (searchAdapter.getItemCount() > 0)
            emptyView.setVisibility(View.GONE);
        else
            emptyView.setVisibility(View.VISIBLE);
    }

    /**
     * The list must hold all folders before all songs, because the songs header goes at base
     * position numFolders. E.g. 2 folders and 3 songs give headers at base positions 0 and 2; a
     * kind with no items gets no header, and a null list gives no sections.
     */
    private void buildSections(List<MediaItem> mediaItems) {
        int numFolders = 0;
        int numSongs = 0;
        if (mediaItems != null) {
            for (MediaItem item : mediaItems) {
                if (item.isFolder()) numFolders++;
                else numSongs++;
            }
        }

        List<SectionedAdapter.Section> sections = new ArrayList<>();
        if (numFolders > 0)
            sections.add(new SectionedAdapter.Section(0, getString(R.string.folders)));
        if (numSongs > 0)
            sections.add(new SectionedAdapter.Section(numFolders, getString(R.string.songs)));
        // toArray fills this array of exactly the right size, so the adapter gets one entry per
        // section.
        SectionedAdapter.Section[] dummy = new SectionedAdapter.Section[sections.size()];
        sectionAdapter.setSections(sections.toArray(dummy));
    }

    @Override
    public void onItemClick(int sectionedPosition) {
        InputUtils.hideSoftKeyboard(this, null);

        // Clicks report positions that count the header rows, so they are converted before the
        // base adapter is indexed.
        int basePosition = sectionAdapter.toBasePosition(sectionedPosition);
        Logger.info(TAG, "onItemClick sectionedPosition:" + sectionedPosition
                + " basePosition:" + basePosition);
        MediaItem item = searchAdapter.getItem(basePosition);
        Intent res = new Intent();
        res.putExtra("path", item.path);
        setResult(Activity.RESULT_OK, res);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.info(TAG, "onCreate");

        // The theme is read from the shared "general" preferences and set before super.onCreate
        // and setContentView, so the inflated views use it.
        prefs = getSharedPreferences("general", MODE_PRIVATE);
        backgroundColor = prefs.getString("background_color",
                "light");
        themeColor = prefs.getString("theme_color",
                "deep_blue_grey");
        setTheme(ThemeUtils.getThemeStyle(backgroundColor, themeColor));

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("");

        progressLayout = (LinearLayout) findViewById(R.id.ll_progress);
        emptyView = (TextView) findViewById(R.id.textView_empty);

        searchAdapter = new SearchAdapter(this, this);
        sectionAdapter = new SectionedAdapter(this, R.layout.section_list,
                R.id.section_text, searchAdapter);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setAdapter(sectionAdapter);
        SimpleItemAnimator itemAnimator = (SimpleItemAnimator)
                recyclerView.getItemAnimator();
        itemAnimator.setSupportsChangeAnimations(false);
        recyclerView.setItemViewCacheSize(0);

        // The screen starts with an empty list: the empty view is shown and the progress indicator
        // hidden.
        clearSearch();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);

        MenuItem searchItem = menu.findItem(R.id.menu_search);
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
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
        // The search action is expanded at once so the search field is open on entry; the collapse
        // callback finishes the activity and returns false to stop the collapse.
        MenuItemCompat.expandActionView(searchItem);

        final SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setQueryHint(getString(R.string.search_hint));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                performSearch(query);
                // Returning false keeps the SearchView's default submit handling. Only a submit
                // starts a search; text changes do nothing.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        return true;
    }
}
