/*
 * Runs the app's launcher screen under Robolectric for manual use. It starts a backend through
 * AppTestHost, builds LoginActivity, and lays its window out at 1080×1920. It then draws the
 * window into a bitmap saved as target/start-screen.png and prints the visible texts. The backend
 * is shut down in a finally block, so it stops even when building or drawing the screen throws.
 */
package com.dev.claireit.claireitdev;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dev.claireit.claireitdev.activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import backend.BackendServer;

/**
 * The start command (README): the backend stand-in and the app under Robolectric, its host here.
 * Starts ClaireApplication and the launcher LoginActivity, draws the screen to
 * target/start-screen.png and prints the texts it shows. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        BackendServer backend = AppTestHost.startBackend();
        try {
            Activity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
            View root = screen.getWindow().getDecorView();
            // Exact measure specs give the decor view the bitmap's size, so the drawing fills the
            // image.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target", "start-screen.png");
            // mkdirs creates target when it is missing. The stream is closed by try-with-resources
            // after the PNG is written at quality 100.
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("backend stand-in: http://127.0.0.1:" + backend.getPort() + "/");
            System.out.println("screen: " + screen.getClass().getSimpleName() + " -> " + png.getAbsolutePath());
            printTexts(root);
        } finally {
            backend.shutdown();
        }
    }

    /**
     * Walks the view tree depth first and skips any view that is not VISIBLE, together with all
     * its children. A TextView prints its text, or its hint in brackets when the text is empty, or
     * nothing when the text is empty and the hint is null.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text.length() > 0) System.out.println("  " + text);
            else if (hint != null) System.out.println("  [" + hint + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
