package com.rentato.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.rentato.ersatz.Spielseite;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule public TemporaryFolder ordner = new TemporaryFolder();
    private Spielseite seite;

    @After public void stoppen() {
        if (seite != null) seite.stoppen();
    }

    /** Ersatz der Spielseite auf einem Ordner mit huelle-stand.txt und je «pfad, inhalt». */
    private void seite(String huelle, String... dateien) throws Exception {
        File o = ordner.getRoot();
        Files.write(new File(o, "huelle-stand.txt").toPath(), huelle.getBytes(StandardCharsets.UTF_8));
        for (int i = 0; i < dateien.length; i += 2) {
            File f = new File(o, dateien[i]);
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), dateien[i + 1].getBytes(StandardCharsets.UTF_8));
        }
        seite = Spielseite.starten(o);
    }

    @Test public void startVomLauncherLaedtDieSeiteNachDemStand() throws Exception {
        seite("1");
        ActivityController<MainActivity> c = Start.vomLauncher();
        MainActivity a = c.get();
        WebView netz = Start.netz(a);
        assertEquals(MainActivity.SEITE, Start.warten(netz));
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        WebSettings s = netz.getSettings();
        assertTrue(s.getJavaScriptEnabled() && s.getDomStorageEnabled() && s.getUseWideViewPort());
        assertFalse(s.getMediaPlaybackRequiresUserGesture() || s.supportZoom());
        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
    }
}
