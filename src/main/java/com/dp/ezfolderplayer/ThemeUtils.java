/*
 * Maps theme color names to style resources and to entries of parallel resource arrays. THEMES
 * fixes the order of 21 names, and the localized names, primary colors and dark colors arrays are
 * read by position, so their entries must follow that same order. getThemeStyle picks a style by
 * name and background, indexOfTheme and getThemeName convert between names and positions, and
 * getTheme looks up an action-bar style by background number and position.
 */
package com.dp.ezfolderplayer;

import android.content.Context;

import com.dp.ezfolderplayer.free.R;

import java.util.ArrayList;
import java.util.List;

public class ThemeUtils {
    private static final String TAG
            = Logger.makeTag(ThemeUtils.class.getSimpleName());
    /**
     * Double-brace initialization builds an anonymous ArrayList subclass and fills it in its
     * instance initializer. The order of this list is what every position-based lookup relies on;
     * e.g. deep_blue_grey sits at position 19 and black at 20.
     */
    private static final List<String> THEMES =
            new ArrayList<String>() {{
                add("red");
                add("pink");
                add("purple");
                add("deep_purple");
                add("indigo");
                add("blue");
                add("light_blue");
                add("cyan");
                add("teal");
                add("green");
                add("light_green");
                add("lime");
                add("yellow");
                add("amber");
                add("orange");
                add("deep_orange");
                add("brown");
                add("grey");
                add("blue_grey");
                add("deep_blue_grey");
                add("black");
            }};

    /**
     * A linear search by equals, which returns -1 for any name not in the list, null included.
     */
    public static int indexOfTheme(String themeColor) {
        return THEMES.indexOf(themeColor);
    }

    public static String[] getLocalizedNames(Context context) {
        return context.getResources().getStringArray(
                R.array.theme_localized_names);
    }

    /**
     * The colors come as packed ARGB ints, ready for ColorDrawable, color filters and spans.
     */
    public static int[] getPrimaryColors(Context context) {
        return context.getResources().getIntArray(
                R.array.theme_primary_colors);
    }

    public static int[] getPrimaryDarkColors(Context context) {
        return context.getResources().getIntArray(
                R.array.theme_primary_dark_colors);
    }

    /**
     * Only the exact string "dark" selects the dark family; any other background, null included,
     * gets the light one. Within a family an unknown name falls to the default, DeepBlueGrey,
     * which is also how "deep_blue_grey" itself is matched. themeColor must not be null, because a
     * switch on a null String throws NullPointerException. E.g. ("dark", "teal") gives
     * AppTheme_Dark_Teal, and ("light", "mauve") gives AppTheme_Light_DeepBlueGrey.
     */
    public static int getThemeStyle(String backgroundColor,
                                    String themeColor) {
        if ("dark".equals(backgroundColor)) {
            switch (themeColor) {
                case "red":
                    return R.style.AppTheme_Dark_Red;
                case "pink":
                    return R.style.AppTheme_Dark_Pink;
                case "purple":
                    return R.style.AppTheme_Dark_Purple;
                case "deep_purple":
                    return R.style.AppTheme_Dark_DeepPurple;
                case "indigo":
                    return R.style.AppTheme_Dark_Indigo;
                case "blue":
                    return R.style.AppTheme_Dark_Blue;
                case "light_blue":
                    return R.style.AppTheme_Dark_LightBlue;
                case "cyan":
                    return R.style.AppTheme_Dark_Cyan;
                case "teal":
                    return R.style.AppTheme_Dark_Teal;
                case "green":
                    return R.style.AppTheme_Dark_Green;
                case "light_green":
                    return R.style.AppTheme_Dark_LightGreen;
                case "lime":
                    return R.style.AppTheme_Dark_Lime;
                case "yellow":
                    return R.style.AppTheme_Dark_Yellow;
                case "amber":
                    return R.style.AppTheme_Dark_Amber;
                case "orange":
                    return R.style.AppTheme_Dark_Orange;
                case "deep_orange":
                    return R.style.AppTheme_Dark_DeepOrange;
                case "brown":
                    return R.style.AppTheme_Dark_Brown;
                case "grey":
                    return R.style.AppTheme_Dark_Grey;
                case "blue_grey":
                    return R.style.AppTheme_Dark_BlueGrey;
                case "black":
                    return R.style.AppTheme_Dark_Black;
                default:
                    return R.style.AppTheme_Dark_DeepBlueGrey;
            }
        } else {
            switch (themeColor) {
                case "red":
                    return R.style.AppTheme_Light_Red;
                case "pink":
                    return R.style.AppTheme_Light_Pink;
                case "purple":
                    return R.style.AppTheme_Light_Purple;
                case "deep_purple":
                    return R.style.AppTheme_Light_DeepPurple;
                case "indigo":
                    return R.style.AppTheme_Light_Indigo;
                case "blue":
                    return R.style.AppTheme_Light_Blue;
                case "light_blue":
                    return R.style.AppTheme_Light_LightBlue;
                case "cyan":
                    return R.style.AppTheme_Light_Cyan;
                case "teal":
                    return R.style.AppTheme_Light_Teal;
                case "green":
                    return R.style.AppTheme_Light_Green;
                case "light_green":
                    return R.style.AppTheme_Light_LightGreen;
                case "lime":
                    return R.style.AppTheme_Light_Lime;
                case "yellow":
                    return R.style.AppTheme_Light_Yellow;
                case "amber":
                    return R.style.AppTheme_Light_Amber;
                case "orange":
                    return R.style.AppTheme_Light_Orange;
                case "deep_orange":
                    return R.style.AppTheme_Light_DeepOrange;
                case "brown":
                    return R.style.AppTheme_Light_Brown;
                case "grey":
                    return R.style.AppTheme_Light_Grey;
                case "blue_grey":
                    return R.style.AppTheme_Light_BlueGrey;
                case "black":
                    return R.style.AppTheme_Light_Black;
                default:
                    return R.style.AppTheme_Light_DeepBlueGrey;
            }
        }
    }

    /**
     * The reverse of indexOfTheme; a position outside 0 to 20 throws IndexOutOfBoundsException.
     */
    public static String getThemeName(int position) {
        return THEMES.get(position);
    }

    /** Version A's styles, C's with the action bar: dark, then light, each in the order of THEMES. */
    private static final int[] BAR_STYLES = {
            R.style.AppTheme_Dark_Red_Bar, R.style.AppTheme_Dark_Pink_Bar, R.style.AppTheme_Dark_Purple_Bar,
            R.style.AppTheme_Dark_DeepPurple_Bar, R.style.AppTheme_Dark_Indigo_Bar,
            R.style.AppTheme_Dark_Blue_Bar, R.style.AppTheme_Dark_LightBlue_Bar,
            R.style.AppTheme_Dark_Cyan_Bar, R.style.AppTheme_Dark_Teal_Bar, R.style.AppTheme_Dark_Green_Bar,
            R.style.AppTheme_Dark_LightGreen_Bar, R.style.AppTheme_Dark_Lime_Bar,
            R.style.AppTheme_Dark_Yellow_Bar, R.style.AppTheme_Dark_Amber_Bar,
            R.style.AppTheme_Dark_Orange_Bar, R.style.AppTheme_Dark_DeepOrange_Bar,
            R.style.AppTheme_Dark_Brown_Bar, R.style.AppTheme_Dark_Grey_Bar,
            R.style.AppTheme_Dark_BlueGrey_Bar, R.style.AppTheme_Dark_DeepBlueGrey_Bar,
            R.style.AppTheme_Dark_Black_Bar, R.style.AppTheme_Light_Red_Bar, R.style.AppTheme_Light_Pink_Bar,
            R.style.AppTheme_Light_Purple_Bar, R.style.AppTheme_Light_DeepPurple_Bar,
            R.style.AppTheme_Light_Indigo_Bar, R.style.AppTheme_Light_Blue_Bar,
            R.style.AppTheme_Light_LightBlue_Bar, R.style.AppTheme_Light_Cyan_Bar,
            R.style.AppTheme_Light_Teal_Bar, R.style.AppTheme_Light_Green_Bar,
            R.style.AppTheme_Light_LightGreen_Bar, R.style.AppTheme_Light_Lime_Bar,
            R.style.AppTheme_Light_Yellow_Bar, R.style.AppTheme_Light_Amber_Bar,
            R.style.AppTheme_Light_Orange_Bar, R.style.AppTheme_Light_DeepOrange_Bar,
            R.style.AppTheme_Light_Brown_Bar, R.style.AppTheme_Light_Grey_Bar,
            R.style.AppTheme_Light_BlueGrey_Bar, R.style.AppTheme_Light_DeepBlueGrey_Bar,
            R.style.AppTheme_Light_Black_Bar};

    /** Version A's style for background 0 (dark) or 1 (light) and the theme's index in THEMES. */
    public static int getTheme(int background, int index) {
        // Dark styles fill positions 0 to 20 of the table and light ones 21 to 41, so background
        // times 21 plus the index lands in the right half; e.g. getTheme(1, 5) gives 1 × 21 + 5 =
        // 26, which is AppTheme_Light_Blue_Bar. The table ends at 41, so a background other than 0
        // or 1 with any index, or an index outside THEMES, throws ArrayIndexOutOfBoundsException.
        // The step comes from THEMES.size(), so each name added to the list also needs a style in
        // each half.
        return BAR_STYLES[background * THEMES.size() + index];
    }
}
