/*
 * Runs the app against a local HTTPS portal that serves files from stubs/portal. It lets about
 * three seconds of real and looper time pass, then prints the header text, the loaded URL and any
 * dynamic-link rules the app stored. Last, it saves a PNG of the drawn window to
 * target/screen.png. The server is stopped in the finally block whether or not any step before it
 * throws.
 */
package com.ay.addressacademy;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpsServer;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Paths;
import java.time.Duration;

import learnportal.PortalServer;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app the way a device would, with Robolectric as the host:
 * mvn -B test -Dtest=AppLauncher. Its name keeps it out of the test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher extends AppTestSupport {

    @Test
    public void start() throws Exception {
        HttpsServer portal = PortalServer.start(Paths.get("stubs/portal"));
        try {
            launch();
            // Each of the 30 rounds sleeps 100 ms of wall time so background requests can reach
            // the portal, then advances the main looper by 100 ms so posted callbacks run; 30 ×
            // 100 ms gives about 3 s of each.
            for (int i = 0; i < 30; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            System.out.println(header());
            System.out.println("Loaded: " + loadedUrl());
            System.out.println("Dynamic links stored from the portal: " + cache.getString("dynamic_links_json", "(none)"));

            View screen = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size, so the PNG covers the whole window.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (OutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen: target/screen.png");
        } finally {
            // A delay of 0 closes the server without waiting for open exchanges.
            portal.stop(0);
        }
    }
}
