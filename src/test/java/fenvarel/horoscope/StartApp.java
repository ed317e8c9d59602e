package fenvarel.horoscope;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import feedhost.FeedServer;
import mediascanner.ShadowMediaScanner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Starts the app with Robolectric as its host and plays the user's taps given in -Dtaps: "x,y" taps at
 * screen pixels and "restart" (leave the app and start it again), separated by spaces. After each step
 * the screen goes to target/screens/NN.png, the intents the app started are printed, and the saved
 * JPEGs are copied beside the screenshots.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMediaScanner.class)
public class StartApp {
    static ActivityController<engine> start()
    {
        // setup() runs create, start and resume, so the view is attached and can draw and take
        // touches.
        return Robolectric.buildActivity(engine.class).setup();
    }

    static View view(engine app)
    {
        // Events go in at the decor view so they pass through the window to vistaJuego.
        return app.getWindow().getDecorView();
    }

    /** Draws frames in real time for the given milliseconds, as the host's frame loop does. */
    static Bitmap frames(engine app, long ms)
    {
        Bitmap screen = Bitmap.createBitmap(app.AnchoDevice, app.AltoDevice, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        // Bound by wall-clock time, so the frame count depends on machine speed; the last frame
        // drawn is returned.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            // Runs pending main-thread work before each draw.
            shadowOf(Looper.getMainLooper()).idle();
            view(app).draw(canvas);
        }
        return screen;
    }

    static void tap(engine app, int x, int y)
    {
        // DOWN then UP at the same point with the same time, so the game sees a tap with no
        // movement.
        long t = SystemClock.uptimeMillis();
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
            MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
            view(app).dispatchTouchEvent(e);
            // The event goes back to the pool and must not be used after this.
            e.recycle();
        }
    }

    @Test
    public void run() throws Exception
    {
        // This server is never stopped, and the proxy stays pointed at it.
        FeedServer.start(new File("stubs/feeds"));
        File screens = new File("target/screens");
        screens.mkdirs();
        ActivityController<engine> app = start();
        // "start" makes step 0 the first screen; -Dtaps="360,134 restart" gives steps 0 to 2. An
        // empty value gives step 0 alone.
        String[] steps = ("start " + System.getProperty("taps", "")).trim().split("\\s+");
        for (int n = 0; n < steps.length; n++) {
            if (steps[n].equals("restart")) {
                app.pause().stop().destroy();
                app = start();
            } else if (n > 0) {
                // Expects "x,y" with no space; anything else throws and ends the run.
                String[] xy = steps[n].split(",");
                tap(app.get(), Integer.parseInt(xy[0]), Integer.parseInt(xy[1]));
            }
            Bitmap screen = frames(app.get(), 1000);
            File png = new File(screens, String.format("%02d.png", n));
            try (FileOutputStream out = new FileOutputStream(png)) {
                screen.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("step " + n + " (" + steps[n] + "): " + png);
            // Prints every intent started since the last step.
            for (Intent i; (i = shadowOf(app.get()).getNextStartedActivity()) != null; )
                System.out.println("  intent: " + i.getAction() + " data=" + i.getData() + " type=" + i.getType() + " extras=" + i.getExtras());
            // listFiles gives null until the folder exists.
            File[] jpegs = new File(Environment.getExternalStorageDirectory(), "horoscope").listFiles();
            // Every saved JPEG is copied again at each step, replacing earlier copies.
            for (File f : jpegs == null ? new File[0] : jpegs)
                Files.copy(f.toPath(), new File(screens, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
