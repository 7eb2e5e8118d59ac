/*
 * Creates MainActivity under Robolectric, prints which page shows right after creation and again
 * after startup, and saves the drawn window as a PNG; nothing is asserted. The logo check runs
 * after create only, before start and resume, and then the main looper is advanced until a
 * GameView becomes the surface layout's first child.
 */
package com.torvitra.solitaires.klondike2;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import com.notyx.solitaire.GameView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

// The app's start under Robolectric: mvn -q test -Dtest=Start
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity activity = controller.get();
        System.out.println("page: " + (activity.findViewById(R.id.logoSurface) != null ? "logo" : "?"));
        controller.start().postCreate(null).resume().visible();
        LinearLayout surface = (LinearLayout) activity.findViewById(R.id.surface);
        // Each pass moves the main looper's clock 100 ms so delayed posted work can run; after 100
        // passes, 10 s of looper time, the loop gives up and the next line prints "?".
        for (int i = 0; (i < 100) && !(surface.getChildAt(0) instanceof GameView); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        System.out.println("page: " + (surface.getChildAt(0) instanceof GameView ? "game" : "?"));
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // With the native graphics mode set on the class, drawing here puts real pixels into the
        // bitmap.
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("window: target/start.png");
    }
}
