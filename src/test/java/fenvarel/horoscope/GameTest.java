/*
 * Drives the whole app under Robolectric, with a local HTTP server serving feed files from a
 * folder, by tapping fixed screen points and letting real-time frames run before checking the
 * game's state. Every test starts its own server and activity. The helpers read private game
 * fields by reflection, take started intents from the activity's shadow, and locate saved JPEGs
 * under external storage. The tests cover the sign menu, reading a sign's feed, feeds that fail or
 * are too short, the language list, saving and sharing the image, the privacy link, and what
 * survives a restart.
 */
package fenvarel.horoscope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;
import feedhost.FeedServer;
import mediascanner.ShadowMediaScanner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * With ShadowMediaScanner, every scanned path is reported straight back to its callback together
 * with a file Uri, so the save and share flows go on to start their intents.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMediaScanner.class)
public class GameTest {
    // Tap positions on the 720x1280 screen
    static final int[] TAURUS = { 360, 134 }, SETTINGS = { 360, 1024 }, PRIVACY = { 640, 1100 };
    /**
     * SHARE and SETTINGS are the same point; which button a tap hits depends on the screen being
     * shown.
     */
    static final int[] SAVE = { 144, 1024 }, SHARE = { 360, 1024 }, BACK = { 576, 1024 };

    /**
     * One test replaces the server, so tearDown stops whichever server is current.
     */
    HttpServer server;
    ActivityController<engine> app;

    @Before
    public void setUp() throws Exception
    {
        // FeedServer points the JVM's HTTP proxy at itself, so the app's feed requests reach this
        // folder.
        server = FeedServer.start(new File("stubs/feeds"));
        app = StartApp.start();
    }

    @After
    public void tearDown()
    {
        // A delay of 0 stops the server at once and frees its port before the next test.
        server.stop(0);
    }

    Bitmap tap(int[] xy)
    {
        StartApp.tap(app.get(), xy[0], xy[1]);
        // The 1500 ms of frames give the tap time to take effect, including any feed fetch; the
        // last frame drawn is returned.
        return StartApp.frames(app.get(), 1500);
    }

    /** The row of the language list at y = 8.5% of the height per row. */
    int[] row(int h)
    {
        // For example, h = 0 gives y = 0.085 × 1 × 1280 = 108.8, truncated to 108, and h = 3 gives
        // 435.
        return new int[] { 360, (int) (0.085f * (h + 1) * 1280) };
    }

    Object field(String name) throws Exception
    {
        // getDeclaredField finds only fields declared in game itself; int fields come back boxed,
        // so assertEquals(0, ...) compares Integers.
        Field f = game.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(app.get().miGame);
    }

    /** The intent the app started last. */
    Intent lastIntent()
    {
        // getNextStartedActivity consumes the intent it returns, so a repeated call does not give
        // the same one again.
        return shadowOf(app.get()).getNextStartedActivity();
    }

    File image(int n)
    {
        // The numbering starts at 1 and counts up with each saved image.
        return new File(Environment.getExternalStorageDirectory(), "horoscope/h" + n + ".jpg");
    }

    @Test
    public void startShowsTheSignMenu()
    {
        // The pixel checked is 40 px below the Taurus tap point.
        Bitmap screen = StartApp.frames(app.get(), 200);
        assertEquals(game.EstadoMenu1, game.estadoJuego);
        assertEquals(0xff27ae60, screen.getPixel(TAURUS[0], TAURUS[1] + 40));
    }

    @Test
    public void signShowsItsReadingFromTheFeed() throws Exception
    {
        tap(TAURUS);
        assertEquals(game.EstadoMenu2, game.estadoJuego);
        // FeedServer records the path of the most recent request, which shows which feed file was
        // fetched.
        assertEquals("/rss/horoscopofree-en.rss", FeedServer.ultimaRuta);
        assertEquals("Taurus", field("tituloHoroscopo"));
        // The expected text must match exactly, including the trailing space.
        assertEquals("Patience brings a small reward. Keep your budget in view. ", field("textoHoroscopo"));
        // A non-empty ads log shows that an interstitial was requested on the way to the reading.
        assertFalse(ShadowLog.getLogsForTag("ads").isEmpty());
        assertTrue(Arrays.asList(shadowOf(app.get()).getLastRequestedPermission().requestedPermissions)
                .contains("android.permission.READ_EXTERNAL_STORAGE"));
    }

    @Test
    public void feedThatCannotBeFetchedShowsTheErrorAndTheSignMenu() throws Exception
    {
        tap(SETTINGS);
        // The test relies on the feed for the language at row 2 not being available from
        // stubs/feeds.
        tap(row(2));
        tap(TAURUS);
        assertEquals(game.EstadoMenu1, game.estadoJuego);
        // The game stays on the sign menu and its message is the localized error string followed
        // by a space.
        assertEquals(app.get().getString(R.string.error) + " ", field("textoMensaje"));
    }

    @Test
    public void feedWithoutTwelveItemsLeavesTheReadingEmpty() throws Exception
    {
        Path dir = Files.createTempDirectory("feed");
        Files.writeString(dir.resolve("horoscopofree-en.rss"),
                "<rss><channel><item><title>A</title><description>B</description></item></channel></rss>");
        // The old server is stopped and a new one started, so the proxy port is pointed at the
        // server for the one-item folder.
        server.stop(0);
        server = FeedServer.start(dir.toFile());
        tap(TAURUS);
        assertEquals(game.EstadoMenu2, game.estadoJuego);
        assertEquals("", field("tituloHoroscopo"));
        assertEquals("", field("textoHoroscopo"));
        // With this one-item feed, no message timer is started and the title and text stay empty.
        assertEquals(0, field("tiempoMensaje"));
    }

    @Test
    public void backReturnsToTheSignMenu()
    {
        tap(TAURUS);
        tap(BACK);
        assertEquals(game.EstadoMenu1, game.estadoJuego);
    }

    @Test
    public void languageListHighlightsTheChoiceAndTheNextReadingUsesIt() throws Exception
    {
        Bitmap list = tap(SETTINGS);
        assertEquals(game.EstadoMenu3, game.estadoJuego);
        // Pixel colour at x = 60 tells the initially chosen row 0 apart from row 3.
        assertEquals(0xffb9770e, list.getPixel(60, row(0)[1]));
        assertEquals(0xff34495e, list.getPixel(60, row(3)[1]));
        tap(row(3));
        assertEquals(game.EstadoMenu1, game.estadoJuego);
        tap(TAURUS);
        // The title now comes from the feed of the language picked at row 3.
        assertEquals("Tauro", field("tituloHoroscopo"));
    }

    @Test
    public void saveWritesTheJpegAndOpensIt() throws Exception
    {
        tap(TAURUS);
        tap(SAVE);
        BitmapFactory.Options size = new BitmapFactory.Options();
        // inJustDecodeBounds reads only the header, which is enough to check the type and the
        // screen-sized dimensions.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(Files.newInputStream(image(1).toPath()), null, size);
        assertEquals("image/jpeg", size.outMimeType);
        assertEquals(720, size.outWidth);
        assertEquals(1280, size.outHeight);
        // The message names the path relative to external storage.
        assertEquals(app.get().getString(R.string.cadenaGuardado) + " horoscope/h1.jpg", field("textoMensaje"));
        Intent view = lastIntent();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The viewed Uri is the file Uri that the scanner callback returned.
        assertEquals(Uri.fromFile(image(1)), view.getData());
    }

    @Test
    public void shareSavesTheJpegAndOffersAChooser()
    {
        tap(TAURUS);
        tap(SHARE);
        assertTrue(image(1).isFile());
        Intent chooser = lastIntent();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the ACTION_SEND intent in EXTRA_INTENT, and that inner intent carries
        // the image as EXTRA_STREAM.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(image(1)), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void privacyButtonOpensThePolicy()
    {
        tap(PRIVACY);
        Intent browser = lastIntent();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The browser intent must carry the policy address exactly.
        assertEquals("https://privacy-policy.example/home", browser.getDataString());
    }

    @Test
    public void languageAndImageCounterSurviveARestart() throws Exception
    {
        tap(SETTINGS);
        tap(row(3));
        tap(TAURUS);
        tap(SAVE);
        // This runs the activity's full shutdown, including both finish hooks, before a fresh
        // activity is built.
        app.pause().stop().destroy();
        app = StartApp.start();
        // The language index matches the row picked before the restart.
        assertEquals(3, field("tipoIdioma"));
        tap(TAURUS);
        tap(SAVE);
        // The second save is numbered 2, which shows that the image counter was kept across the
        // restart.
        assertTrue(image(2).isFile());
    }
}
