/*
 * Runs SongSearcher on the query from the search intent and lists each hit with a display name
 * above its full path. A tap puts that row's path in MediaUtils.pendingNavigation and finishes the
 * activity. paths is filled in the same order as the adapter rows, so one list position indexes
 * both. A progress view shows while the search runs, and the empty view is attached only when
 * results arrive.
 */
package com.dp.ezfolderplayer.free;

import android.app.SearchManager;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.appcompat.app.AppCompatActivity;

import com.dp.ezfolderplayer.MediaItem;
import com.dp.ezfolderplayer.SongSearcher;
import com.dp.ezfolderplayer.ThemeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Version A's search results: the folders whose name and the songs whose title holds the query
 * (SongSearcher). A pick goes back to FilesActivity, which shows the folder, or the song's folder
 * and plays the song.
 */
public class SearchResultActivity extends AppCompatActivity {
    /**
     * Runs parallel to the adapter's rows; a tapped position indexes this list.
     */
    private final List<String> paths = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        setTheme(ThemeUtils.getTheme(prefs.getInt("background_color", 0), prefs.getInt("theme_color", 10)));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_result);
        String query = getIntent().getStringExtra(SearchManager.QUERY);
        setTitle(query);
        final ListView list = findViewById(R.id.list);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The pick is handed back through a static field rather than setResult.
                MediaUtils.pendingNavigation = paths.get(position);
                finish();
            }
        });
        findViewById(R.id.textview_progress).setVisibility(View.VISIBLE);
        SongSearcher.search(this, query, new SongSearcher.SearchCallback() {
            @Override
            public void onSearchComplete(String key, List<MediaItem> items) {
                findViewById(R.id.textview_progress).setVisibility(View.GONE);
                // Attached only now, so an empty list during the search shows the progress text,
                // not the no-results text.
                list.setEmptyView(findViewById(R.id.textview_empty));
                List<Map<String, String>> rows = new ArrayList<>();
                for (MediaItem item : items) {
                    File file = new File(item.path);
                    Map<String, String> row = new HashMap<>();
                    // A folder shows its own name and a song a title taken from its path; the
                    // second line always shows the full path.
                    row.put("name", file.isDirectory() ? file.getName() : MediaUtils.titleFromPath(item.path));
                    row.put("path", item.path);
                    rows.add(row);
                    // Added in the same loop as the row, which keeps the two lists aligned.
                    paths.add(item.path);
                }
                list.setAdapter(new SimpleAdapter(SearchResultActivity.this, rows, android.R.layout.simple_list_item_2,
                        new String[] {"name", "path"}, new int[] {android.R.id.text1, android.R.id.text2}));
            }
        });
    }
}
