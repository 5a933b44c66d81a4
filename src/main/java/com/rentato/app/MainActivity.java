package com.rentato.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * RENTATO — die Hülle. Sie lädt die Spielseite in einer WebView und liefert
 * mitgelieferte Dateien (assets/web) direkt aus.
 *
 *   «Laden» (assets/laden.txt):
 *     - "play": aus dem Google-Play-Store. Dann kein Selbst-Installieren,
 *       eigene Kennung im User-Agent und, falls vorhanden, die Play-Brücken.
 *     - sonst: meldet /app-stand.json unter «huelle» einen anderen Stand
 *       als assets/huelle-stand.txt, bietet die Hülle an, sich selbst
 *       neu zu installieren.
 *
 *   Für beide gilt: Dateien, deren Hash in /app-stand.json von der
 *   Beilage (assets/app-dateien.txt) abweicht, werden frisch geholt.
 */
public class MainActivity extends Activity {

    // --- Adressen: alles von der Spielseite ----------------------------
    static final String SEITE  = "https://game.example/";
    static final String STAND_URL = "https://game.example/app-stand.json";
    static final String LADEN_URL = "https://game.example/app.html";
    static final String APK_URL   = "https://game.example/rentato.apk";

    static final String INSTALL_AKTION = "com.rentato.app.INSTALLIERT";
    static final int MIKRO_FRAGE = 0x700; // Anfragecode fürs Mikrofon
    /** Mikrofon-Anfrage der Seite, die auf die Antwort von Android wartet. */
    private PermissionRequest wartet = null;

    private WebView netz;
    private FrameLayout rahmen;
    private String eigeneHuelle = "";

    /** true = aus dem Play-Store: KEIN Selbst-Installieren. */
    private boolean ausPlay = false;
    /** Beilage der Hülle: datei → hash (fürs Abgleichen der Dateien). */
    private final Map<String, String> eigen = new HashMap<>();
    /** Dateien, deren Stand von der Beilage abweicht. */
    private volatile Set<String> veraltet = Collections.emptySet();

    private TextView fortschritt = null;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Bildschirm beim Spielen nicht abschalten
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        vollbild();

        eigeneHuelle = beilageLesen("huelle-stand.txt").trim();
        ausPlay = "play".equals(beilageLesen("laden.txt").trim());
        dateienLesen();

        rahmen = new FrameLayout(this);
        rahmen.setBackgroundColor(Color.parseColor("#0d1108")); // dunkel, nicht weiß
        setContentView(rahmen);

        netz = new WebView(this);
        WebSettings s = netz.getSettings();
        s.setJavaScriptEnabled(true);   // nötig: das Spiel läuft darin
        s.setDomStorageEnabled(true);   // nötig: Ladestand im Browser
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);

        // Seite in voller Breite anlegen, ohne Verkleinern und ohne Zoom.
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(false);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);

        // Bei Google Play eine eigene Kennung mitschicken, damit die Seite
        // den Play-Durchlauf erkennt.
        if (ausPlay) {
            s.setUserAgentString(s.getUserAgentString() + " RentatoPlay/1");
        }

        netz.setBackgroundColor(Color.parseColor("#0d1108")); // kein weißer Blitz

        netz.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest req) {
                return ausBeilage(req.getUrl());
            }

            // market://- und play.google.com-Ziele an das System (den Store)
            // weiterreichen; «true» heißt: «hiermit erledigt».
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                Uri u = req.getUrl();
                if (u == null) return false;
                String schema = u.getScheme(), host = u.getHost();
                boolean nachPlay = "market".equals(schema)
                        || ("https".equals(schema) && "play.google.com".equals(host));
                if (!nachPlay) return false; // alles andere: normal laden
                try { startActivity(new Intent(Intent.ACTION_VIEW, u)); }
                catch (Exception e) { /* kein Store da — dann bleibt der Knopf stumm */ }
                return true;
            }
        });
        // Rechte-Anfragen der Seite: nur das Mikrofon, nur von der eigenen
        // Seite; alles andere wird abgelehnt.
        netz.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(final PermissionRequest r) {
                runOnUiThread(new Runnable() { public void run() {
                    boolean mic = false;
                    for (String t : r.getResources())
                        if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(t)) mic = true;
                    Uri o = r.getOrigin();
                    if (!mic || o == null || !"game.example".equals(o.getHost())) {
                        r.deny(); return;
                    }
                    if (mikroErlaubt()) {
                        // Gerätseitig schon erlaubt — direkt freigeben.
                        r.grant(new String[]{ PermissionRequest.RESOURCE_AUDIO_CAPTURE });
                    } else {
                        // Android um Erlaubnis bitten; die Antwort erledigt
                        // danach die wartende Anfrage.
                        wartet = r;
                        requestPermissions(new String[]{ Manifest.permission.RECORD_AUDIO }, MIKRO_FRAGE);
                    }
                }});
            }
        });
        rahmen.addView(netz, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // BILDSCHIRMTASTATUR an die Seite melden: aus dem sichtbaren Rahmen
        // wird der Anteil der Tastatur an der Höhe und per
        // window.rentatoTastatur weitergereicht — nur wenn er sich ändert.
        rahmen.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
            private int zuletzt = -1;
            @Override public void onGlobalLayout() {
                Rect r = new Rect();
                rahmen.getWindowVisibleDisplayFrame(r);
                int voll = rahmen.getRootView().getHeight();
                if (voll <= 0) return;
                int hoehe = voll - r.bottom;
                // Kleine Abstände (unter 15 % der Höhe) zählen nicht als Tastatur.
                if (hoehe < 0.15 * voll) hoehe = 0;
                if (hoehe == zuletzt) return;
                zuletzt = hoehe;
                double frac = (double) hoehe / voll;
                netz.evaluateJavascript(
                        "window.rentatoTastatur&&window.rentatoTastatur("
                        + String.format(Locale.ROOT, "%.4f", frac) + ")", null);
            }
        });

        if (ausPlay) {
            // Play-Abrechnung — die Klasse gibt es nur im Play-Durchlauf.
            try {
                Class<?> klasse = Class.forName("com.rentato.app.BillingBruecke");
                Object bruecke = klasse
                        .getConstructor(Activity.class, WebView.class)
                        .newInstance(this, netz);
                netz.addJavascriptInterface(bruecke, "RentatoPlayKauf");
            } catch (Throwable th) {
                // Ohne Brücke: keine Käufe über Play.
            }
            // Play-Spiele — nur im Play-Durchlauf.
            try {
                Class<?> klasse = Class.forName("com.rentato.app.SpieleBruecke");
                Object bruecke = klasse
                        .getConstructor(Activity.class, WebView.class)
                        .newInstance(this, netz);
                netz.addJavascriptInterface(bruecke, "RentatoPlayGames");
            } catch (Throwable th) {
                // Ohne Brücke — kein Fehler.
            }
        }

        // Mikrofon gleich beim Start erbitten.
        if (!mikroErlaubt())
            requestPermissions(new String[]{ Manifest.permission.RECORD_AUDIO }, MIKRO_FRAGE);

        abgleichenUndLaden();
    }

    /** Anfragen an die eigene Seite aus assets/web bedienen, solange die
        Datei dort vorliegt und nicht veraltet ist; sonst übers Netz. */
    private WebResourceResponse ausBeilage(Uri u) {
        if (u == null) return null;
        if (!"game.example".equals(u.getHost())) return null;
        String pfad = u.getPath();
        if (pfad == null || pfad.length() < 2) return null;
        if (veraltet.contains(pfad.substring(1))) return null;
        try {
            InputStream is = getAssets().open("web" + pfad);
            return new WebResourceResponse(typVon(pfad), null, is);
        } catch (IOException e) {
            return null;
        }
    }

    /** MIME-Typ nach Dateiendung. */
    private static String typVon(String pfad) {
        String p = pfad.toLowerCase(Locale.ROOT);
        if (p.endsWith(".png")) return "image/png";
        if (p.endsWith(".webp")) return "image/webp";
        if (p.endsWith(".jpg") || p.endsWith(".jpeg")) return "image/jpeg";
        if (p.endsWith(".ogg")) return "audio/ogg";
        if (p.endsWith(".mp3")) return "audio/mpeg";
        return "application/octet-stream";
    }

    /** Beilage der Hülle öffnen (assets/); Zeilen ohne Umbruch aneinander. */
    private String beilageLesen(String name) {
        try {
            InputStream is = getAssets().open(name);
            BufferedReader r = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String z;
            while ((z = r.readLine()) != null) sb.append(z);
            r.close();
            return sb.toString();
        } catch (IOException e) {
            return "";
        }
    }

    /** «datei hash» pro Zeile lesen: was die gebaute Hülle BEILIEGEN hatte. */
    private void dateienLesen() {
        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(
                    getAssets().open("app-dateien.txt"), "UTF-8"));
            String z;
            while ((z = r.readLine()) != null) {
                int sp = z.lastIndexOf(' ');
                if (sp > 0) eigen.put(z.substring(0, sp), z.substring(sp + 1).trim());
            }
            r.close();
        } catch (IOException e) {
            // ohne Liste bleibt eigen leer: dann wird nichts als veraltet erkannt
        }
    }

    /**
     * Den Stand holen und die Seite danach in jedem Fall laden. Dateien,
     * deren Hash vom Stand der Beilage abweicht, reicht die Hülle nicht
     * aus der Beilage weiter, sondern lässt sie frisch holen.
     */
    private void abgleichenUndLaden() {
        new Thread(new Runnable() {
            public void run() {
                // Stand holen; bei Netzausfall nach kurzer Wartezeit ohne Stand weiter.
                String json = null;
                try {
                    HttpURLConnection c = (HttpURLConnection) new URL(STAND_URL).openConnection();
                    c.setConnectTimeout(4000);
                    c.setReadTimeout(4000);
                    BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
                    StringBuilder sb = new StringBuilder();
                    String z;
                    while ((z = r.readLine()) != null) sb.append(z);
                    r.close();
                    json = sb.toString();
                } catch (Exception ignore) { json = null; }

                // Veraltete Dateien merken: Hash weicht von der Beilage ab
                Set<String> v = new HashSet<>();
                if (json != null) {
                    int i = json.indexOf("\"dateien\"");
                    if (i >= 0 && !eigen.isEmpty()) {
                        int a = json.indexOf('{', i), b = json.indexOf('}', a);
                        if (a > 0 && b > a) {
                            Matcher m = Pattern.compile("\"([^\"]+)\":\"([0-9a-f]+)\"")
                                    .matcher(json.substring(a, b));
                            while (m.find()) {
                                String beilage = eigen.get(m.group(1));
                                // NUR als veraltet merken, wenn die Beilage den Eintrag
                                // KANNTE und er anders ist.
                                if (beilage != null && !beilage.equals(m.group(2))) v.add(m.group(1));
                            }
                        }
                    }
                    veraltet = v;
                }
                final String h = json != null ? ausJson(json, "huelle") : null;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        netz.loadUrl(SEITE);
                        // Play-Durchlauf: keine eigene Aktualisierung anbieten.
                        if (!ausPlay && h != null && h.length() > 0
                                && eigeneHuelle.length() > 0
                                && !h.equals(eigeneHuelle)) {
                            aktualisierenAnbieten();
                        }
                    }
                });
            }
        }).start();
    }

    /** Einfachen Textwert zu einem Schlüssel aus dem Stand-String lesen —
        ohne JSON-Parser, nur für Werte ohne Anführungszeichen. */
    private static String ausJson(String json, String schluessel) {
        int i = json.indexOf("\"" + schluessel + "\"");
        if (i < 0) return null;
        int doppelpunkt = json.indexOf(':', i);
        // den ersten Anführungsstrich nach dem Doppelpunkt nehmen
        int anf = json.indexOf('"', doppelpunkt + 1);
        if (anf < 0) return null;
        int end = json.indexOf('"', anf + 1);
        return end < 0 ? null : json.substring(anf + 1, end);
    }

    // --- EIGENE installieren (nur «direkt») ----------------------------

    private void aktualisierenAnbieten() {
        final String[] t = texte();
        new AlertDialog.Builder(this)
                .setTitle(t[0])
                .setMessage(t[1])
                .setCancelable(true)
                .setPositiveButton(t[2], new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) { installieren(); }
                })
                .setNegativeButton(t[3], null)
                .show();
    }

    private void installieren() {
        final String[] t = texte();
        if (fortschritt == null) {
            fortschritt = new TextView(this);
            fortschritt.setTextColor(Color.parseColor("#e8dcc0"));
            fortschritt.setBackgroundColor(Color.parseColor("#cc0d1108"));
            fortschritt.setTextSize(16);
            fortschritt.setGravity(Gravity.CENTER);
            fortschritt.setPadding(24, 24, 24, 24);
            rahmen.addView(fortschritt,
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        }
        fortschritt.setVisibility(View.VISIBLE);
        fortschritt.setText(t[4].replace("{0}", "0"));

        new Thread(new Runnable() {
            public void run() {
                PackageInstaller.Session s = null;
                HttpURLConnection c = null;
                try {
                    PackageInstaller pi = getPackageManager().getPackageInstaller();
                    PackageInstaller.SessionParams p = new PackageInstaller.SessionParams(
                            PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                    int sid = pi.createSession(p);
                    s = pi.openSession(sid);

                    c = (HttpURLConnection) new URL(APK_URL).openConnection();
                    c.setConnectTimeout(15000);
                    c.setReadTimeout(30000);
                    long gesamt = c.getContentLength();
                    InputStream in = c.getInputStream();
                    OutputStream out = s.openWrite("rentato.apk", 0,
                            gesamt > 0 ? gesamt : -1);
                    byte[] puffer = new byte[65536];
                    long versand = 0;
                    int alt = -1;
                    int n;
                    while ((n = in.read(puffer)) > 0) {
                        out.write(puffer, 0, n);
                        versand += n;
                        if (gesamt > 0) {
                            final int pct = (int) (versand * 100 / gesamt);
                            if (pct != alt) {
                                alt = pct;
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        fortschritt.setText(t[4].replace("{0}", String.valueOf(pct)));
                                    }
                                });
                            }
                        }
                    }
                    s.fsync(out);
                    out.close();
                    in.close();

                    Intent rueckmeldung = new Intent(MainActivity.this, MainActivity.class)
                            .setAction(INSTALL_AKTION);
                    int fl = PendingIntent.FLAG_UPDATE_CURRENT
                            | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
                    PendingIntent pend = PendingIntent.getActivity(MainActivity.this,
                            2429, rueckmeldung, fl);
                    s.commit(pend.getIntentSender());
                    s.close();
                } catch (Exception e) {
                    // Abgebrochener Download: Sitzung verwerfen, Verbindung schließen.
                    if (s != null) s.abandon();
                    if (c != null) c.disconnect();
                    runOnUiThread(new Runnable() {
                        public void run() { fehlgeschlagen(); }
                    });
                }
            }
        }).start();
    }

    @Override
    protected void onNewIntent(Intent neu) {
        super.onNewIntent(neu);
        if (neu == null || !INSTALL_AKTION.equals(neu.getAction())) return;
        int status = neu.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent bestaetigen = neu.getParcelableExtra(Intent.EXTRA_INTENT);
            if (bestaetigen != null) {
                // Die Aktion kann auch eine fremde App schicken: nie an eigene Teile
                // weiterreichen und keine Rechte an Inhalten mitgeben.
                ComponentName ziel = bestaetigen.resolveActivity(getPackageManager());
                if (ziel != null && getPackageName().equals(ziel.getPackageName())) return;
                bestaetigen.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                bestaetigen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(bestaetigen);
            }
        } else if (status != PackageInstaller.STATUS_SUCCESS) {
            fehlgeschlagen();
        }
    }

    /** Fortschritt ausblenden, Fehler melden und die Download-Seite öffnen. */
    private void fehlgeschlagen() {
        if (fortschritt != null) fortschritt.setVisibility(View.GONE);
        final String[] t = texte();
        Toast.makeText(this, t[5], Toast.LENGTH_LONG).show();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(LADEN_URL)));
        } catch (Exception ignore) {
        }
    }

    // --- Mikrofon für den Sprach-Chat ----------------------------------

    private boolean mikroErlaubt() {
        return checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] grant) {
        if (code != MIKRO_FRAGE) return;
        boolean ja = grant.length > 0 && grant[0] == PackageManager.PERMISSION_GRANTED;
        if (wartet != null) {
            // Die WebView wartet noch: ihren Anruf nun erfüllen/ablehnen.
            if (ja) wartet.grant(new String[]{ PermissionRequest.RESOURCE_AUDIO_CAPTURE });
            else    wartet.deny();
            wartet = null;
        }
    }

    // --- Sprache -------------------------------------------------------

    /** [Titel, Text, Knopf «Jetzt», Knopf «Später», Fortschritt {0}, Fehler] */
    private String[] texte() {
        String s = Locale.getDefault().getLanguage();
        if ("en".equals(s)) return new String[]{
            "A new version of the app",
            "It installs right here — you only confirm once with Android.",
            "Update", "Later", "Downloading … {0} %",
            "That did not work — download it from the homepage."};
        if ("pt".equals(s)) return new String[]{
            "Há uma versão nova da app",
            "Instala-se aqui mesmo — só confirmas uma vez no Android.",
            "Atualizar", "Depois", "A descarregar … {0} %",
            "Não resultou — descarrega-a na página inicial."};
        if ("es".equals(s)) return new String[]{
            "Hay una versión nueva de la app",
            "Se instala aquí mismo — solo confirmas una vez en Android.",
            "Actualizar", "Más tarde", "Descargando … {0} %",
            "No ha funcionado — descárgala en la página principal."};
        if ("fr".equals(s)) return new String[]{
            "Une nouvelle version de l’app",
            "Elle s’installe ici même — tu confirmes juste une fois avec Android.",
            "Mettre à jour", "Plus tard", "Téléchargement … {0} %",
            "Ça n’a pas marché — télécharge-la sur la page d’accueil."};
        if ("ar".equals(s)) return new String[]{
            "إصدار جديد من التطبيق",
            "يُثبَّت هنا مباشرة — تؤكد مرة واحدة فقط في أندرويد.",
            "تحديث", "لاحقًا", "جارٍ التنزيل … {0} %",
            "لم ينجح ذلك — نزّله من الصفحة الرئيسية."};
        if ("zh".equals(s)) return new String[]{
            "应用有新版本",
            "直接在这里安装——只需在安卓中确认一次。",
            "更新", "稍后", "正在下载…… {0} %",
            "没有成功——请从主页下载。"};
        if ("ru".equals(s)) return new String[]{
            "Новая версия приложения",
            "Она установится прямо здесь — нужно лишь один раз подтвердить в Android.",
            "Обновить", "Позже", "Загрузка … {0} %",
            "Не получилось — скачай её на главной странице."};
        return new String[]{
            "Es gibt eine neue Version der App",
            "Sie wird direkt hier installiert — du bestätigst nur einmal bei Android.",
            "Aktualisieren", "Später", "Lädt … {0} %",
            "Das hat nicht geklappt — lade sie über die Homepage."};
    }

    // --- Vollbild ------------------------------------------------------

    private void vollbild() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Bis in die Kamera-Aussparung an den kurzen Rändern zeichnen.
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean focus) {
        super.onWindowFocusChanged(focus);
        if (focus) vollbild(); // beim Zurückkehren das Vollbild erneuern
    }

    // Nicht mit einem Klick weg: kurz «noch einmal» sagen
    private long letzterZurueck = 0;

    @Override
    public void onBackPressed() {
        long jetzt = System.currentTimeMillis();
        if (jetzt - letzterZurueck < 2000) super.onBackPressed();
        else {
            letzterZurueck = jetzt;
            Toast.makeText(this, texteZurueck(), Toast.LENGTH_SHORT).show();
        }
    }

    private String texteZurueck() {
        String s = Locale.getDefault().getLanguage();
        if ("en".equals(s)) return "Press back again to leave RENTATO";
        if ("ar".equals(s)) return "اضغط رجوع مرة أخرى للخروج";
        if ("zh".equals(s)) return "再按一次返回键退出";
        return "Noch einmal zurück, um RENTATO zu verlassen";
    }
}
