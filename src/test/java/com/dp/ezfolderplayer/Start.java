package com.dp.ezfolderplayer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import com.dp.ezfolderplayer.free.NewMusicService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (README): opens a screen (-Dscreen, a class name; MainActivity by default) on the
 * MediaStore stand-in filled from -Dmusic, prints the texts on screen and writes target/start.png.
 * The billing bind is mapped to its stand-in; B's screens (free.New*) get NewMusicService bound,
 * A's (the other free.*) A's MusicService.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
    @Test
    public void start() throws Exception {
        String music = System.getProperty("music", "");
        if (!music.isEmpty()) {
            Host.mediaStore(new File(music));
        }
        Host.bind(MusicService.class, null);
        String screen = System.getProperty("screen", "");
        if (screen.isEmpty()) {
            screen = MainActivity.class.getName();
        }
        Host.billing();
        if (screen.startsWith("com.dp.ezfolderplayer.free.New")) {
            Host.bind(NewMusicService.class, "android.media.browse.MediaBrowserService");
        } else if (screen.startsWith("com.dp.ezfolderplayer.free.")) {
            Host.bind(com.dp.ezfolderplayer.free.MusicService.class, null);
        }
        Activity activity = Robolectric.buildActivity(Class.forName(screen).asSubclass(Activity.class))
                .setup().get();
        Host.idle(1000);
        View root = activity.getWindow().getDecorView();
        for (String text : Host.visibleTexts(root)) {
            System.out.println("| " + text);
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap)); // the first frame starts layout animations, which the host ends
        endAnimations(root);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + screen + ", picture: " + png.getAbsolutePath());
    }

    private static void endAnimations(View view) {
        view.clearAnimation();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            endAnimations(((ViewGroup) view).getChildAt(i));
        }
    }
}
