package com.rentato.ersatz;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * ERSATZ der Spielseite https://game.example/, die es hier nicht gibt.
 *
 * Liefert die Dateien eines Ordners (stubs/seite) per HTTP auf Loopback aus
 * und berechnet /app-stand.json aus ihm:
 * {"huelle":"<huelle-stand.txt>","dateien":{"<pfad>":"<sha1hex>",…}} — kompakt,
 * so wie die Hülle den Stand liest. https://game.example/… wird in dieser JVM
 * auf den Ersatz umgeleitet; die Hülle selbst bleibt dafür unverändert.
 */
public final class Spielseite {

    static final String HOST = "game.example";
    /** Port des zuletzt gestarteten Ersatzes (die Umleitung gilt einmal je JVM). */
    static final String PORT = "rentato.ersatz.port";
    /** Mit dem Standard-Handler für https angelegt, bevor die Umleitung gilt. */
    private static final URL VORLAGE = vorlage();

    private final File ordner;
    private final HttpServer server;

    private Spielseite(File ordner) throws IOException {
        this.ordner = ordner;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::antworten);
        server.start();
    }

    /** Ersatz auf dem Ordner starten und https://game.example/ dorthin umleiten. */
    public static Spielseite starten(File ordner) throws IOException {
        Spielseite s = new Spielseite(ordner);
        System.setProperty(PORT, String.valueOf(s.server.getAddress().getPort()));
        try {
            URL.setURLStreamHandlerFactory(p -> "https".equals(p) ? new Umleitung() : null);
        } catch (Error schonGesetzt) {
            // Eine frühere Umleitung liest den Port ebenfalls aus PORT.
        }
        return s;
    }

    public void stoppen() {
        server.stop(0);
    }

    private void antworten(HttpExchange x) throws IOException {
        String pfad = x.getRequestURI().getPath().substring(1);
        byte[] inhalt;
        if (pfad.equals("app-stand.json")) {
            inhalt = stand().getBytes(StandardCharsets.UTF_8);
        } else {
            File f = new File(ordner, pfad);
            if (!f.isFile()) {
                x.sendResponseHeaders(404, -1);
                x.close();
                return;
            }
            inhalt = Files.readAllBytes(f.toPath());
        }
        x.sendResponseHeaders(200, inhalt.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(inhalt);
        }
    }

    /** Der Stand aus dem Ordner: Hülle und SHA-1 jeder Datei. */
    private String stand() throws IOException {
        File h = new File(ordner, "huelle-stand.txt");
        String huelle = h.isFile() ? Files.readString(h.toPath()).trim() : "";
        StringBuilder sb = new StringBuilder("{\"huelle\":\"" + huelle + "\",\"dateien\":{");
        List<String> pfade = new ArrayList<>();
        sammeln(ordner, "", pfade);
        Collections.sort(pfade);
        for (int i = 0; i < pfade.size(); i++) {
            if (i > 0) sb.append(',');
            sb.append('"').append(pfade.get(i)).append("\":\"")
              .append(sha1(new File(ordner, pfade.get(i)))).append('"');
        }
        return sb.append("}}").toString();
    }

    private static void sammeln(File dir, String vorn, List<String> pfade) {
        File[] liste = dir.listFiles();
        if (liste == null) return;
        for (File f : liste) {
            if (f.isDirectory()) sammeln(f, vorn + f.getName() + "/", pfade);
            else pfade.add(vorn + f.getName());
        }
    }

    private static String sha1(File f) throws IOException {
        try {
            byte[] d = MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(f.toPath()));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static URL vorlage() {
        try {
            return new URL("https://localhost/");
        } catch (java.net.MalformedURLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** https: game.example geht an den Ersatz, alle anderen Hosts wie gewohnt. */
    private static final class Umleitung extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(URL u) throws IOException {
            if (!HOST.equals(u.getHost())) return new URL(VORLAGE, u.toExternalForm()).openConnection();
            int port = Integer.getInteger(PORT, 0);
            return new URL("http", "127.0.0.1", port, u.getFile()).openConnection();
        }
    }
}
