package com.dp.ezfolderplayer.free;

import static com.dp.ezfolderplayer.free.BHost.music;
import static com.dp.ezfolderplayer.free.BHost.prefs;
import static com.dp.ezfolderplayer.free.BHost.row;
import static com.dp.ezfolderplayer.free.BHost.start;
import static com.dp.ezfolderplayer.free.BHost.tap;
import static com.dp.ezfolderplayer.free.BHost.text;
import static com.dp.ezfolderplayer.free.BHost.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.dp.ezfolderplayer.Host;
import com.dp.ezfolderplayer.ThemeSelectorActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** B's search, settings and folder selector. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.Session.class, Host.Controller.class, Host.Transport.class})
public class NewScreensTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private NewMusicService service;

    @Before
    public void setUp() throws Exception {
        service = BHost.setUp(tmp.getRoot());
    }

    private static int rows(Activity activity) {
        return ((RecyclerView) activity.findViewById(R.id.recyclerView)).getAdapter().getItemCount();
    }

    @Test
    public void searchListsFoldersAndSongsAndOpensTheSongsFolderPlayingIt() throws Exception {
        ActivityController<NewFilesActivity> files = Robolectric.buildActivity(NewFilesActivity.class).setup();
        BHost.settle();
        files.pause().stop();
        NewSearchableActivity search = start(NewSearchableActivity.class);
        MenuItem item = ((Toolbar) search.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search);
        SearchView field = (SearchView) item.getActionView();
        field.setQuery("a", false);
        BHost.settle();
        assertEquals(3, rows(search));
        assertEquals("A", title(search, 0));
        assertEquals("a2", title(search, 2));
        field.setQuery("", false);
        BHost.settle();
        assertEquals(0, rows(search));

        field.setQuery("a2", false);
        BHost.settle();
        tap(row(search, 0));
        assertTrue(search.isFinishing());
        files.newIntent(shadowOf(search).getNextStartedActivity()).start().resume();
        BHost.settle();
        assertEquals(new File(music, "A").getPath(), text(files.get().getWindow().getDecorView(), R.id.textView_path));
        assertEquals("a2", BHost.playing(service));

        NewSearchableActivity again = start(NewSearchableActivity.class);
        ((Toolbar) again.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search).collapseActionView();
        assertTrue(again.isFinishing());
    }

    private static void tapRow(NewSettingsActivity settings, String key) {
        ListView list = settings.getListView();
        Preference preference = settings.findPreference(key);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
            }
        }
        Host.idle(100);
    }

    @Test
    public void settingsShowTheFolderAndThemeOpenTheirPickersAndComeBackInANewTheme() {
        prefs("general").edit().putString("theme_color", "teal").commit();
        ActivityController<NewSettingsActivity> controller = Robolectric.buildActivity(NewSettingsActivity.class).setup();
        NewSettingsActivity settings = controller.get();
        assertEquals(music.getPath(), settings.findPreference("initial_folder").getSummary());
        Spanned theme = (Spanned) settings.findPreference("theme_color").getSummary();
        assertEquals("        Teal", theme.toString());
        assertEquals(Host.app().getColor(R.color.teal_color_primary),
                theme.getSpans(0, theme.length(), BackgroundColorSpan.class)[0].getBackgroundColor());

        tapRow(settings, "initial_folder");
        assertEquals(NewFolderSelectorActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        tapRow(settings, "theme_color");
        assertEquals(ThemeSelectorActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        prefs("general").edit().putString("theme_color", "red").commit();
        Host.idle(0);
        assertNotSame(settings, controller.get());
        assertEquals("        Red", controller.get().findPreference("theme_color").getSummary().toString());
    }

    @Test
    public void removeAdsStartsAPurchaseThatNeverEndsAndAnotherTapToastsAnError() {
        Host.billing();
        NewSettingsActivity settings = Robolectric.buildActivity(NewSettingsActivity.class).setup().get();
        tapRow(settings, "remove_ads");
        Intent flow = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals("com.android.vending.billing.PURCHASE", flow.getAction());
        tapRow(settings, "remove_ads");
        assertEquals(Host.app().getString(R.string.remove_ads_error), ShadowToast.getTextOfLatestToast());
    }

    private static String path(Activity activity) {
        return text(activity.getWindow().getDecorView(), R.id.textView_path);
    }

    @Test
    public void folderSelectorBrowsesFromTheRootAndSavesTheShownFolder() {
        NewFolderSelectorActivity selector = start(NewFolderSelectorActivity.class);
        assertEquals("/", path(selector));
        while (!path(selector).equals(music.getPath())) {
            tap(row(selector, 0));
        }
        tap(row(selector, 2));
        assertEquals(Host.app().getString(R.string.not_folder), ShadowToast.getTextOfLatestToast());
        tap(row(selector, 0));
        selector.onBackPressed();
        BHost.settle();
        assertEquals(music.getPath(), path(selector));
        selector.onOptionsItemSelected(((Toolbar) selector.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_root));
        BHost.settle();
        assertEquals("/", path(selector));
        selector.onBackPressed();
        assertTrue(selector.isFinishing());

        NewFolderSelectorActivity other = start(NewFolderSelectorActivity.class);
        tap(other.findViewById(R.id.button_cancel));
        assertTrue(other.isFinishing());
        other = start(NewFolderSelectorActivity.class);
        tap(row(other, 0));
        tap(other.findViewById(R.id.button_save));
        assertTrue(other.isFinishing());
        assertEquals(new File("/" + music.getPath().split("/")[1]).getPath(),
                prefs("general").getString("initial_folder", null));
    }
}
