/*
 * Runs the whole app once, the way a device would, and reports what ended up on screen. A Host is
 * built before the activity so that services, jobs and preferences behave as on a phone, and the
 * app then runs in real time for the requested seconds. Afterwards the visible texts are printed
 * depth-first and the decor view is drawn into a PNG; native graphics mode makes that drawing
 * produce real pixels.
 */
package com.torlalor.macroon;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start: runs the app as a phone would (Application, then MainActivity, with the Host),
 * with -Dhost and -Dport stored as Settings stores them, for -Dseconds; prints the texts on
 * screen and writes a screenshot of the window to -Dshot. Run it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = KeptWorkJobScheduler.class, qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test
    public void start() throws Exception {
        Host host = new Host();
        String name = System.getProperty("host", "");
        // Without -Dhost the stored settings are left untouched; -Dport defaults to 8090.
        if (!name.isEmpty()) host.server(name, Integer.getInteger("port", 8090));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The condition never holds, so this always runs the full time, 3 seconds unless -Dseconds
        // says otherwise.
        host.waitFor(1000L * Integer.getInteger("seconds", 3), () -> false);
        View root = activity.getWindow().getDecorView();
        print(root);
        // Sized from the laid-out decor view, so the screenshot matches the qualifiers' screen.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String shot = System.getProperty("shot", "target/screen.png");
        try (OutputStream out = new FileOutputStream(shot)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + shot);
    }

    private static void print(View view) {
        // A hidden view and everything below it are skipped; visible text views print in child
        // order.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }
}
