/*
 * Builds the menu activity under Robolectric in a fixed 800x480dp landscape configuration, draws
 * its whole window into a bitmap the same size as that window, and writes the bitmap out as a PNG
 * file.
 */
package io.zentatec.block3d;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start: runs the launcher activity, MenuActivity, under Robolectric, the stand-in
 * Android host, and saves what its window shows as target/menu.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // setup() takes the activity through creation to resumed and visible, so its views are
        // laid out before they are measured.
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        View window = menu.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        // Native graphics mode is what makes this draw real pixels into the bitmap.
        window.draw(new Canvas(picture));
        // The relative path resolves against the working directory, and the target folder must
        // already exist, or opening the stream throws.
        File file = new File("target/menu.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("The menu's window is saved as " + file);
    }
}
