/*
 * Launches MainActivity under Robolectric with native graphics, then follows the first activity it
 * asked to start, if there is one. The test prints the visible texts of that screen's view tree
 * and renders its decor view into target/screen.png.
 */
package com.renmevia.findfriends;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric, the Android host here: App, then the launcher activity and
 * whatever it opens. Prints what the screen shows and saves it as target/screen.png. Not a test:
 * run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        TestSupport.reset();
        Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Only the first activity the main screen started is followed; any further ones are not
        // opened.
        Intent next = shadowOf(screen).getNextStartedActivity();
        if (next != null)
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        View root = screen.getWindow().getDecorView();
        System.out.println("Screen: " + screen.getClass().getSimpleName() + " \"" + screen.getTitle() + "\"");
        print(root);
        // createBitmap rejects a zero width or height, so each dimension is at least 1 in case the
        // root was never laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screen.png");
        FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless, so the quality value 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Saved " + file.getAbsolutePath());
    }

    /**
     * Walks the tree depth first; a view that is not VISIBLE skips its whole subtree, and only
     * text views with non-empty text are printed, buttons included as TextView subclasses.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
