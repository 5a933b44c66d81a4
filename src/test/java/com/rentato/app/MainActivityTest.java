/*
 * Robolectric tests that launch MainActivity the way the launcher does, against a Spielseite
 * server that serves a temporary folder and computes its app-stand.json from the SHA-1 of every
 * file. Most tests first call seite() to write huelle-stand.txt and any extra files and start that
 * server. They then call gestartet(), which waits until the WebView has loaded SEITE. After that
 * they drive the WebViewClient and WebChromeClient directly through Robolectric shadows with
 * hand-built requests, and read back started intents, dialogs and toasts. The field seite is the
 * one piece of state shared between a test and @After, which stops the server.
 */
package com.rentato.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.rentato.ersatz.Spielseite;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Paths relative to SEITE; LOGO is also read from src/main/assets/web in one test, so both
     * name files that exist on the server side and in the app's bundle.
     */
    static final String KARTE = "bild/karte.png";
    static final String LOGO = "bild/logo.png";

    /**
     * Gives each test a fresh root; because newFolder throws when the folder already exists,
     * seite() can run at most once per test.
     */
    @Rule public TemporaryFolder ordner = new TemporaryFolder();
    /**
     * Stays null in tests that never call seite(), which is why stoppen() checks it.
     */
    private Spielseite seite;

    @After public void stoppen() {
        if (seite != null) seite.stoppen();
    }

    /** Ersatz der Spielseite auf einem Ordner mit huelle-stand.txt und je «pfad, inhalt». */
    private void seite(String huelle, String... dateien) throws Exception {
        // Argument pairs alternate path and content, e.g. seite("1", KARTE, "anders") writes
        // huelle-stand.txt = "1" and bild/karte.png = "anders"; an odd count fails at dateien[i +
        // 1].
        File o = ordner.newFolder("seite");
        Files.write(new File(o, "huelle-stand.txt").toPath(), huelle.getBytes(StandardCharsets.UTF_8));
        for (int i = 0; i < dateien.length; i += 2) {
            File f = new File(o, dateien[i]);
            // Needed for nested paths such as bild/, which Files.write would not create.
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), dateien[i + 1].getBytes(StandardCharsets.UTF_8));
        }
        seite = Spielseite.starten(o);
    }

    /** Wie der Launcher starten und warten, bis die Seite lädt. */
    private static MainActivity gestartet() throws Exception {
        MainActivity a = Start.vomLauncher().get();
        // Start.warten gives up after about 10 s and returns null, so a page that never loads
        // fails here rather than hanging.
        assertEquals(MainActivity.SEITE, Start.warten(Start.netz(a)));
        return a;
    }

    /** Die nächste gestartete Absicht mit dieser Aktion; andere davor (etwa die Mikrofon-Frage)
        werden übergangen. Wartet, solange Fäden der Hülle noch laufen können. */
    private static Intent absicht(String aktion) throws InterruptedException {
        return Start.warten(() -> {
            Intent n;
            // Drains the application's queue of started activities; intents with another action
            // are consumed and dropped, and returning null keeps Start.warten polling and idling
            // the main looper.
            while ((n = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
                if (aktion.equals(n.getAction())) return n;
            return null;
        });
    }

    /** Android beantwortet die offene Mikrofon-Frage. */
    private static void androidAntwortet(MainActivity a, int antwort) {
        // Takes the pending permission request the app started for a result; with none pending,
        // this throws on .intent.
        Intent frage = shadowOf(a).getNextStartedActivityForResult().intent;
        // Feeds back RESULT_OK with the names and results extras that the system's permission
        // screen returns, so the app's permission callback sees the given answer for RECORD_AUDIO.
        shadowOf(a).receiveResult(frage, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{ Manifest.permission.RECORD_AUDIO })
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{ antwort }));
    }

    /** Eine Anfrage der Seite, wie sie die WebView an ihren WebViewClient gibt. */
    private static WebResourceRequest anfrage(String url) {
        final Uri u = Uri.parse(url);
        // Only the URL varies; every request is a main-frame GET without gesture or headers.
        return new WebResourceRequest() {
            public Uri getUrl() { return u; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    private static WebResourceResponse beilage(WebView netz, String url) {
        // A null result means the app leaves the request to the WebView's own loading; a response
        // means the app served it from its bundle.
        return shadowOf(netz).getWebViewClient().shouldInterceptRequest(netz, anfrage(url));
    }

    private static boolean verweis(WebView netz, String url) {
        // True means the app took over the link itself; false lets the WebView navigate.
        return shadowOf(netz).getWebViewClient().shouldOverrideUrlLoading(netz, anfrage(url));
    }

    /** Rechte-Anfrage der Seite; merkt sich die Antwort. */
    static final class Anfrage extends PermissionRequest {
        final Uri herkunft;
        final String[] arten;
        /**
         * Stays null until the app calls grant or deny, which lets a test see that an answer is
         * still pending.
         */
        String antwort = null;
        Anfrage(String herkunft, String... arten) { this.herkunft = Uri.parse(herkunft); this.arten = arten; }
        @Override public Uri getOrigin() { return herkunft; }
        @Override public String[] getResources() { return arten; }
        /**
         * Records exactly which resources were granted, so the assertions also catch a grant for
         * the wrong kind.
         */
        @Override public void grant(String[] r) { antwort = "erlaubt " + String.join(",", r); }
        @Override public void deny() { antwort = "abgelehnt"; }
    }

    private static Anfrage mikro(WebView netz, String herkunft, String... arten) {
        Anfrage r = new Anfrage(herkunft, arten);
        // Calls the app's chrome client as the WebView would; the answer may come at once or only
        // after Android answers the microphone prompt.
        shadowOf(netz).getWebChromeClient().onPermissionRequest(r);
        return r;
    }

    // --- 1. Start ---------------------------------------------------------

    @Test public void startVomLauncherLaedtDieSeiteNachDemStand() throws Exception {
        seite("1");
        MainActivity a = gestartet();
        WebView netz = Start.netz(a);
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue((a.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
        // Opaque ARGB colour of the frame that holds the WebView.
        assertEquals(0xff0d1108, ((ColorDrawable) ((View) netz.getParent()).getBackground()).getColor());
        WebSettings s = netz.getSettings();
        assertTrue(s.getJavaScriptEnabled() && s.getDomStorageEnabled() && s.getUseWideViewPort());
        assertFalse(s.getMediaPlaybackRequiresUserGesture() || s.supportZoom());
        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        // Version "1" on the server triggers no update offer, whereas "2" does in the update
        // tests.
        assertNull(ShadowAlertDialog.getLatestAlertDialog()); // gleicher Stand: kein Angebot
    }

    @Test public void ohneSeiteLaedtSieTrotzdemUndNichtsIstVeraltet() throws Exception {
        seite("2", KARTE, "anders");
        // The server is stopped before launch, so the stand cannot be fetched at all.
        seite.stoppen();
        MainActivity a = gestartet();
        // The bundled karte.png is still served even though the folder holds a different one, so
        // an unreachable stand marks nothing as outdated.
        assertEquals("image/png", beilage(Start.netz(a), MainActivity.SEITE + KARTE).getMimeType());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    // --- 2. und 3. Mitgelieferte Dateien und Stand ------------------------

    @Test public void beilageNurFuerEigeneAktuelleDateien() throws Exception {
        // Copying the bundled bytes to the server makes the SHA-1 listed for LOGO match the
        // bundled file.
        byte[] logo = Files.readAllBytes(new File("src/main/assets/web/" + LOGO).toPath());
        seite("1", KARTE, "anders", "bild/neu.png", "unbekannt");
        Files.write(new File(ordner.getRoot(), "seite/" + LOGO).toPath(), logo);
        WebView netz = Start.netz(gestartet());
        WebResourceResponse r = beilage(netz, MainActivity.SEITE + LOGO);
        assertEquals("image/png", r.getMimeType());
        assertTrue(java.util.Arrays.equals(logo, r.getData().readAllBytes()));
        // Null for another host, for the bare page root, for a path the bundle lacks and for a
        // file whose server hash differs from the bundle.
        assertNull(beilage(netz, "https://andere.example/" + LOGO));
        assertNull(beilage(netz, MainActivity.SEITE));
        assertNull(beilage(netz, MainActivity.SEITE + "bild/fehlt.png"));
        assertNull(beilage(netz, MainActivity.SEITE + KARTE)); // veraltet
    }

    // --- 4. Selbst-Aktualisierung -----------------------------------------

    @Test @Config(qualifiers = "fr")
    public void aktualisierungLaedtInstalliertUndNimmtDieAntwort() throws Exception {
        seite("2", "rentato.apk", "x".repeat(300_000));
        MainActivity a = gestartet();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The fr qualifier makes the app use its French strings.
        assertEquals("Une nouvelle version de l’app", shadowOf(d).getTitle().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent zurueck = absicht(MainActivity.INSTALL_AKTION); // übergeben, wie es der Installer tut
        FrameLayout rahmen = (FrameLayout) Start.netz(a).getParent();
        // The progress text is the frame's second child, right after the WebView.
        android.widget.TextView fortschritt = (android.widget.TextView) rahmen.getChildAt(1);
        assertEquals("Téléchargement … 100 %", fortschritt.getText().toString());
        // The download ended in exactly one open installer session.
        assertEquals(1, a.getPackageManager().getPackageInstaller().getAllSessions().size());

        // Android bittet den Nutzer um Bestätigung; schickt eine fremde App dieselbe Antwort
        // mit einer Absicht an die Hülle selbst, startet die nicht ...
        Intent bestaetigen = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // Each call copies the returned intent so the extras differ; the first wraps a system
        // confirm action, the second an explicit intent to MainActivity itself.
        for (Intent innen : new Intent[]{ bestaetigen, new Intent(a, MainActivity.class) })
            a.onNewIntent(new Intent(zurueck)
                    .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                    .putExtra(Intent.EXTRA_INTENT, innen));
        // Only the confirm action was started, and the queue is empty afterwards.
        assertEquals(bestaetigen.getAction(), shadowOf(a).getNextStartedActivity().getAction());
        assertNull(shadowOf(a).getNextStartedActivity());

        // ... und meldet danach einen Fehlschlag.
        a.onNewIntent(new Intent(zurueck)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE));
        // A failure status hides the progress text, shows the fallback toast and opens LADEN_URL.
        assertEquals(View.GONE, fortschritt.getVisibility());
        assertEquals("Ça n’a pas marché — télécharge-la sur la page d’accueil.", ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.LADEN_URL, absicht(Intent.ACTION_VIEW).getDataString());
    }

    @Test public void downloadFehlerEndetWieFehlschlag() throws Exception {
        // Without rentato.apk the server answers 404 for the download, and the app must end the
        // same way as after an install failure; with no locale qualifier the English strings
        // apply.
        seite("2"); // ohne rentato.apk
        gestartet();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(MainActivity.LADEN_URL, absicht(Intent.ACTION_VIEW).getDataString());
        assertEquals("That did not work — download it from the homepage.", ShadowToast.getTextOfLatestToast());
    }

    // --- 5. Play ----------------------------------------------------------

    /** Die Hülle mit einer Beilage «laden.txt = play» (Robolectric kennt kein assetDir). */
    public static class AusPlay extends MainActivity {
        static AssetManager beilage;
        @Override public AssetManager getAssets() { return beilage; }
    }

    @Test public void playKennungOhneSelbstAktualisierung() throws Exception {
        File zip = ordner.newFile("play.zip");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            // Entries sit under assets/ because AssetManager.addAssetPath reads an APK-like
            // archive whose assets live there.
            z.putNextEntry(new ZipEntry("assets/laden.txt"));
            z.write("play\n".getBytes(StandardCharsets.UTF_8));
            z.putNextEntry(new ZipEntry("assets/huelle-stand.txt"));
            z.write("1\n".getBytes(StandardCharsets.UTF_8));
        }
        AusPlay.beilage = new AssetManager();
        AusPlay.beilage.addAssetPath(zip.getPath());
        // The server reports version "2" while the bundle says "1"; the test below expects no
        // update dialog even so.
        seite("2");
        AusPlay a = Robolectric.buildActivity(AusPlay.class).setup().get();
        WebView netz = Start.netz(a);
        assertEquals(MainActivity.SEITE, Start.warten(netz));
        // The Play build marks itself in the user agent, and the test also expects no purchase
        // interface to be registered.
        assertTrue(netz.getSettings().getUserAgentString().endsWith(" RentatoPlay/1"));
        assertNull(shadowOf(netz).getJavascriptInterface("RentatoPlayKauf"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    // --- 6. Store-Verweise ------------------------------------------------

    @Test public void storeVerweiseGehenAnsSystem() throws Exception {
        seite("1");
        WebView netz = Start.netz(gestartet());
        assertTrue(verweis(netz, "market://details?id=com.rentato.app"));
        assertEquals("market", absicht(Intent.ACTION_VIEW).getScheme());
        // A link to the app's own page returns false so the WebView loads it itself.
        assertFalse(verweis(netz, MainActivity.SEITE + "karte.html"));
        // With checking on, Robolectric refuses intents that no activity resolves; the Play https
        // link must still count as handled.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // kein Store da
        assertTrue(verweis(netz, "https://play.google.com/store/apps/details?id=com.rentato.app"));
    }

    // --- 7. Mikrofon ------------------------------------------------------

    @Test public void mikrofonNurFuerDieEigeneSeite() throws Exception {
        seite("1");
        MainActivity a = gestartet();
        WebView netz = Start.netz(a);
        // The first answer clears the prompt the app raised at startup, so the next call answers
        // the page's own request.
        androidAntwortet(a, PackageManager.PERMISSION_DENIED); // die Frage beim Start
        Anfrage ja = mikro(netz, MainActivity.SEITE, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        // The page's request waits for Android's answer instead of being denied at once.
        assertNull(ja.antwort);
        androidAntwortet(a, PackageManager.PERMISSION_GRANTED);
        assertEquals("erlaubt " + PermissionRequest.RESOURCE_AUDIO_CAPTURE, ja.antwort);
        Anfrage nein = mikro(netz, MainActivity.SEITE, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        androidAntwortet(a, PackageManager.PERMISSION_DENIED);
        assertEquals("abgelehnt", nein.antwort);
        // A foreign origin and a video request are both denied without any prompt.
        assertEquals("abgelehnt", mikro(netz, "https://fremd.example/", PermissionRequest.RESOURCE_AUDIO_CAPTURE).antwort);
        assertEquals("abgelehnt", mikro(netz, MainActivity.SEITE, PermissionRequest.RESOURCE_VIDEO_CAPTURE).antwort);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Once the app holds RECORD_AUDIO, a request is granted without asking Android.
        assertEquals("erlaubt " + PermissionRequest.RESOURCE_AUDIO_CAPTURE, // sofort
                mikro(netz, MainActivity.SEITE, PermissionRequest.RESOURCE_AUDIO_CAPTURE).antwort);
    }

    // --- 8. Bildschirmtastatur --------------------------------------------

    @Test public void tastaturAnteilGehtAnDieSeite() throws Exception {
        seite("1");
        WebView netz = Start.netz(gestartet());
        View rahmen = (View) netz.getParent(); // 470 hoch
        ShadowDisplay bild = shadowOf(ShadowDisplay.getDefaultDisplay());
        // The expected 0.3617 equals (470 − 300) / 470 to four places; the display height stands
        // for the space left over when the keyboard is open.
        bild.setHeight(300);
        rahmen.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals("window.rentatoTastatur&&window.rentatoTastatur(0.3617)",
                shadowOf(netz).getLastEvaluatedJavascript());
        // The share would be 40 / 470 ≈ 0.0851, so the page is told 0.
        bild.setHeight(430); // unter 15 %: keine Tastatur
        rahmen.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals("window.rentatoTastatur&&window.rentatoTastatur(0.0000)",
                shadowOf(netz).getLastEvaluatedJavascript());
        // A marker script; if the app sent a new call, the last evaluated script would no longer
        // be this one.
        netz.evaluateJavascript("merke()", null);
        // The share stays 0, so the app must not repeat the call.
        bild.setHeight(470); // wieder 0: kein neuer Aufruf
        rahmen.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals("merke()", shadowOf(netz).getLastEvaluatedJavascript());
    }

    // --- 9. Vollbild -------------------------------------------------------

    @Test public void vollbildWiederBeimFokus() throws Exception {
        seite("1");
        MainActivity a = gestartet();
        View dekor = a.getWindow().getDecorView();
        // Clearing the flags stands for the system showing its bars again.
        dekor.setSystemUiVisibility(0);
        a.onWindowFocusChanged(true);
        assertTrue((dekor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
    }

    // --- 10. Zurück --------------------------------------------------------

    @Test public void zurueckZweimalVerlaesst() throws Exception {
        seite("1");
        MainActivity a = gestartet();
        // The first press only warns with a toast and keeps the activity open.
        a.onBackPressed();
        assertEquals("Press back again to leave RENTATO", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
