package com.rentato.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.rentato.ersatz.Spielseite;

import java.io.File;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Der Start: die Spielseite (Ersatz auf stubs/seite), dann die Hülle so, wie
 * Android sie vom Launcher startet; zeigt, was danach auf dem Schirm steht.
 * Lauf: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void starten() throws Exception {
        Spielseite seite = Spielseite.starten(new File("stubs/seite"));
        try {
            ActivityController<MainActivity> c = vomLauncher();
            WebView netz = netz(c.get());
            String url = warten(netz);
            System.out.println("Geladen: " + url);
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            if (d != null && d.isShowing()) {
                System.out.println("Dialog: " + shadowOf(d).getTitle());
                System.out.println("        " + shadowOf(d).getMessage());
                System.out.println("Knöpfe: [" + d.getButton(AlertDialog.BUTTON_POSITIVE).getText()
                        + "] [" + d.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
            } else {
                System.out.println("Kein Dialog.");
            }
        } finally {
            seite.stoppen();
        }
    }

    /** Wie der Launcher: die Start-Absicht aus dem Manifest. */
    static ActivityController<MainActivity> vomLauncher() {
        Intent start = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.rentato.app");
        return Robolectric.buildActivity(MainActivity.class, start).setup();
    }

    static WebView netz(MainActivity a) {
        FrameLayout rahmen = (FrameLayout) ((FrameLayout) a.findViewById(android.R.id.content)).getChildAt(0);
        return (WebView) rahmen.getChildAt(0);
    }

    /** Den Hauptfaden laufen lassen, bis der Stand da ist und die Seite lädt. */
    static String warten(WebView netz) throws InterruptedException {
        return warten(() -> shadowOf(netz).getLastLoadedUrl());
    }

    /** Den Hauptfaden laufen lassen, bis {@code bis} etwas liefert (höchstens 10 s). */
    static <T> T warten(Supplier<T> bis) throws InterruptedException {
        for (int i = 0; ; i++) {
            T t = bis.get();
            if (t != null || i == 200) return t;
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
