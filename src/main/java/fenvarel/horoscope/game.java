/*
 * Runs a horoscope viewer on top of the engine. processGame advances fixed 25 ms ticks and then
 * repaints the screen for the current state. onTouch turns taps into state changes or into pending
 * orders that the next repaint carries out. State 1 shows twelve sign buttons plus settings and
 * policy buttons. State 2 shows the fetched title and text with save, share and back buttons, and
 * state 3 lists ten language choices. Picking a sign starts a background feed fetch that fills the
 * shared title and text fields, and the save counter and language choice persist in a private data
 * file.
 */
package fenvarel.horoscope;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;

import com.parsearxml.DomFeedParser;
import com.parsearxml.FeedParser;
import com.parsearxml.Message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class game {
    engine miEngine;

    // CONTROL
    public volatile static int estadoJuego;
    /**
     * Screen states: 1 is the sign grid, 2 the horoscope text, 3 the language list. estadoJuego is
     * static, so every instance shares one state.
     */
    public final static int EstadoMenu1 = 1;
    public final static int EstadoMenu2 = 2;
    public final static int EstadoMenu3= 3;
    /**
     * Reference size that rAncho and rAlto scale fractions against. initGame sets it to the
     * virtual screen, and pintarOtroCanvas swaps it to the bitmap size while drawing offscreen.
     */
    private volatile int anchoUI = 100, altoUI = 100;

    /**
     * Index 0-11 of the tapped sign; it selects both the feed item and the sprite
     * Grafico_horoscopo+h.
     */
    private volatile int tipoHoroscopo=0;
    public volatile boolean gestureEscalando = false;
    /**
     * Orders set by onTouch and carried out by the next pintarMenu. facebook picks between sharing
     * and opening the saved image once the media scan finishes.
     */
    private boolean ordenGuardarImagen = false;
    private boolean ordenSeleccionado = false;
    private boolean facebook = false;
    /**
     * Numbers saved files h1.jpg, h2.jpg and so on; it is persisted by guardarDatos so numbering
     * continues across runs.
     */
    private int contadorGuardarImagen = 1;
    private String cadenaGuardarImagen = "";
    private String textoMensaje = "";
    /**
     * Number of repaints the message box stays visible; mostrarMensaje sets it to 40.
     */
    private int tiempoMensaje = 0;

    /**
     * Feed items written by the fetch thread; null while a fetch is starting or after a failed
     * parse.
     */
    List<Message> datosXml = null;
    private volatile String idioma="en";
    /**
     * Index 0-9 into the language list drawn in state 3; persisted with the save counter.
     */
    private volatile int tipoIdioma=0;
    private volatile String miTexto1="Your Name";
    private volatile String tituloHoroscopo="";
    private volatile String textoHoroscopo="Please Wait";
    private volatile int transparenciaTexto=0;
    /**
     * True while the fetch thread runs; pintarMenu keeps a new selection pending until it is false
     * again.
     */
    private volatile boolean cargandoHoroscopo=false;

    // Variables
    private volatile int ultimoArrastreX, ultimoArrastreY;
    private long lastTime;
    /**
     * Length of one logic tick; processGame moves lastTime forward in steps of this size.
     */
    private static final int MILISEGUNDOS_POR_CICLO = 25;
    private int contadorCiclos;
    /**
     * Offscreen canvas and bitmap, sized like the background sprite, that receive the text used
     * for saved images.
     */
    Canvas miCanvas = null;
    Bitmap miBitmap = null;

    // Indices de graficos
    private static final int Grafico_background = 0;
    /**
     * Sign sprites occupy indices 2-13, so sign h is drawn as sprite 2+h.
     */
    private static final int Grafico_horoscopo = 2;
    /**
     * Button icons start here: in the drawing and touch code, 14 saves, 15 shares, 16 goes back,
     * 17 opens settings, 18 and 19 are the unselected and selected language buttons, and 20 is the
     * policy button.
     */
    private static final int Grafico_skin = 14;

    //Fuentes
    Typeface fuente1;

    // Indica si la version tiene anuncios
    public final static boolean tieneAnuncios = true;

    // Indica si se muestran mas programas
    public final static boolean masProgramas = false;

    game(engine theEngine)
    {
        this.miEngine = theEngine;
    }

    /**
     * Sets up drawing, loads every sprite by the indices the drawing code uses, restores saved
     * data and enters state 1. Sprite 0 must be loaded before creaBitmapFoto, because the bitmap
     * takes its size from that sprite.
     */
    public void initGame()
    {
        miEngine.setColor(255, 0, 0, 0);
        miEngine.fillArea(0, 0, miEngine.AnchoDevice, miEngine.AltoDevice);
        // Fractions passed to rAncho and rAlto are relative to the virtual screen from here on.
        anchoUI = miEngine.AnchoVirtualScreenDefined; altoUI = miEngine.AltoVirtualScreenDefined;

        miEngine.loadSprite(Grafico_background, R.drawable.fondo);
        miEngine.loadSprite(1, R.drawable.fondodetraseltexto);

        // 2-13
        miEngine.loadSprite(Grafico_horoscopo, R.drawable.h_01);
        miEngine.loadSprite(3, R.drawable.h_02);
        miEngine.loadSprite(4, R.drawable.h_03);
        miEngine.loadSprite(5, R.drawable.h_04);
        miEngine.loadSprite(6, R.drawable.h_05);
        miEngine.loadSprite(7, R.drawable.h_06);
        miEngine.loadSprite(8, R.drawable.h_07);
        miEngine.loadSprite(9, R.drawable.h_08);
        miEngine.loadSprite(10, R.drawable.h_09);
        miEngine.loadSprite(11, R.drawable.h_10);
        miEngine.loadSprite(12, R.drawable.h_11);
        miEngine.loadSprite(13, R.drawable.h_12);

        miEngine.loadSprite(Grafico_skin, R.drawable.ic_get_app_white_48dp);
        miEngine.loadSprite(15, R.drawable.ic_share_white_48dp);
        miEngine.loadSprite(16, R.drawable.ic_reply_white_48dp);
        miEngine.loadSprite(17, R.drawable.ic_settings_white_48dp);
        miEngine.loadSprite(18, R.drawable.botonidioma);
        miEngine.loadSprite(19, R.drawable.botondecolor);
        miEngine.loadSprite(20, R.drawable.privacypolicy);

        // The font from assets is set on the engine's paint, so every later text call uses it.
        fuente1 = Typeface.createFromAsset(miEngine.getAssets(), "sflow.ttf");
        miEngine.MiColor.setTypeface(fuente1);
        miEngine.setAntialias(true);

        miEngine.setText(miEngine.trValue(20));

        // On a first run the file is missing; leerDatos then returns false and the defaults of 1
        // and 0 stay.
        leerDatos();

        creaBitmapFoto();
        contadorCiclos = 0;
        // Seeding lastTime keeps the first processGame from running a burst of catch-up ticks.
        lastTime = miEngine.currentTime();
        estadoJuego = EstadoMenu1;
    }

    /**
     * Clears title and text and marks loading before starting the thread. State 2 therefore shows
     * a blank page until the fetch fills the fields.
     */
    private void leerHoroscopo()
    {
        cargandoHoroscopo=true;
        tituloHoroscopo="";
        textoHoroscopo="";
        idioma=Locale.getDefault().getLanguage();
        // tipoIdioma 0 keeps the device language; 1-9 force the language. A device language without a
        // feed of its own uses the English feed.
        if(tipoIdioma==1)  idioma="en";
        else
            if(tipoIdioma==2)  idioma="ru";
            else
                if(tipoIdioma==3)  idioma="es";
                else
                    if(tipoIdioma==4)  idioma="de";
                    else
                        if(tipoIdioma==5)  idioma="fr";
                        else
                            if(tipoIdioma==6)  idioma="it";
                            else
                                if(tipoIdioma==7)  idioma="pt";
                                else
                                    if(tipoIdioma==8)  idioma="nl";
                                    else
                                        if(tipoIdioma==9)  idioma="pl";

        // The fetch runs off the drawing thread so network waits do not stall repaints. It
        // communicates only through the volatile fields that pintarMenu reads.
        Thread trd = new Thread() {
            public void run() {

                try
                {
                    datosXml=null;
                    String url="http://en.horoscopofree.com/rss/horoscopofree-en.rss";
                    if(idioma.equals("ru")) url="http://en.horoscopofree.com/rss/horoscopofree-ru.rss";
                    if(idioma.equals("es")) url="http://en.horoscopofree.com/rss/horoscopofree-es.rss";
                    if(idioma.equals("de")) url="http://en.horoscopofree.com/rss/horoscopofree-de.rss";
                    if(idioma.equals("fr")) url="http://en.horoscopofree.com/rss/horoscopofree-fr.rss";
                    if(idioma.equals("it")) url="http://en.horoscopofree.com/rss/horoscopofree-it.rss";
                    if(idioma.equals("pt")) url="http://en.horoscopofree.com/rss/horoscopofree-pt.rss";
                    if(idioma.equals("nl")) url="http://en.horoscopofree.com/rss/horoscopofree-nl.rss";
                    if(idioma.equals("pl")) url="http://en.horoscopofree.com/rss/horoscopofree-pl.rss";

                    FeedParser parser = new DomFeedParser(url);
                    datosXml = parser.parse();

                    if(datosXml!=null)
                    {
                        // Only a list of exactly twelve items is used, indexed by tipoHoroscopo.
                        // Any other size leaves title and text empty, and the loading flag is
                        // still cleared below.
                        if(datosXml.size()==12)
                        {
                            transparenciaTexto=0;
                            Message item=datosXml.get(tipoHoroscopo);

                            tituloHoroscopo=item.getTitulo();
                            textoHoroscopo=item.getDescripcion();
                            // Cuts the text at the last "<a href=" so trailing link markup is not
                            // drawn. For example, "Good day. <a href=x>more</a>" becomes "Good
                            // day. ".
                            if(textoHoroscopo.lastIndexOf("<a href=")!=-1)
                                textoHoroscopo=textoHoroscopo.substring(0, textoHoroscopo.lastIndexOf("<a href="));
                        }
                    } else    {
                        // A null parse shows the error box and returns to the sign grid.
                        mostrarMensaje(miEngine.getString(R.string.error)+" ");
                        estadoJuego = EstadoMenu1;
                    }

                    // Cleared on every path, including the catch below, so a pending selection in
                    // pintarMenu can go ahead.
                    cargandoHoroscopo=false;
                } catch (Exception e) {
                    // Any failure, network or parse, is logged, shown as an error and sends the
                    // user back to the grid.
                    Log.e("tag", String.valueOf(e.getMessage()));
                    cargandoHoroscopo=false;
                    mostrarMensaje(miEngine.getString(R.string.error)+" ");
                    estadoJuego = EstadoMenu1;
                }
            }
        };

        trd.start();
    }

    /**
     * Allocates the offscreen bitmap at the background sprite's pixel size, fills it black, draws
     * the current text into it and resets the message timer.
     */
    void creaBitmapFoto()
    {
        miBitmap=Bitmap.createBitmap(miEngine.Sprites[Grafico_background].getWidth(), miEngine.Sprites[Grafico_background].getHeight(), Bitmap.Config.ARGB_8888);
        miBitmap.setDensity(DisplayMetrics.DENSITY_HIGH);
        miCanvas = new Canvas(miBitmap);
        miCanvas.drawColor(0xFF000000);

        pintarOtroCanvas();
        tiempoMensaje=0;
    }

    /**
     * Points the engine at the offscreen canvas with zero offsets and a virtual size equal to the
     * bitmap, so trValue maps coordinates 1:1 onto bitmap pixels. It draws the backdrop and the
     * same title and text layout as state 2, then restores the engine's canvas, offsets and
     * virtual size.
     */
    private void pintarOtroCanvas()
    {
        int AnW=miBitmap.getWidth();
        int AnA=miBitmap.getHeight();

        int trvx=miEngine.DesplazamientoTrValueX; int trvy=miEngine.DesplazamientoTrValueY;
        miEngine.DesplazamientoTrValueX=0; miEngine.DesplazamientoTrValueY=0;

        int AnChvS=miEngine.AnchoVirtualScreenDefined; int AlChvS=miEngine.AltoVirtualScreenDefined;
        miEngine.AnchoVirtualScreenDefined=AnW; miEngine.AltoVirtualScreenDefined=AnA;

        Canvas tmpCan=miEngine.engineCanvas;
        try {
            miEngine.engineCanvas = miCanvas;
            miEngine.drawScaledSprite(1, 0, 0, AnW, AnA);

            // rAncho and rAlto read anchoUI and altoUI, so swapping them makes the same fractions
            // used by pintarMenu produce bitmap coordinates.
            int tmpW=anchoUI; int tmpA=altoUI; anchoUI=AnW; altoUI=AnA;
            miEngine.setColor(0xfff0f0ff);
            miEngine.setText(rAncho(0.07f)); miEngine.setTextAlign(0);
            // The title is limited to one line; each wrapped line would shift 2 px further right.
            pintaTextoPartidoRapidoDespla(tituloHoroscopo, rAncho(0.05f), rAlto(0.1f), rAncho(0.9f), rAncho(0.09f), 1, 2);

            miEngine.setText(rAncho(0.048f));
            pintaTextoPartidoRapidoDespla(textoHoroscopo, rAncho(0.05f), rAlto(0.2f), rAncho(0.9f), rAncho(0.068f), 12, 2);
            anchoUI=tmpW; altoUI=tmpA;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // These restores follow the catch, so the engine draws to the screen again even if
        // offscreen drawing threw.
        miEngine.engineCanvas = tmpCan;
        miEngine.DesplazamientoTrValueX=trvx; miEngine.DesplazamientoTrValueY=trvy;
        miEngine.AnchoVirtualScreenDefined=AnChvS; miEngine.AltoVirtualScreenDefined=AlChvS;
    }

    /**
     * One call per 25 ms tick; the counter drives alphaCiclico.
     */
    private void fisicaMenu() {
        // Temporizadores de la fisica
        contadorCiclos++;
    }

    /**
     * Word-wraps and draws shadowed text. It splits at spaces, a '*' forces a line break, and each
     * word with its trailing space is measured by sizeText. A word that would reach the width
     * limit starts a new line. Layout stops below the screen bottom or at maxLineas.
     */
    private int pintaTextoPartidoRapidoTr(String miCadena, int x, int y, int anFrase, int altoLinea, int maxLineas)
    {
        // Widths and heights go through trValue and positions through trValueX/Y, so the whole
        // layout runs in device pixels.
        int limitWid=miEngine.trValue(anFrase), limitHei=miEngine.trValue(altoLinea);
        x=miEngine.trValueX(x); y=miEngine.trValueY(y);

        int AnPa=0; boolean continuar=true, salto1Linea=false; int ilee=0;
        int offsetY=0, maxX, maxY, AlT=0; int lineas=0;

        AlT+=altoLinea; maxX=maxY=0;
        int tamCadena=miCadena.length();
        while(continuar)
        {
            // Finds the next space and the next asterisk from the read position.
            int e=miCadena.indexOf(' ',ilee); int as=miCadena.indexOf('*',ilee);
            // With no space left, the final piece runs to the end of the string and the loop ends
            // after drawing it.
            if(e==-1) { e=tamCadena-1; continuar=false; }
            else
                if(as<e && as!=-1)
                {
                    e=as-1; salto1Linea=true;
                }
            String tmpS=miCadena.substring(ilee, e+1);
            if(salto1Linea) e++;
            ilee=e+1;
            int anPal=miEngine.sizeText(tmpS);
            // The overflowing word moves to the start of the next line rather than being split.
            if((AnPa+anPal)>=limitWid || salto1Linea)
            {
                salto1Linea=false;
                offsetY+=limitHei; lineas++; AlT+=altoLinea;
                // Once the next line would start below the virtual screen bottom, this word is the
                // last one processed.
                if((y+offsetY)>miEngine.AltoVirtualScreenDefined) continuar=false;
                AnPa=0;
            }

            if(tmpS.length()>0)
            {
                // Once the line count reaches maxLineas, ".." is drawn after the last drawn word
                // and layout stops; with maxLineas 1 only the first line is shown.
                if(lineas>=maxLineas)
                {
                    miEngine.drawText("..", x+maxX, y+maxY); continuar=false; break;
                }
                // Words far below the bottom are skipped rather than drawn.
                if((y+offsetY)<(miEngine.AltoVirtualScreenDefined+anPal+30))
                    miEngine.drawShadowedText(tmpS, x+AnPa, y+offsetY, 3, 0xFF000000);
                // maxX and maxY remember where the last drawn word ends, minus one space width;
                // that is where ".." goes.
                maxX=AnPa+anPal-miEngine.sizeText(" "); maxY=offsetY;
            }
            AnPa+=anPal;
        }

        // Returns the height used: one altoLinea for the first line plus one per wrap.
        return AlT;
    }

    /**
     * Same layout as pintaTextoPartidoRapidoTr but drawn without shadow, and each wrapped line
     * starts despla pixels further right than the previous one. With despla 2, the third line
     * starts 4 px right of the first, and ".." uses the shifted x as well.
     */
    private int pintaTextoPartidoRapidoDespla(String miCadena, int x, int y, int anFrase, int altoLinea, int maxLineas, int despla)
    {
        int limitWid=miEngine.trValue(anFrase), limitHei=miEngine.trValue(altoLinea);
        x=miEngine.trValueX(x); y=miEngine.trValueY(y);

        int AnPa=0; boolean continuar=true, salto1Linea=false; int ilee=0;
        int offsetY=0, maxX, maxY, AlT=0; int lineas=0;

        AlT+=altoLinea; maxX=0; maxY=0;
        int tamCadena=miCadena.length();
        while(continuar)
        {
            int e=miCadena.indexOf(' ',ilee); int as=miCadena.indexOf('*',ilee);
            if(e==-1) { e=tamCadena-1; continuar=false; }
            else
                if(as<e && as!=-1)
                {
                    e=as-1; salto1Linea=true;
                }
            String tmpS=miCadena.substring(ilee, e+1);
            if(salto1Linea) e++;
            ilee=e+1;
            int anPal= miEngine.sizeText(tmpS);
            if((AnPa+anPal)>=limitWid || salto1Linea)
            {
                salto1Linea=false;
                offsetY+=limitHei; lineas++; AlT+=altoLinea; x+=despla;
                if((y+offsetY)>miEngine.AltoVirtualScreenDefined) continuar=false;
                AnPa=0;
            }

            if(tmpS.length()>0)
            {
                if(lineas>=maxLineas)
                {
                    miEngine.drawText("..", x+maxX, y+maxY); continuar=false; break;
                }
                if((y+offsetY)<(miEngine.AltoVirtualScreenDefined+anPal+30))
                    miEngine.drawText(tmpS, x+AnPa, y+offsetY);
                maxX=AnPa+anPal-miEngine.sizeText(" "); maxY=offsetY;
            }
            AnPa+=anPal;
        }

        return AlT;
    }

    /**
     * Redraws the offscreen bitmap with the current text, writes it as a JPEG at quality 99 into a
     * horoscope folder on external storage, then asks the media scanner to index it. Returns true
     * when the file was written. The counter increases before writing, so a failed write still
     * uses up a number.
     */
    private boolean guardarImagen()
    {
        boolean seguro=false;
        try
        {
            pintarOtroCanvas();

            File f=new File(Environment.getExternalStorageDirectory()+"/horoscope/");
            // mkdirs does nothing when the folder already exists.
            f.mkdirs();
            String url=""+contadorGuardarImagen;
            contadorGuardarImagen++;
            cadenaGuardarImagen=Environment.getExternalStorageDirectory()+"/horoscope/h"+url+".jpg";
            FileOutputStream out = new FileOutputStream(cadenaGuardarImagen);
            miBitmap.compress(Bitmap.CompressFormat.JPEG, 99, out);
            out.flush();
            out.close();

            // The scan is asynchronous. The callback later shares or opens the file's uri
            // according to facebook as it stands when the scan completes.
            MediaScannerConnection.scanFile(miEngine.getApplicationContext(),
                    new String[] { cadenaGuardarImagen }, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri)
                        {
                            if(facebook) miEngine.compartirImagenUri(uri, "Daily Horoscope");
                            else miEngine.abrirImagenUri(uri);
                        }
                    });

            // The confirmation message runs before the scan callback and shows the path relative
            // to external storage.
            mostrarMensaje(miEngine.getString(R.string.cadenaGuardado)+" horoscope/h"+url+".jpg");
            seguro=true;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            mostrarMensaje(miEngine.getString(R.string.errorGuardado));
            seguro=false;
        }

        return seguro;
    }

    /**
     * Shows a message for 40 repaints, about one second at one repaint per frame; the fetch thread
     * calls it too.
     */
    void mostrarMensaje(String estaCadena)
    {
        textoMensaje=estaCadena;
        tiempoMensaje=40;
    }

    /**
     * Triangle wave over 70 ticks: pc 0-34 rises 0 to 340, and pc 35-69 falls from 350 to 10. The
     * result is clamped to 80-255. For example, pc 10 gives 100, pc 30 gives 300 clamped to 255,
     * and pc 65 gives 50 raised to 80. One cycle is 1.75 s at 25 ms per tick.
     */
    private int alphaCiclico()
    {
        int pc=contadorCiclos %70;
        int alpha;
        if(pc<35)
            alpha=pc*10;
        else
            alpha=(70-pc)*10;

        if(alpha<80) alpha=80;
        else
            if(alpha>255) alpha=255;

        return alpha;
    }

    /**
     * State 2 stretches the text backdrop, sprite 1, over the screen; the other states use
     * background sprite 0.
     */
    private void borraFondo() {
        if(estadoJuego==EstadoMenu2)
            miEngine.drawScaledSprite(1, 0, 0, miEngine.AnchoVirtualScreenDefined, miEngine.AltoVirtualScreenDefined);
        else miEngine.drawScaledSprite(Grafico_background, 0, 0, miEngine.AnchoVirtualScreenDefined, miEngine.AltoVirtualScreenDefined);
    }

    /**
     * Converts a fraction to pixels with fixed-point 1/10000 steps, truncating. For example, 0.07
     * with anchoUI 720 gives porc 700, and 700*720/10000 = 50.
     */
    int rAncho(float n)
    {
        int porc=(int)(n*10000);
        return (porc*anchoUI)/10000;
    }

    int rAlto(float n)
    {
        int porc=(int)(n*10000);
        return (porc*altoUI)/10000;
    }

    /**
     * Column h%3 maps to horizontal centres 0.18, 0.5 and 0.82.
     */
    float posHx(int h)
    {
        float x=0.0f;        int col=h%3;

        if(col==2)
            x=0.82f;
        else
            if(col==1)
                x=0.5f;
            else
                if(col==0)
                    x=0.18f;

        return x;
    }

    /**
     * Row h/3 maps to vertical centres 0.105, 0.29, 0.475 and 0.66. Sign 7, for example, is column
     * 1, row 2, centred at (0.5, 0.475).
     */
    float posHy(int h)
    {
        int fil=h/3;

        return 0.185f*(fil+1)-0.08f;
    }

    /**
     * Language row h is centred at 0.085*(h+1), so rows 0-9 sit from 0.085 to 0.85.
     */
    float posTy(int h)
    {
        return 0.085f*(h+1);
    }

    /**
     * Clears the background, draws the current state, overlays the message box if its timer runs,
     * then carries out any pending save or sign selection.
     */
    private void pintarMenu()
    {
        // PINTAR FONDO
        borraFondo();

        // PINTAR INFO
        float escalaPantalla= miEngine.AnchoVirtualScreenDefined/940.0f;
        float escala=escalaPantalla;

        if(escala>1.0f) escala=1.0f;

        if(estadoJuego==EstadoMenu1)
        {
            for (int h = 0; h <12; h++) {
                float x = posHx(h), y=posHy(h);
                miEngine.draw3DSpriteTr(Grafico_horoscopo+h, rAncho(x), rAlto(y), 0, 0, 0, escala, escala, 0.5f, 0.5f);
                miEngine.draw3DSpriteTr(17, rAncho(0.5f), rAlto(0.8f), 0, 0, 0, escala, escala, 0.5f, 0.5f);
                miEngine.draw3DSpriteTr(20, rAncho(0.85f), rAlto(0.85f), 0, 0, 0, 1.3f*escala, 1.3f*escala, 0.5f, 0.5f);
            }
        }
        else if(estadoJuego==EstadoMenu2)
        {
            miEngine.setColor(0xfff0f0ff);
            miEngine.setText(rAncho(0.07f)); miEngine.setTextAlign(0);
            // Same calls as pintarOtroCanvas, so the saved image matches what state 2 shows.
            pintaTextoPartidoRapidoDespla(tituloHoroscopo, rAncho(0.05f), rAlto(0.1f), rAncho(0.9f), rAncho(0.09f), 1, 2);

            miEngine.setText(rAncho(0.048f));
            pintaTextoPartidoRapidoDespla(textoHoroscopo, rAncho(0.05f), rAlto(0.2f), rAncho(0.9f), rAncho(0.068f), 12, 2);

            miEngine.draw3DSpriteTr(14, rAncho(0.2f), rAlto(0.8f), 0, 0, 0, escala, escala, 0.5f, 0.5f);
            miEngine.draw3DSpriteTr(15, rAncho(0.5f), rAlto(0.8f), 0, 0, 0, escala, escala, 0.5f, 0.5f);
            miEngine.draw3DSpriteTr(16, rAncho(0.8f), rAlto(0.8f), 0, 0, 0, escala, escala, 0.5f, 0.5f);
        }
        else if(estadoJuego==EstadoMenu3)
        {
            // Los botones de idioma usan la escala sin limitar
            for (int h = 0; h <10; h++) {
                float y=posTy(h);
                miEngine.setColor(0xfff0f0ff);
                // The chosen language gets sprite 19 and the others 18. Each button is centred
                // horizontally, slightly above its text line.
                if(tipoIdioma==h) miEngine.draw3DSpriteTr(19, miEngine.AnchoVirtualScreenDefined/2, rAlto(y-0.011f), 0, 0, 0, escalaPantalla, escalaPantalla, 0.5f, 0.5f);
                else miEngine.draw3DSpriteTr(18, miEngine.AnchoVirtualScreenDefined/2, rAlto(y-0.011f), 0, 0, 0, escalaPantalla, escalaPantalla, 0.5f, 0.5f);
                miEngine.setText(rAncho(0.06f));
                miEngine.setTextAlign(5);
                // The names array is indexed 0-9 here, so it needs at least ten entries.
                String[] nombres=miEngine.getResources().getStringArray(R.array.idioma_names);
                miEngine.drawText(nombres[h]+" ", miEngine.AnchoVirtualScreenDefined/2, rAlto(y));
                // Alignment is put back to 0 because the other drawing code assumes it.
                miEngine.setTextAlign(0);
            }
        }

        // Draws a translucent dark band from 30% to 70% of the height, with up to ten wrapped
        // lines of message, and counts the timer down once per repaint.
        if(tiempoMensaje>0)
        {
            tiempoMensaje--;
            miEngine.setColor(170, 0, 0, 0);
            miEngine.fillAreaTr(rAncho(0.05f), rAlto(0.3f), rAncho(0.95f), rAlto(0.7f));
            miEngine.setTextAlign(0);
            miEngine.setColor(0xffe0e0e0);
            miEngine.setText(rAncho(0.07f));
            pintaTextoPartidoRapidoTr(textoMensaje, rAncho(0.1f), rAlto(0.35f), rAncho(0.8f), rAncho(0.085f), 10);
        }

        if(ordenGuardarImagen)
        {
            // Cleared before saving so one tap saves once.
            ordenGuardarImagen=false;
            guardarImagen();
        }
        if(ordenSeleccionado)
        {
            ActivityCompat.requestPermissions( miEngine, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, 1);
            // While an earlier fetch still runs, the selection stays pending and is retried on
            // each repaint. When the flag clears, it switches to state 2 and starts the fetch for
            // the chosen sign.
            if(cargandoHoroscopo==false)    {
                ordenSeleccionado=false;
                estadoJuego =EstadoMenu2;
                leerHoroscopo();
            }
        }
    }



    // FUNCIONES NECESARIAS-------------------------------------------------------------

    public void processGame()
    {
        // Control de frames por segundo
        long currentTime;
        // Waits until the clock is not behind lastTime.
        do
            currentTime=miEngine.currentTime();
        while (currentTime < lastTime);
        // Caps the backlog at 300 ms, so after a long pause at most 12 ticks of 25 ms run before
        // the next paint.
        if (currentTime > (lastTime+300)) lastTime = currentTime-300;
        // The do-while always runs at least one tick per call before painting once.
        do
        {
            lastTime += MILISEGUNDOS_POR_CICLO;
            fisicaMenu();
        }
        while (currentTime > lastTime);
        pintarMenu();
    }

    public void onScale(float mScaleFactor)
    {
    }

    /**
     * Persists the save counter and language choice.
     */
    public void finishGame()
    {
        guardarDatos();
    }

    public void despuesDeFinishGame()
    {
    }

    /**
     * Only ACTION_DOWN changes anything. Tap positions are compared with rAncho/rAlto fractions
     * mapped through trValueX/Y, the same mapping drawing uses. Cancel, up and move consume the
     * event, and other actions return false.
     */
    public boolean onTouch(MotionEvent event)
    {
        int action = event.getAction();
        int pixelX = (int) event.getX();
        int pixelY = (int) event.getY();

        if (action == MotionEvent.ACTION_CANCEL)
        {

        }
        else if(action == MotionEvent.ACTION_UP)
        {

        }
        else if (action == MotionEvent.ACTION_DOWN)
        {
            ultimoArrastreX=pixelX;  ultimoArrastreY=pixelY;

            if(estadoJuego==EstadoMenu1)
            {
                // In state 1 the policy area (78-99.9% width, 80-90% height) is tested first and
                // the settings area second. A tap at height 0.7-0.73 near the centre therefore
                // opens settings even though it lies inside the bottom-middle sign's box.
                if(pixelX>=miEngine.trValueX(rAncho(0.78f)) && pixelX<miEngine.trValueX(rAncho(0.999f)) && pixelY>=miEngine.trValueY(rAlto(0.8f)) && pixelY<miEngine.trValueY(rAlto(0.9f)))
                {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://privacy-policy.example/home"));
                    miEngine.startActivity(browserIntent);
                }
                else				
                    if(pixelX>=miEngine.trValueX(rAncho(0.4f)) && pixelX<miEngine.trValueX(rAncho(0.6f)) && pixelY>=miEngine.trValueY(rAlto(0.7f)) && pixelY<miEngine.trValueY(rAlto(0.99f)))
					{
						estadoJuego=EstadoMenu3;
					}
					else for (int h = 0; h <12; h++) {
                        // Each sign box spans ±0.15 width and ±0.07 height around its centre.
                        // Neighbouring boxes do not overlap (column edges 0.33 and 0.35, row edges
                        // 0.175 and 0.22), so at most one sign matches.
                        float x=posHx(h), y=posHy(h);
                        if(pixelX>=miEngine.trValueX(rAncho(x-0.15f)) && pixelX<miEngine.trValueX(rAncho(x+0.15f)) && pixelY>=miEngine.trValueY(rAlto(y-0.07f)) && pixelY<miEngine.trValueY(rAlto(y+0.07f)))
                        {
                            // Only records the choice; the next pintarMenu starts the fetch.
                            tipoHoroscopo=h;
                            ordenSeleccionado=true;
                            miEngine.mostrarAnuncio();
                        }
                    }
            } else if(estadoJuego==EstadoMenu2)
            {
                // State 2 buttons share the 70-99% height band: 10-30% width saves and opens the
                // image, 40-60% saves and shares it, 70-90% goes back.
                if(pixelX>=miEngine.trValueX(rAncho(0.1f)) && pixelX<miEngine.trValueX(rAncho(0.3f)) && pixelY>=miEngine.trValueY(rAlto(0.7f)) && pixelY<miEngine.trValueY(rAlto(0.99f)))
                {
                    ordenGuardarImagen = true;
                    facebook=false;
                }
                else
                    if(pixelX>=miEngine.trValueX(rAncho(0.4f)) && pixelX<miEngine.trValueX(rAncho(0.6f)) && pixelY>=miEngine.trValueY(rAlto(0.7f)) && pixelY<miEngine.trValueY(rAlto(0.99f)))
                    {
                        ordenGuardarImagen = true;
                        facebook=true;
                    }
                    else
                        if(pixelX>=miEngine.trValueX(rAncho(0.7f)) && pixelX<miEngine.trValueX(rAncho(0.9f)) && pixelY>=miEngine.trValueY(rAlto(0.7f)) && pixelY<miEngine.trValueY(rAlto(0.99f)))
                        {
                            estadoJuego=EstadoMenu1;
                        }
            } else if(estadoJuego==EstadoMenu3)
            {
                for (int h = 0; h <10; h++) {
                    float y=posTy(h);
                    // Language rows span the full width and ±0.04 around posTy; rows are 0.085
                    // apart, so they do not overlap. The choice takes effect at the next fetch.
                    if(pixelX>=0 && pixelX<miEngine.AnchoVirtualScreenDefined && pixelY>=miEngine.trValueY(rAlto(y-0.04f)) && pixelY<miEngine.trValueY(rAlto(y+0.04f)))
                    {
                        tipoIdioma=h;
                        estadoJuego=EstadoMenu1;
                    }
                }
            }
        }
        else if (action == MotionEvent.ACTION_MOVE)
        {
            // Dragging only records the last position.
            ultimoArrastreX = pixelX; ultimoArrastreY = pixelY;

        } else return false;

        return true;
    }


    public boolean onTrackball(MotionEvent event)
    {
        // Trackball events are always reported as consumed.
        return true;
    }


    /**
     * Reads the two ints in the order guardarDatos writes them. Any IOException, such as a missing
     * file on a first run, returns false.
     */
    public boolean leerDatos()
    {
        try
        {
            FileInputStream fIn= miEngine.openFileInput("datoho01");
            DataInputStream dataIO = new DataInputStream(fIn);

            contadorGuardarImagen=dataIO.readInt();
            tipoIdioma=dataIO.readInt();

            dataIO.close();
            return true;

        } catch (IOException e) {
            return false;
        }

    }

    /**
     * Writes the save counter and then the language index; this order must match leerDatos.
     * MODE_PRIVATE keeps the file readable only by this app.
     */
    public void guardarDatos()
    {
        try {
            FileOutputStream FOut= miEngine.openFileOutput("datoho01", miEngine.MODE_PRIVATE);

            DataOutputStream dataIO = new DataOutputStream(FOut);
            dataIO.writeInt(contadorGuardarImagen);
            dataIO.writeInt(tipoIdioma);

            dataIO.flush();
            dataIO.close();

        } catch (IOException e) {
            e.printStackTrace();

        }

    }

}
