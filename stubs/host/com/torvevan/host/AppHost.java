/*
 * The start command's host: Robolectric stands in for the device. Through AppTestBase it starts
 * the stub API server and registers the stand-in contacts and media stores; it runs the app from
 * its launcher intent (PNApplication from the manifest), writes a screenshot of the first screen
 * to target/start-screen.png and prints the screen's visible texts.
 */
package com.torvevan.host;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.torvevan.app.AppTestBase;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost extends AppTestBase {

    @Test
    public void start() throws Exception {
        System.out.println("Stub API server: " + SERVER.baseUrl());
        Activity activity = launch(launcherIntent());
        waitFor(() -> true);

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + activity.getClass().getName() + ", screenshot in target/start-screen.png");
        for (String text : shownTexts(root)) {
            if (!text.isEmpty()) {
                System.out.println("  " + text);
            }
        }
    }
}
