/*
 * Lets the user preview a theme color and a light or dark background, and stores both only when
 * Save is tapped. The pending choice lives in themeIndex and backgroundSetting, which start from
 * the stored preferences; when the screen is recreated, themeIndex comes from the saved state
 * instead. Flipping the switch changes backgroundSetting and repaints the root layout and labels.
 * Tapping a swatch in the horizontal list sets themeIndex, recolors the action bar and status bar,
 * and rebinds the list so the highlight moves. Save commits both values and finishes;
 * SettingsActivity listens for these keys and recreates itself.
 */
package com.dp.ezfolderplayer.free;

import com.dp.ezfolderplayer.InputUtils;
import com.dp.ezfolderplayer.Logger;
import com.dp.ezfolderplayer.ThemeUtils;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ThemeSelectorActivity extends AppCompatActivity {
	private static final String TAG = Logger.makeTag(ThemeSelectorActivity.class.getSimpleName());
	
	private SharedPreferences prefs;
	private String[] themeNames;
	private int[] themeColors;
	/**
	 * Used only for the status bar color on Lollipop and later.
	 */
	private int[] themeColorsDark;
	/**
	 * The selected theme: both its position in the list and its index into all three color and
	 * name arrays.
	 */
	private int themeIndex;
	/**
	 * 1 means light (light background, dark text) and any other value means dark; the switch is
	 * checked exactly when the value is 1.
	 */
	private int backgroundSetting;
	
	private LinearLayout rootLayout;
	private TextView darkLabel;
	private TextView lightLabel;
	private SwitchCompat backgroundSwitch;
	private RecyclerView themeList;
	private Button saveButton;
	private ThemeAdapter themeAdapter;
	
	private LinearLayoutManager layoutManager;
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("theme_color", themeIndex); // a recreated screen keeps the choice
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		themeNames = getResources().getStringArray(R.array.theme_localized_names);
		themeColors = getResources().getIntArray(R.array.theme_primary_colors);
		themeColorsDark = getResources().getIntArray(R.array.theme_primary_dark_colors);
		
		backgroundSetting = prefs.getInt("background_color", 0);
		themeIndex = prefs.getInt("theme_color", 10);
		if (savedInstanceState != null) {
			themeIndex = savedInstanceState.getInt("theme_color");
		}

		// Built from the pending values before super.onCreate, so the window starts in the theme
		// being previewed.
		setTheme(ThemeUtils.getTheme(backgroundSetting, themeIndex));
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.theme_selector);
		
		rootLayout = (LinearLayout) findViewById(R.id.ll_container);
		darkLabel = (TextView) findViewById(R.id.textView_dark);
		backgroundSwitch = (SwitchCompat) findViewById(R.id.switch_theme_background);
		lightLabel = (TextView) findViewById(R.id.textView_light);
		
		// The checked state is set before the listener is attached, so this initial value does not
		// call updateTextColors.
		if (backgroundSetting == 1) {
			backgroundSwitch.setChecked(true);
		} else {
			backgroundSwitch.setChecked(false);
		}
		
		backgroundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					backgroundSetting = 1;
				} else {
					backgroundSetting = 0;
				}
				// Only this screen is repainted; the app theme changes after Save stores the
				// value.
				updateTextColors(backgroundSetting);
			}
		});
		
		themeList = (RecyclerView) findViewById(R.id.recyclerView_themes);
		themeList.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
		themeList.setLayoutManager(layoutManager);
		
		themeAdapter = new ThemeAdapter();
		themeList.setAdapter(themeAdapter);
		
		int width = DisplayUtils.getDisplaySize(this).x;
		
		// Center the current theme's item in the list
		layoutManager.scrollToPositionWithOffset(themeIndex, width / 2 - InputUtils.dpToPx(this, 80) / 2);
		
		saveButton = (Button) findViewById(R.id.button_theme_save);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each commit is a separate write, so a preference listener is notified once per
				// key.
				prefs.edit().putInt("background_color", backgroundSetting).commit();
				prefs.edit().putInt("theme_color", themeIndex).commit();
				
				finish();
			}
		});
	}
	
	private void applyWindowTheme(int id) {
		getSupportActionBar().setTitle(themeNames[id]);
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(themeColors[id]));
		
		// setStatusBarColor exists only from Lollipop on, and the system-bar-background flag must
		// be set for the color to be drawn.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(themeColorsDark[id]);
		}
	}
	
	private void updateTextColors(int modeId) {
		if (modeId == 1) {
			rootLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.light_background));
			darkLabel.setTextColor(ContextCompat.getColor(this, R.color.dark_primary_text));
			lightLabel.setTextColor(ContextCompat.getColor(this, R.color.dark_primary_text));
		} else {
			rootLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.dark_background));
			darkLabel.setTextColor(ContextCompat.getColor(this, R.color.white_primary_text));
			lightLabel.setTextColor(ContextCompat.getColor(this, R.color.white_primary_text));
		}
	}
	
	public class ThemeAdapter extends RecyclerView.Adapter<ThemeAdapter.ThemeViewHolder> {
		public class ThemeViewHolder extends RecyclerView.ViewHolder {
			private final FrameLayout frameLayout;
			private final ImageView imageView;
			
			public ThemeViewHolder(final View view) {
				super(view);
				
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// getAdapterPosition gives the holder's current list position;
						// notifyDataSetChanged then rebinds every item, clearing the old highlight
						// and drawing the new one.
						themeIndex = getAdapterPosition();
						applyWindowTheme(themeIndex);	
						Logger.info(TAG, "Element " + themeIndex + " clicked.");
						notifyDataSetChanged();
					}
				});
				
				frameLayout = (FrameLayout) view.findViewById(R.id.framelayout_theme_item);
				imageView = (ImageView) view.findViewById(R.id.imageView_theme_item);
			}
			
			public FrameLayout getFrameLayout() {
				return frameLayout;
			}
			
			public ImageView getImageView() {
				return imageView;
			}
		}
		
		@Override
		public ThemeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.theme_item, parent, false);
			return new ThemeViewHolder(view);
		}
		
		@Override
		public void onBindViewHolder(ThemeViewHolder holder, int position) {
			Logger.info(TAG, "Element " + position + " set.");
			// Only the item at the selected index gets the light-gray frame; each rebind resets
			// all other items to transparent.
			if (position == themeIndex) {
				holder.getFrameLayout().setBackgroundColor(Color.LTGRAY);
			} else {
				holder.getFrameLayout().setBackgroundColor(Color.TRANSPARENT);
			}
			
			holder.getImageView().setBackgroundColor(themeColors[position]);
		}
		
		@Override
		public int getItemCount() {
			// The item count comes from the name array, so the color arrays must have at least as
			// many entries for onBindViewHolder and applyWindowTheme.
			return themeNames.length;
		}
	}
}
