/*
 * Lets the user browse the folders that hold audio files known to the MediaStore and save one of
 * them as the "initial_folder" preference. Every navigation goes through loadFolder, which starts
 * a FolderLoadTask. On a background thread, scanFolder queries the MediaStore for music and
 * podcasts under the path, groups the rows into direct subfolders (with song counts) and songs,
 * sorts them, and puts "root" and "parent" rows first. publishResult then copies the scanned items
 * into the displayed list on the UI thread, and refreshList redraws it through FolderListAdapter.
 * The scan sets currentPath and parentPath, which the save button and the back key read, and a
 * media receiver reloads from the root when the scanner finishes or storage is unmounted.
 */
package com.dp.ezfolderplayer.free;

import com.dp.ezfolderplayer.Logger;
import com.dp.ezfolderplayer.ThemeUtils;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FolderSelectorActivity extends AppCompatActivity {

    private static final String TAG = Logger.makeTag("FolderSelectorActivity");
    private Toast toast;
    /**
     * Columns read back by name in scanFolder, so their order here does not matter.
     */
    private String[] projection;
    private SharedPreferences prefs;
    /**
     * The adapter holds this exact list, so it is only refilled on the UI thread in publishResult,
     * followed by notifyDataSetChanged.
     */
    private ArrayList<FolderItem> displayedItems = new ArrayList<FolderItem>();
    /**
     * Filled by the background scan while holding the activity's lock; publishResult copies it out
     * under the same lock.
     */
    private ArrayList<FolderItem> scannedItems = new ArrayList<FolderItem>();
    /**
     * On Android the first root is "/"; it is the default start folder and the level at which back
     * closes the screen.
     */
    private String rootPath = File.listRoots()[0].getAbsolutePath();
    /**
     * Written by scanFolder on each load and stored by the save button.
     */
    private String currentPath = "";
    /**
     * Parent of the scanned folder; the back key loads it unless currentPath is the root.
     */
    private String parentPath = "";
    private TextView pathView = null;
    private ListView listView = null;
    private TextView progressView = null;
    private TextView emptyView = null;
    private Button saveButton = null;
    private Button cancelButton = null;
    private FolderListAdapter adapter = null;
    /**
     * Read from "files_sort": 1 sorts with BY_FILE, any other value with BY_FOLDER.
     */
    private int sortOrder = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Preferences are read before setTheme and super.onCreate because the theme must be set
        // before any view is inflated.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        sortOrder = prefs.getInt("files_sort", 0);
        setTheme(ThemeUtils.getTheme(prefs.getInt("background_color", 0),
                prefs.getInt("theme_color", 10)));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_folder_selector);
        IntentFilter f = new IntentFilter();
        f.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
        f.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        f.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        // These media intents carry a file: URI, and a filter with no data scheme would not match
        // intents that carry data.
        f.addDataScheme("file");
        registerReceiver(mediaReceiver, f);
        projection = new String[] {
                MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.DURATION
        };
        pathView = (TextView) findViewById(R.id.textview_path);
        listView = (ListView) findViewById(R.id.list);
        listView.setFastScrollEnabled(true);
        listView.setOnItemClickListener(itemClickListener);
        progressView = (TextView) findViewById(R.id.textview_progress);
        emptyView = (TextView) findViewById(R.id.textview_empty);
        saveButton = (Button) findViewById(R.id.button_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // commit() writes synchronously, so the value is stored before the screen closes;
                // onResume of a later launch starts from it.
                prefs.edit().putString("initial_folder", currentPath).commit();
                finish();
            }
        });
        cancelButton = (Button) findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT); // Full screen.
    }

    @Override
    protected void onDestroy() {
        // Detaching the adapter lets the list drop its views before the receiver is removed.
        listView.setAdapter(null);
        adapter = null;
        unregisterMediaReceiver(mediaReceiver);
        super.onDestroy();
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered;
     * swallowing it lets onDestroy finish.
     */
    private void unregisterMediaReceiver(BroadcastReceiver receiver) {
        try {
            unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            // We don't care here :)
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume reloads the saved folder (root if none), so coming back to this screen
        // starts there, not in the last browsed folder.
        loadFolder(prefs.getString("initial_folder", rootPath));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A zero repeat count ignores the auto-repeat of a held key, so one press climbs one
        // level; at the root it closes without saving. Returning true consumes the key so the
        // default back action never runs.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            if (currentPath.equals(rootPath))
                finish();
            else
                loadFolder(parentPath);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The first call creates the adapter over displayedItems; later calls only notify, because the
     * adapter already shares that list.
     */
    private void refreshList() {
        pathView.setText(currentPath);
        if (adapter != null) {
            // Fast scroll is turned off and on around the change so the scroller is built again
            // for the new item count and section labels.
            listView.setFastScrollEnabled(false);
            adapter.notifyDataSetChanged();
            listView.setFastScrollEnabled(true);
        } else {
            adapter = new FolderListAdapter(this, displayedItems);
            listView.setAdapter(adapter);
        }
    }

    /**
     * One Toast is reused so quick repeated taps replace its text instead of queueing new toasts.
     */
    private void showToast(String message) {
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        toast.setText(message);
        toast.show();
    }

    /**
     * Row type codes: 1 goes back to root, 2 goes to the parent, 3 is a folder, 4 is a song.
     */
    private class FolderListAdapter extends BaseAdapter implements
            SectionIndexer {

        private LayoutInflater inflater;
        private List<FolderItem> items;
        private Context context;
        private final Resources resources;

        public FolderListAdapter(Context context, List<FolderItem> items) {
            inflater = LayoutInflater.from(context);
            this.items = items;
            this.context = context;
            resources = context.getResources();
        }

        public int getCount() {
            return items.size();
        }

        public Object getItem(int position) {
            return items.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows are recycled, so each case sets every text field, including the empty ones, to
         * clear what an earlier item left. A type outside 1 to 4 leaves the recycled contents
         * unchanged.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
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
            ImageView folderDivider = holder.getFolderDivider();
            TextView title = holder.getTitle();
            TextView rightTitle = holder.getRightTitle();
            TextView subtitle = holder.getSubtitle();
            TextView rightSubtitle = holder.getRightSubtitle();
            switch (items.get(position).type) {
                case 1: // Back to root folder.
                    iconContainer.setClickable(false);
                    icon.setImageResource(R.drawable.ic_list_phone);
                    folderDivider.setVisibility(View.INVISIBLE);
                    title.setText(items.get(position).title);
                    rightTitle.setText("");
                    subtitle.setText("");
                    rightSubtitle.setText("");
                    break;
                case 2: // Back to parent folder.
                    iconContainer.setClickable(false);
                    icon.setImageResource(R.drawable.ic_list_back);
                    folderDivider.setVisibility(View.INVISIBLE);
                    title.setText(items.get(position).title);
                    rightTitle.setText("");
                    subtitle.setText("");
                    rightSubtitle.setText("");
                    break;
                case 3: // Folder.
                    iconContainer.setClickable(false);
                    icon.setImageResource(R.drawable.ic_list_folder);
                    folderDivider.setVisibility(View.INVISIBLE);
                    title.setText(items.get(position).title);
                    rightTitle.setText("");
                    // The plural string is chosen by count and also receives it as its format
                    // argument; mBuilder is cleared first because it is reused for every row.
                    int count = items.get(position).count;
                    subtitle.setText(mBuilder.delete(0, mBuilder.length())
                            .append(resources.getQuantityString(R.plurals.Nsongs, count, count)
                            ).toString());
                    rightSubtitle.setText("");
                    break;
                case 4: // Song.
                    iconContainer.setClickable(false);
                    icon.setImageResource(R.drawable.ic_list_song);
                    folderDivider.setVisibility(View.INVISIBLE);
                    title.setText(items.get(position).title);
                    rightTitle.setText("");
                    subtitle.setText(
                            MediaStore.UNKNOWN_STRING.equals(items.get(position).artist)
                                    ? context.getString(
                                    R.string.unknown_artist_name
                            )
                                    : items.get(position).artist
                    );
                    rightSubtitle.setText(
                            MediaUtils.formatDuration(context, items.get(position).duration)
                    );
                    break;
            }
            return convertView;
        }

        /**
         * Looks up each child view on first request and caches it, so findViewById runs at most
         * once per view in an inflated row.
         */
        private class ViewHolder {
            private View rootView;
            private FrameLayout iconContainer;
            private ImageView iconBg;
            private ImageView icon;
            private ImageView folderDivider;
            private TextView title;
            private TextView rightTitle;
            private TextView subtitle;
            private TextView rightSubtitle;

            private ViewHolder(View rootView) {
                this.rootView = rootView;
            }

            private FrameLayout getIconContainer() {
                if (this.iconContainer == null) {
                    this.iconContainer = (FrameLayout) rootView.findViewById(R.id.item_icon_container);
                }
                return iconContainer;
            }

            private ImageView getIconBg() {
                if (this.iconBg == null) {
                    this.iconBg = (ImageView) rootView.findViewById(R.id.item_icon_bg);
                }
                return iconBg;
            }

            private ImageView getIcon() {
                if (this.icon == null) {
                    this.icon = (ImageView) rootView.findViewById(R.id.item_icon);
                }
                return icon;
            }

            private ImageView getFolderDivider() {
                if (this.folderDivider == null) {
                    this.folderDivider = (ImageView) rootView.findViewById(R.id.folder_icon_divider);
                }
                return folderDivider;
            }

            private TextView getTitle() {
                if (this.title == null) {
                    this.title = (TextView) rootView.findViewById(R.id.item_title);
                }
                return title;
            }

            private TextView getRightTitle() {
                if (this.rightTitle == null) {
                    this.rightTitle = (TextView) rootView.findViewById(R.id.item_r_title);
                }
                return rightTitle;
            }

            private TextView getSubtitle() {
                if (this.subtitle == null) {
                    this.subtitle = (TextView) rootView.findViewById(R.id.item_subtitle);
                }
                return subtitle;
            }

            private TextView getRightSubtitle() {
                if (this.rightSubtitle == null) {
                    this.rightSubtitle = (TextView) rootView.findViewById(R.id.item_r_subtitle);
                }
                return rightSubtitle;
            }
        }

        /**
         * There is one section per item, so section and position are the same index and the
         * fast-scroll label shows the first letter of the row under the thumb.
         */
        @Override
        public int getPositionForSection(int section) {
            return section;
        }

        @Override
        public int getSectionForPosition(int position) {
            return position;
        }

        private String[] sectionTitles;
        private ArrayList<String> sectionLabels = new ArrayList<String>();

        /**
         * Builds one upper-cased first letter per item, for example "rock" gives "R". An empty
         * title makes substring throw, and that item gets an empty label. The list is rebuilt on
         * each call so it follows the current items.
         */
        @Override
        public Object[] getSections() {
            sectionLabels.clear();
            for (int i = 0; i < items.size(); i++) {
                try {
                    sectionLabels.add(items.get(i).title.substring(0, 1).toUpperCase());
                } catch (IndexOutOfBoundsException ioobe) {
                    sectionLabels.add("");
                }
            }
            sectionTitles = new String[items.size()];
            sectionLabels.toArray(sectionTitles);
            return sectionTitles;
        }

        private final StringBuilder mBuilder = new StringBuilder();
        private final Object[] mFormatArgs = new Object[1];
    }

    /**
     * Scanner start only shows the progress text. Scanner finish or unmount reloads from the root
     * and drops the folder being browsed, though not the saved preference.
     */
    private BroadcastReceiver mediaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
                loadFolder(rootPath); // Reload from the root folder.
            } else if (action.equals(Intent.ACTION_MEDIA_SCANNER_STARTED)) {
                progressView.setVisibility(View.VISIBLE);
            } else if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
                loadFolder(rootPath); // Reload from the root folder.
            }
        }
    };

    /**
     * The root, parent and folder rows hold directory paths and navigate; song rows hold file
     * paths and only show a toast.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            String path = displayedItems.get(position).path;
            if (new File(path).isDirectory())
                loadFolder(path);
            else
                showToast(getString(R.string.not_folder));
        }
    };

    /**
     * Each call runs a new task; AsyncTask.execute runs them one after another on its serial
     * executor.
     */
    protected void loadFolder(String path) {
        new FolderLoadTask().execute(path);
    }

    private class FolderLoadTask extends AsyncTask<String, Integer, Integer> {

        @Override
        protected Integer doInBackground(String... params) {
            return runLoad(params);
        }

        @Override
        protected void onPostExecute(Integer result) {
            publishResult(result);
        }

        /**
         * The return value is unused; the results are passed through scannedItems.
         */
        protected Integer runLoad(String... params) {
            scanFolder(params[0]);
            return null;
        }

        /**
         * Runs on the UI thread. Outside the root the list always has the two back rows, so the
         * empty view can appear only in the root.
         */
        protected void publishResult(Integer result) {
            progressView.setVisibility(View.GONE);
            synchronized (FolderSelectorActivity.this) { // a later load may be scanning already
                if (scannedItems.size() > 0)
                    emptyView.setVisibility(View.GONE);
                else
                    emptyView.setVisibility(View.VISIBLE);
                displayedItems.clear();
                for (int i = 0; i < scannedItems.size(); i++)
                    displayedItems.add(scannedItems.get(i));
            }
            refreshList();
        }

        @Override
        protected void onPreExecute() {
            progressView.setVisibility(View.VISIBLE);
        }

        /**
         * Holds the activity's lock for the whole query so publishResult never copies a half-built
         * list.
         */
        private void scanFolder(String path) {
            synchronized (FolderSelectorActivity.this) {
                scannedItems.clear();
                if (path != null) {
                    File currentFolder = new File(path);
                    // Set before the query, so these fields already point at the new folder while
                    // the old list is still shown.
                    currentPath = path;
                    parentPath = currentFolder.getParent();
                    // For the root, an empty prefix makes the pattern "/%" and the later substring
                    // skip only the leading "/".
                    if (path.equals(rootPath))
                        path = "";
                    ContentResolver resolver = getApplicationContext().getContentResolver();

                    // Ordering by DATA matters: all paths that share a prefix such as "/m/Rock/"
                    // sort next to each other, and the grouping below relies on that.
                    Cursor cursor = resolver.query(
                            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                            projection, "_data LIKE ? AND (is_music=1 OR is_podcast=1)",
                            new String[] { path + File.separator + "%" }, MediaStore.Audio.Media.DATA);

                    if (cursor != null && cursor.getCount() > 0) {
                        String prevFolder = "";
                        while (cursor.moveToNext()) {
                            String fullPath = cursor.getString(cursor
                                    .getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                            if (!fullPath.startsWith(path + File.separator))
                                continue; // LIKE takes "_" and "%" in the path as wildcards
                            // Example: with path "/m" and fullPath "/m/Rock/a.mp3", fileName is
                            // "Rock/a.mp3" and the separator is at 4, so this is folder "Rock".
                            // "/m/b.mp3" gives "b.mp3" with no separator, so it is a song.
                            String fileName = fullPath.substring(path.length()
                                    + File.separator.length());
                            int separatorPosition = fileName
                                    .indexOf(File.separator);
                            FolderItem i = new FolderItem();
                            if (separatorPosition == -1) // It's a song
                            {
                                i.songId = cursor
                                        .getLong(cursor
                                                .getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
                                i.artist = cursor
                                        .getString(cursor
                                                .getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
                                i.path = cursor
                                        .getString(cursor
                                                .getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                                i.title = MediaUtils.titleFromPath(i.path);
                                i.duration = cursor
                                        .getLong(cursor
                                                .getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)) / 1000;
                                i.type = 4;
                                i.file = new File(fullPath);

                                scannedItems.add(i);
                            } else // It's a folder
                            {
                                String folderName = fileName.substring(0,
                                        separatorPosition);
                                // A new name starts a folder item. Further rows under the same
                                // name only increment the last item's count, so three songs under
                                // "Rock" give one row that counted all three.
                                if (!prevFolder.equals(folderName)) {
                                    i.count++;
                                    i.title = folderName;
                                    i.path = path + File.separator + folderName;
                                    i.type = 3;
                                    i.file = new File(path + File.separator
                                            + folderName);
                                    scannedItems.add(i);
                                    prevFolder = folderName;
                                } else
                                    scannedItems.get(scannedItems.size() - 1).count++;
                            }
                        }
                        cursor.close();
                    } else {
                        Logger.info(TAG, "cursor is null or count = 0");
                        if (cursor != null)
                            cursor.close();
                    }

                    // Sorting is done before the back rows are added, so they are not moved by the
                    // comparator.
                    if (sortOrder == 1)
                        Collections.sort(scannedItems,
                                FolderSortComparators.BY_FILE);
                    else
                        Collections.sort(scannedItems, FolderSortComparators.BY_FOLDER);
                    // The rows are inserted at positions 0 and 1 so "back to root" and "back to
                    // parent" stay at the top.
                    if (!path.equals("")) // Not in root folder, needs '..'
                    {
                        // Root folder.
                        FolderItem i = new FolderItem();
                        i.title = getString(R.string.backto_root_folder);
                        i.path = rootPath;
                        i.type = 1;
                        scannedItems.add(0, i);
                        // Parent folder.
                        i = new FolderItem();
                        i.title = getString(R.string.backto_parent_folder);
                        i.path = currentFolder.getParent();
                        i.type = 2;
                        scannedItems.add(1, i);
                    }
                }
            }
        }
    }
}
