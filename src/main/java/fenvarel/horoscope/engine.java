/*
 * Sizes an off-screen bitmap to the display at creation, hands the activity to a new game and
 * shows a custom view. That view's onDraw runs one game step, copies the bitmap to the screen and
 * invalidates itself, so frames follow one another for as long as the view is shown. The public
 * helpers all paint onto engineCanvas with the shared MiColor paint, so a colour, size or
 * alignment setting stays in force until it is changed. Touches go to a pinch detector first and
 * then to the game, and pause and destroy are forwarded to the game's two finish hooks.
 */
package fenvarel.horoscope;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import ads.anuncioIntersticial;

// Host of game: the full-screen view, its frame loop and input, and the drawing calls game makes.
public class engine extends Activity {
    public int AnchoDevice, AltoDevice, AnchoVirtualScreenDefined, AltoVirtualScreenDefined;
    /**
     * These offsets are added by trValueX and trValueY; both start at 0 and nothing in this class
     * changes them, so Tr coordinates equal screen pixels unless a caller sets them.
     */
    public int DesplazamientoTrValueX = 0, DesplazamientoTrValueY = 0;
    /**
     * This is the single paint for fills and text, so every setColor and setText call changes how
     * later drawing looks.
     */
    public Paint MiColor = new Paint();
    public Canvas engineCanvas;
    /**
     * Slots 0 to 20 are filled by loadSprite and read by index in the draw methods.
     */
    public Bitmap[] Sprites = new Bitmap[21];

    game miGame;
    private Bitmap pantalla;
    /**
     * The filter flag smooths bitmaps when they are stretched or rotated.
     */
    private final Paint pintaSprite = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * The camera and matrix are shared by every draw3DSpriteTr call; the matrix is reset before
     * each use.
     */
    private final Camera camara = new Camera();
    private final Matrix matriz = new Matrix();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The virtual screen is the device screen, so no offset.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        AnchoDevice = AnchoVirtualScreenDefined = dm.widthPixels;
        AltoDevice = AltoVirtualScreenDefined = dm.heightPixels;
        // Each frame is drawn into this back-buffer and then shown.
        pantalla = Bitmap.createBitmap(AnchoDevice, AltoDevice, Bitmap.Config.ARGB_8888);
        engineCanvas = new Canvas(pantalla);

        // The game receives this activity only after the sizes and engineCanvas are set, so they
        // are ready when initGame runs.
        miGame = new game(this);
        miGame.initGame();
        setContentView(new vistaJuego());
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // This runs on every pause, not only when the app exits.
        miGame.finishGame();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        miGame.despuesDeFinishGame();
    }

    class vistaJuego extends View {
        /**
         * While a pinch lasts, gestureEscalando is true; onScale passes the change in span since
         * the previous event, e.g. 1.1 for a 10% widening.
         */
        private final ScaleGestureDetector detectorEscala = new ScaleGestureDetector(engine.this,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    public boolean onScaleBegin(ScaleGestureDetector d) { miGame.gestureEscalando = true; return true; }
                    public boolean onScale(ScaleGestureDetector d) { miGame.onScale(d.getScaleFactor()); return true; }
                    public void onScaleEnd(ScaleGestureDetector d) { miGame.gestureEscalando = false; }
                });

        vistaJuego() { super(engine.this); }

        @Override
        protected void onDraw(Canvas canvas)
        {
            // Each frame is one game step followed by one copy of the back buffer; invalidate()
            // then requests the next frame, so game speed follows the display's redraw rate.
            miGame.processGame();
            canvas.drawBitmap(pantalla, 0, 0, null);
            invalidate();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event)
        {
            // The detector sees every event before the game does, so the pinch flag is already set
            // when the game handles the same move.
            detectorEscala.onTouchEvent(event);
            return miGame.onTouch(event);
        }

        @Override
        public boolean onTrackballEvent(MotionEvent event) { return miGame.onTrackball(event); }
    }

    /**
     * Sizes pass through unchanged, because the virtual screen is never scaled.
     */
    public int trValue(int v) { return v; }
    public int trValueX(int x) { return x + DesplazamientoTrValueX; }
    public int trValueY(int y) { return y + DesplazamientoTrValueY; }

    public void setColor(int a, int r, int g, int b) { MiColor.setARGB(a, r, g, b); }
    public void setColor(int argb) { MiColor.setColor(argb); }
    public void setAntialias(boolean on) { MiColor.setAntiAlias(on); }
    public void setText(int size) { MiColor.setTextSize(size); }
    // 0 left, 5 centred
    public void setTextAlign(int align) { MiColor.setTextAlign(align == 5 ? Paint.Align.CENTER : Paint.Align.LEFT); }
    /**
     * The width is measured with the current text size and truncated to whole pixels.
     */
    public int sizeText(String s) { return (int) MiColor.measureText(s); }

    public void fillArea(int x1, int y1, int x2, int y2) { engineCanvas.drawRect(x1, y1, x2, y2, MiColor); }
    /**
     * Both corners are shifted by the offsets, so the rectangle keeps its size.
     */
    public void fillAreaTr(int x1, int y1, int x2, int y2) { fillArea(trValueX(x1), trValueY(y1), trValueX(x2), trValueY(y2)); }

    public void drawText(String s, int x, int y) { engineCanvas.drawText(s, x, y, MiColor); }

    public void drawShadowedText(String s, int x, int y, int offset, int shadowColor)
    {
        // The current colour is saved and restored, so the caller's colour is still set after the
        // call.
        int color = MiColor.getColor();
        setColor(shadowColor);
        // The shadow is drawn first, offset on both axes, and the text is drawn over it; for
        // example, offset 2 at (100, 50) puts the shadow at (102, 52).
        drawText(s, x + offset, y + offset);
        setColor(color);
        drawText(s, x, y);
    }

    public void loadSprite(int n, int id) { Sprites[n] = BitmapFactory.decodeResource(getResources(), id); }

    public void drawScaledSprite(int n, int x, int y, int w, int h)
    {
        // With a null source rectangle, the whole bitmap is stretched to w by h pixels at the
        // shifted position.
        engineCanvas.drawBitmap(Sprites[n], null, new Rect(trValueX(x), trValueY(y), trValueX(x) + trValue(w), trValueY(y) + trValue(h)), pintaSprite);
    }

    // Rotations in degrees; (anchorX, anchorY) is the point of the sprite, as a fraction of its size, placed at (x, y).
    public void draw3DSpriteTr(int n, int x, int y, float rotX, float rotY, float rotZ, float scaleX, float scaleY, float anchorX, float anchorY)
    {
        Bitmap b = Sprites[n];
        // Reset first: under Robolectric, Camera.getMatrix leaves the matrix as it is.
        matriz.reset();
        // save and restore keep the X and Y rotations from building up across calls.
        camara.save();
        camara.rotateX(rotX);
        camara.rotateY(rotY);
        camara.getMatrix(matriz);
        camara.restore();
        // The pre operations apply to the bitmap first: it is moved so the anchor sits at the
        // origin, then scaled, then given the camera's X/Y rotation, then rotated by rotZ and
        // moved to (x, y). For a 100x200 sprite with anchor 0.5, 0.5, the first move is (-50,
        // -100), so it turns about its centre, which lands on (x, y).
        matriz.preScale(scaleX, scaleY);
        matriz.preTranslate(-anchorX * b.getWidth(), -anchorY * b.getHeight());
        matriz.postRotate(rotZ);
        matriz.postTranslate(trValueX(x), trValueY(y));
        engineCanvas.drawBitmap(b, matriz, pintaSprite);
    }

    /**
     * This is wall-clock time in milliseconds, so it jumps if the device clock is changed.
     */
    public long currentTime() { return System.currentTimeMillis(); }

    public void abrirImagenUri(Uri uri)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "image/*");
        // The flag lets the viewing app read the Uri without its own storage permission.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    public void compartirImagenUri(Uri uri, String texto)
    {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/jpeg");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra(Intent.EXTRA_TEXT, texto);
        // The text serves both as the shared message and as the chooser's title.
        startActivity(Intent.createChooser(intent, texto));
    }

    public void mostrarAnuncio()
    {
        // No ad is requested unless game.tieneAnuncios is set.
        if (game.tieneAnuncios) anuncioIntersticial.mostrar(this);
    }
}
