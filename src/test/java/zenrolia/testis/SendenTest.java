/*
 * Runs Senden and ServletMessage without Android against UploadServer on a free port in a
 * temporary folder. Senden takes a shared list of entries, each an ArrayList of eleven strings,
 * uploads the file named in the entry with its record, and removes the entry once it is sent.
 * datensaetze polls until the list is empty and then reads back the stored datensatz_ files. The
 * server URL is set through testis.server before each test and cleared after it, and a started
 * Senden is interrupted so that it does not outlive its test.
 */
package zenrolia.testis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.UploadServer;

/** Senden und ServletMessage gegen den Ersatz der Servlets aus stubs/. */
public class SendenTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    File ablage;
    UploadServer server;
    Senden senden;

    @Before
    public void starteServer() throws Exception
    {
        ablage = tmp.newFolder();
        server = new UploadServer(0, ablage);
        System.setProperty("testis.server", "http://localhost:" + server.port() + "/testis/");
    }

    @After
    public void stoppe()
    {
        if (senden != null)
            senden.interrupt();
        server.stop();
        System.clearProperty("testis.server");
    }

    /** Wartet, bis die Warteschlange leer ist, und gibt die abgelegten Datensätze zurück. */
    static List<Properties> datensaetze(List<?> puffer, File ablage) throws Exception
    {
        // Polls up to 100 times at 100 ms, about 10 seconds in all, and the assert below fails if
        // entries are left.
        for (int i = 0; i < 100 && !puffer.isEmpty(); i++)
            Thread.sleep(100);
        assertTrue("Warteschlange nicht abgearbeitet", puffer.isEmpty());
        List<Properties> saetze = new ArrayList<>();
        // Only records are read; uploaded files are stored as upload_*.dat and skipped here.
        for (File f : ablage.listFiles())
            if (f.getName().startsWith("datensatz_"))
                try (FileInputStream in = new FileInputStream(f))
                {
                    Properties p = new Properties();
                    p.load(in);
                    saetze.add(p);
                }
        return saetze;
    }

    ArrayList<String> eintrag(String datei)
    {
        // Entry order is lat, lon, benu, email1 to email3, datum, uhrz, text, file path and typ,
        // as sendetDateiUndDatensatz maps them back; an empty email2 arrives empty.
        return new ArrayList<>(Arrays.asList("48.1", "11.5", "anna", "a@x.de", "", "c@x.de",
            "17.12.2026", "12:34:56", "am Hang", datei, "jpg"));
    }

    @Test
    public void sendetDateiUndDatensatz() throws Exception
    {
        File bild = tmp.newFile("testis_1.jpg");
        byte[] inhalt = new byte[5000];
        for (int i = 0; i < inhalt.length; i++)
            inhalt[i] = (byte) (i * 7);
        Files.write(bild.toPath(), inhalt);
        // The list is synchronized because the test thread and Senden both use it.
        List<ArrayList<String>> puffer = Collections.synchronizedList(new ArrayList<ArrayList<String>>());
        senden = new Senden(puffer);
        senden.start();
        Thread.sleep(500);   // wie in der App: der Eintrag kommt, während Senden schon wartet
        puffer.add(eintrag(bild.getPath()));

        List<Properties> saetze = datensaetze(puffer, ablage);
        assertEquals(1, saetze.size());
        Properties p = saetze.get(0);
        assertEquals("anna|17.12.2026|12:34:56|48.1|11.5|a@x.de||c@x.de|am Hang|jpg",
            String.join("|", p.getProperty("benu"), p.getProperty("datum"), p.getProperty("uhrz"), p.getProperty("lat"),
                p.getProperty("lon"), p.getProperty("email1"), p.getProperty("email2"), p.getProperty("email3"),
                p.getProperty("text"), p.getProperty("typ")));
        assertArrayEquals(inhalt, Files.readAllBytes(new File(ablage, p.getProperty("datnam")).toPath()));
    }

    @Test
    public void ohneServerBleibenDieEintraegeBisErAntwortet() throws Exception
    {
        File bild = tmp.newFile("testis_2.jpg");
        Files.write(bild.toPath(), new byte[]{ 1, 2, 3 });
        int tot;
        // A port that is opened and closed again has no listener, so every connection to it fails.
        try (ServerSocket s = new ServerSocket(0))
        {
            tot = s.getLocalPort();
        }
        System.setProperty("testis.server", "http://localhost:" + tot + "/testis/");
        List<ArrayList<String>> puffer = Collections.synchronizedList(new ArrayList<ArrayList<String>>());
        puffer.add(eintrag(""));   // ein Eintrag ohne Datei
        puffer.add(eintrag(bild.getPath()));
        senden = new Senden(puffer);
        senden.start();
        // After 1.5 seconds of failures, both entries are still queued and nothing is stored.
        Thread.sleep(1500);
        assertEquals(2, puffer.size());
        assertEquals(0, ablage.listFiles().length);

        // Senden reaches the live server once the property changes, so it reads the URL again on
        // later attempts.
        System.setProperty("testis.server", "http://localhost:" + server.port() + "/testis/");
        List<Properties> saetze = datensaetze(puffer, ablage);
        assertEquals(2, saetze.size());
        // Sorting by datnam puts the entry without a file, whose name is empty, first.
        saetze.sort(Comparator.comparing(p -> p.getProperty("datnam")));
        assertEquals("", saetze.get(0).getProperty("datnam"));
        assertArrayEquals(new byte[]{ 1, 2, 3 }, Files.readAllBytes(new File(ablage, saetze.get(1).getProperty("datnam")).toPath()));
        // Three files mean two records and one upload, so the entry without a file uploads
        // nothing.
        assertEquals(3, ablage.listFiles().length);
    }

    @Test
    public void servletMessagePerGetUndPost() throws Exception
    {
        ServletMessage sm = new ServletMessage(new URL("http://localhost:" + server.port() + "/testis/testisSaveServ"));
        Properties args = new Properties();
        // Space, &, = and + must be URL-encoded to survive; an unencoded + would decode to a
        // space.
        args.put("text", "a b&c=d");
        args.put("benu", "x+y");
        for (int methode : new int[]{ ServletMessage.GET, ServletMessage.POST })
        {
            BufferedReader antwort = new BufferedReader(new InputStreamReader(sm.sendMessage(args, methode), "UTF-8"));
            // The server's first response line names the record it wrote.
            assertTrue(antwort.readLine().startsWith("gespeichert: datensatz_"));
            antwort.close();
        }
        // An empty list lets datensaetze read the records at once without waiting.
        List<Properties> saetze = datensaetze(new ArrayList<>(), ablage);
        assertEquals(2, saetze.size());
        for (Properties p : saetze)
        {
            assertEquals("a b&c=d", p.getProperty("text"));
            assertEquals("x+y", p.getProperty("benu"));
        }
    }
}
