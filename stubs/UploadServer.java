/*
 * Stand-in for the two upload servlets, which can't be had here: TestisFotoTempServ and
 * testisSaveServ, written from what Senden and ServletMessage send and read. It sends no mail.
 *
 *   java stubs/UploadServer.java PORT FOLDER
 *
 * and the app (or its tests) pointed at it with -Dtestis.server=http://localhost:PORT/testis/
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

public class UploadServer
{
    static final String[] FELDER = { "benu", "datum", "uhrz", "lat", "lon", "email1", "email2", "email3", "text", "datnam", "typ" };
    final HttpServer server;
    final File ordner;

    public UploadServer(int port, File ordner) throws IOException
    {
        this.ordner = ordner;
        ordner.mkdirs();
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/testis/TestisFotoTempServ", this::datei);
        server.createContext("/testis/testisSaveServ", this::datensatz);
        server.start();
    }

    public static void main(String[] args) throws IOException
    {
        UploadServer s = new UploadServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("UploadServer auf http://localhost:" + s.port() + "/testis/, Ordner " + s.ordner);
    }

    public int port()
    {
        return server.getAddress().getPort();
    }

    public void stop()
    {
        server.stop(0);
    }

    /** Der Rumpf ist die Datei, Byte für Byte; die erste Zeile der Antwort ist ihr neuer Name. */
    void datei(HttpExchange ex) throws IOException
    {
        File f = File.createTempFile("upload_", ".dat", ordner);
        Files.copy(ex.getRequestBody(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        antworte(ex, f.getName());
    }

    /** Formulardaten per POST (Rumpf) oder GET (Query), als datensatz_N.properties abgelegt. */
    void datensatz(HttpExchange ex) throws IOException
    {
        String form = "GET".equals(ex.getRequestMethod()) ? ex.getRequestURI().getRawQuery()
            : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII);
        Properties gelesen = new Properties();
        for (String paar : (form == null ? "" : form).split("&"))
        {
            int i = paar.indexOf('=');
            if (i > 0)
                gelesen.setProperty(URLDecoder.decode(paar.substring(0, i), StandardCharsets.UTF_8),
                                    URLDecoder.decode(paar.substring(i + 1), StandardCharsets.UTF_8));
        }
        Properties satz = new Properties();
        for (String name : FELDER)
            satz.setProperty(name, gelesen.getProperty(name, ""));
        File f = File.createTempFile("datensatz_", ".properties", ordner);
        try (OutputStream os = new FileOutputStream(f))
        {
            satz.store(os, null);
        }
        antworte(ex, "gespeichert: " + f.getName() + " zu " + satz.getProperty("datnam"));
    }

    static void antworte(HttpExchange ex, String zeile) throws IOException
    {
        byte[] b = (zeile + "\n").getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, b.length);
        try (OutputStream os = ex.getResponseBody())
        {
            os.write(b);
        }
    }
}
