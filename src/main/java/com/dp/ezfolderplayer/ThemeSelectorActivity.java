/*
 * Lets the user pick a theme color from a list of swatches and previews each pick at once in the
 * toolbar title, the toolbar color and the status bar. The current pick lives in themeColor and
 * selectedIndex, which a click in the adapter updates together, and the saved state bundle carries
 * it across recreation. The pick is written to the "general" preferences only when back is
 * pressed, and SettingsActivity's preference listener reacts to that write.
 */
package com.dp.ezfolderplayer;

import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.dp.ezfolderplayer.free.R;

public class ThemeSelectorActivity extends AppCompatActivity {
    private SharedPreferences prefs;

    private String[] localizedNames;
    private int[] primaryColors;
    private int[] primaryDarkColors;

    private String backgroundColor;
    private String themeColor;
    private int selectedIndex;

    private RecyclerView themeList;
    private ThemeColorAdapter adapter;

    /**
     * The index reads all three resource arrays, whose entries line up with THEMES. The status bar
     * color call exists only from Lollipop on, and the window must draw system bar backgrounds for
     * that color to show.
     */
    private void applyTheme(int index) {
        getSupportActionBar().setTitle(localizedNames[index]);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(primaryColors[index]));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(
                    WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(primaryDarkColors[index]);
        }
    }

    @Override
    public void onBackPressed() {
        // apply updates the in-memory preferences at once and writes to disk in the background,
        // before the screen closes.
        prefs.edit().putString("theme_color", themeColor).apply();
        super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("theme_color", themeColor); // a recreated screen keeps the choice
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        prefs = getSharedPreferences("general", MODE_PRIVATE);
        localizedNames = ThemeUtils.getLocalizedNames(this);
        primaryColors = ThemeUtils.getPrimaryColors(this);
        primaryDarkColors = ThemeUtils.getPrimaryDarkColors(this);

        backgroundColor = prefs.getString("background_color",
                "light");
        themeColor = prefs.getString("theme_color",
                "deep_blue_grey");
        // A pick that has not been saved yet, carried over from before recreation, takes priority
        // over the stored preference.
        if (savedInstanceState != null) {
            themeColor = savedInstanceState.getString("theme_color");
        }
        selectedIndex = ThemeUtils.indexOfTheme(themeColor);
        // The theme is set before super.onCreate so the layout inflates with it; the toolbar color
        // therefore comes from the style until a click calls applyTheme.
        setTheme(ThemeUtils.getThemeStyle(backgroundColor, themeColor));

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_theme_selector);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(localizedNames[selectedIndex]);

        adapter = new ThemeColorAdapter();
        themeList = (RecyclerView) findViewById(R.id.recyclerView_themes);
        themeList.setAdapter(adapter);
        SimpleItemAnimator itemAnimator = (SimpleItemAnimator)
                themeList.getItemAnimator();
        // With change animations off, rows rebind in place after a click, without a cross-fade.
        // The item count stays fixed while the screen is shown.
        itemAnimator.setSupportsChangeAnimations(false);
        themeList.setHasFixedSize(true);
    }

    public class ThemeColorAdapter
            extends RecyclerView.Adapter<ThemeColorAdapter.ThemeViewHolder> {

        @Override
        public int getItemCount() {
            return localizedNames.length;
        }

        @Override
        public void onBindViewHolder(ThemeViewHolder holder, int position) {
            // Only the row at selectedIndex shows the check mark. The swatch is the primary color
            // applied as a filter over the image, and the localized name is its accessibility
            // description.
            if (position == selectedIndex)
                holder.checkView.setVisibility(View.VISIBLE);
            else
                holder.checkView.setVisibility(View.GONE);
            holder.colorView.setColorFilter(primaryColors[position]);
            holder.colorView.setContentDescription(localizedNames[position]);
        }

        @Override
        public ThemeViewHolder onCreateViewHolder(
                ViewGroup parent, int viewType) {
            View convertView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_theme, parent, false);
            return new ThemeViewHolder(convertView);
        }

        public class ThemeViewHolder extends RecyclerView.ViewHolder {
            private final ImageView colorView;
            private final ImageView checkView;

            public ThemeViewHolder(View itemView) {
                super(itemView);
                colorView = (ImageView) itemView.findViewById(
                        R.id.imageView_color);
                checkView = (ImageView) itemView.findViewById(
                        R.id.imageView_check);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getAdapterPosition returns -1 while the list is being updated, and the
                        // range check rejects that. A valid click updates both the index and the
                        // name, previews the theme, and rebinds every row so the old check mark
                        // hides.
                        int position = getAdapterPosition();
                        if (isValidPosition(position)) {
                            selectedIndex = position;
                            themeColor = ThemeUtils.getThemeName(selectedIndex);
                            applyTheme(selectedIndex);
                            ThemeColorAdapter.this.notifyDataSetChanged();
                        }
                    }
                });
            }

            private boolean isValidPosition(int position) {
                return position >= 0 && position < localizedNames.length;
            }
        }
    }
}
