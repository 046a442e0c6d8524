/*
 * Drives MainActivity under Robolectric from a click on the photo or video button, through a
 * camera result that the test plays itself, to the record that UploadServer stores in a temporary
 * folder. Before each test, starte starts a fresh server on a free port and points the app at it
 * through the testis.server property. It then grants fine location, fills the form and delivers a
 * GPS fix so that both capture buttons are usable. Each test registers a camera app with
 * kameraApp, clicks and checks the started intent with klicke, writes what the camera would write,
 * and returns a result code with ergebnis. pruefeGesendet waits until the queue a.puff is empty
 * and compares the single stored record and file with what was sent.
 */
package zenrolia.testis;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import stubs.UploadServer;

/** Foto und Video vom Klick bis zum Datensatz auf dem Ersatz der Servlets; die Kamera-App spielt der Test. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FotoVideoTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Folder where UploadServer writes uploaded files and datensatz_ records; pruefeGesendet reads
     * them back from here.
     */
    File ablage;
    UploadServer server;
    ActivityController<MainActivity> controller;
    MainActivity a;

    @Before
    public void starte() throws Exception
    {
        // FileProvider merkt sich seine Wurzeln statisch; Robolectric gibt jedem Test einen neuen Ordner
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field, so it is opened by reflection and read with a null
        // receiver.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        ablage = tmp.newFolder();
        // Port 0 lets the system choose a free port, which server.port() reports for the URL
        // below.
        server = new UploadServer(0, ablage);
        // The base ends in /testis/ so that the server's two contexts, TestisFotoTempServ and
        // testisSaveServ, lie below it.
        System.setProperty("testis.server", "http://localhost:" + server.port() + "/testis/");
        // The grant must come before setup, because the activity checks the permission while it
        // starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        a = controller.get();
        // The fix enables the photo and video buttons and supplies the 48.1 and 11.5 that
        // pruefeGesendet expects as lat and lon.
        MainActivityTest.gpsFix(a);
        setze(R.id.benu, "anna");
        setze(R.id.pw, "geheim");
        // All three addresses are filled, yet pruefeGesendet expects only email1 in the record,
        // with rb1 left as the only box checked by default.
        setze(R.id.email1, "a@x.de");
        setze(R.id.email2, "b@x.de");
        setze(R.id.email3, "c@x.de");
        setze(R.id.text, "am Hang");
    }

    @After
    public void stoppe()
    {
        // The activity is destroyed before the server stops, so its sender thread ends while the
        // server is still reachable.
        controller.destroy();
        server.stop();
        // Clearing the property keeps later tests in the same JVM from reaching a stopped port.
        System.clearProperty("testis.server");
    }

    void setze(int id, String s)
    {
        ((TextView) a.findViewById(id)).setText(s);
    }

    /**
     * Registers a resolvable activity for the action; without it the app starts no camera, as the
     * end of the first test shows.
     */
    void kameraApp(String action)
    {
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = "kamera";
        ri.activityInfo.name = "Kamera";
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(action), ri);
    }

    File datei(String name)
    {
        // This is the app's external Pictures folder, which the FileProvider root bilder maps to
        // in klicke.
        return new File(a.getExternalFilesDir(Environment.DIRECTORY_PICTURES), name);
    }

    /** Klickt, prüft den Start der Kamera und gibt ihr Intent zurück. */
    Intent klicke(int knopf, String action, int requestCode, String name)
    {
        a.findViewById(knopf).performClick();
        // Consumes the recorded start, so a second click yields the next intent; the request code
        // is 1 for photos and 2 for videos.
        IntentForResult gestartet = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(action, gestartet.intent.getAction());
        assertEquals(requestCode, gestartet.requestCode);
        Uri uri = gestartet.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content://zenrolia.testis.fileprovider/bilder/" + name, uri.toString());
        // The output file already exists when the camera is started, so the app creates it on the
        // click.
        assertTrue(datei(name).exists());
        return gestartet.intent;
    }

    void schreibeJpeg(File f, int breite, int hoehe) throws Exception
    {
        try (FileOutputStream os = new FileOutputStream(f))
        {
            // A blank bitmap of the given size compressed at quality 90 plays the camera writing
            // into EXTRA_OUTPUT.
            Bitmap.createBitmap(breite, hoehe, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
    }

    String groesse(File f)
    {
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Only the header is decoded, which fills outWidth and outHeight without loading pixels; a
        // 960 by 720 file yields "960x720".
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getPath(), o);
        return o.outWidth + "x" + o.outHeight;
    }

    String rueckm()
    {
        return ((TextView) a.findViewById(R.id.rueckm)).getText().toString();
    }

    void ergebnis(Intent kamera, int resultCode)
    {
        shadowOf(a).receiveResult(kamera, resultCode, new Intent());
        // Idling runs work posted to the main looper, so queueing and the rueckm update are done
        // before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Der eine Datensatz auf dem Ersatz, mit der zugehörigen Datei gleich der gesendeten. */
    void pruefeGesendet(File gesendet, String typ) throws Exception
    {
        // Blocks for up to about 10 seconds until the sender has emptied a.puff.
        List<Properties> saetze = SendenTest.datensaetze(a.puff, ablage);
        assertEquals(1, saetze.size());
        Properties p = saetze.get(0);
        assertEquals("anna|48.1|11.5|a@x.de|||am Hang|" + typ,
            String.join("|", p.getProperty("benu"), p.getProperty("lat"), p.getProperty("lon"), p.getProperty("email1"),
                p.getProperty("email2"), p.getProperty("email3"), p.getProperty("text"), p.getProperty("typ")));
        // Date and time come from the clock when the photo is taken, so only their format is
        // checked.
        assertTrue(p.getProperty("datum").matches("\\d\\d\\.\\d\\d\\.\\d{4}"));
        assertTrue(p.getProperty("uhrz").matches("\\d\\d:\\d\\d:\\d\\d"));
        // datnam is the name the server gave the upload; its bytes must equal the local file after
        // any shrinking.
        assertArrayEquals(Files.readAllBytes(gesendet.toPath()), Files.readAllBytes(new File(ablage, p.getProperty("datnam")).toPath()));
    }

    @Test
    public void fotoKnopfSpeichertFormularUndStartetKamera()
    {
        kameraApp(MediaStore.ACTION_IMAGE_CAPTURE);
        // The first click stores the form in the default SharedPreferences, and the second click
        // shows the file counter moving from 1 to 2.
        klicke(R.id.foto, MediaStore.ACTION_IMAGE_CAPTURE, 1, "testis_1.jpg");
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(a);
        assertEquals("anna|geheim|a@x.de|b@x.de|c@x.de", String.join("|", pref.getString("benu", null),
            pref.getString("pw", null), pref.getString("email1", null), pref.getString("email2", null), pref.getString("email3", null)));
        klicke(R.id.foto, MediaStore.ACTION_IMAGE_CAPTURE, 1, "testis_2.jpg");

        // With no handler left for the action, the click must start nothing.
        shadowOf(a.getPackageManager()).removeResolveInfosForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), "kamera");
        a.findViewById(R.id.foto).performClick();
        assertNull(shadowOf(a).getNextStartedActivityForResult());
    }

    @Test
    public void fotoWirdVerkleinertEingereihtUndGesendet() throws Exception
    {
        kameraApp(MediaStore.ACTION_IMAGE_CAPTURE);
        Intent kamera = klicke(R.id.foto, MediaStore.ACTION_IMAGE_CAPTURE, 1, "testis_1.jpg");
        schreibeJpeg(datei("testis_1.jpg"), 4000, 3000);
        ergebnis(kamera, Activity.RESULT_OK);
        // The longer side is scaled to 960 with the ratio kept: 4000x3000 times 0.24 gives
        // 960x720, and the portrait 3000x4000 below gives 720x960.
        assertEquals("960x720", groesse(datei("testis_1.jpg")));
        // The label counts entries queued at the moment of the result, before the sender drains
        // them.
        assertEquals("noch 1 zu senden", rueckm());
        pruefeGesendet(datei("testis_1.jpg"), "jpg");

        kamera = klicke(R.id.foto, MediaStore.ACTION_IMAGE_CAPTURE, 1, "testis_2.jpg");
        schreibeJpeg(datei("testis_2.jpg"), 3000, 4000);
        ergebnis(kamera, Activity.RESULT_OK);
        assertEquals("720x960", groesse(datei("testis_2.jpg")));
    }

    @Test
    public void abgebrochenesFotoReihtNichtsEin()
    {
        kameraApp(MediaStore.ACTION_IMAGE_CAPTURE);
        // Cancelling leaves the queue and the label at 0, even though testis_1.jpg was created on
        // the click.
        ergebnis(klicke(R.id.foto, MediaStore.ACTION_IMAGE_CAPTURE, 1, "testis_1.jpg"), Activity.RESULT_CANCELED);
        assertEquals(0, a.puff.size());
        assertEquals("noch 0 zu senden", rueckm());
    }

    @Test
    public void videoWirdUnveraendertGesendet() throws Exception
    {
        kameraApp(MediaStore.ACTION_VIDEO_CAPTURE);
        Intent kamera = klicke(R.id.video, MediaStore.ACTION_VIDEO_CAPTURE, 2, "testis_1.mp4");
        // The video intent asks for quality 0 and a limit of 1000000 bytes.
        assertEquals(0, kamera.getIntExtra(MediaStore.EXTRA_VIDEO_QUALITY, -1));
        assertEquals(1000000L, kamera.getLongExtra(MediaStore.EXTRA_SIZE_LIMIT, -1));
        // Videos are neither decoded nor resized, so arbitrary bytes must arrive unchanged.
        byte[] film = "kein echtes mp4, nur Bytes".getBytes("UTF-8");
        Files.write(datei("testis_1.mp4").toPath(), film);
        ergebnis(kamera, Activity.RESULT_OK);
        assertEquals("noch 1 zu senden", rueckm());
        assertArrayEquals(film, Files.readAllBytes(datei("testis_1.mp4").toPath()));
        pruefeGesendet(datei("testis_1.mp4"), "mp4");
    }

    @Test
    public void nachNeuerstellungWirdDasFotoEingereihtUndDerAlteSenderEndet() throws Exception
    {
        kameraApp(MediaStore.ACTION_VIDEO_CAPTURE);
        kameraApp(MediaStore.ACTION_IMAGE_CAPTURE);
        // The video upload starts the sender thread; datensaetze waits for it to finish, so the
        // thread kept below is idle on an empty queue.
        ergebnis(klicke(R.id.video, MediaStore.ACTION_VIDEO_CAPTURE, 2, "testis_1.mp4"), Activity.RESULT_OK);
        SendenTest.datensaetze(a.puff, ablage);
        Thread alt = a.sendthread;
        // The name testis_2 shows that photos and videos share one counter.
        Intent kamera = klicke(R.id.foto, MediaStore.ACTION_IMAGE_CAPTURE, 1, "testis_2.jpg");
        schreibeJpeg(datei("testis_2.jpg"), 4000, 3000);
        controller.recreate();   // etwa unter Speichernot, während die Kamera-App vorne ist
        a = controller.get();
        // The old sender must end within 5 seconds once its activity is destroyed.
        alt.join(5000);
        assertFalse(alt.isAlive());
        // Removing the first upload's files lets pruefeGesendet find exactly one record.
        for (File f : ablage.listFiles())
            f.delete();
        // The result reaches the recreated instance, which must still queue testis_2 and send it.
        ergebnis(kamera, Activity.RESULT_OK);
        assertEquals("noch 1 zu senden", rueckm());
        pruefeGesendet(datei("testis_2.jpg"), "jpg");
        // The new instance gets its own fix before clicking, and the name testis_3 shows that the
        // counter survived recreation.
        MainActivityTest.gpsFix(a);
        klicke(R.id.foto, MediaStore.ACTION_IMAGE_CAPTURE, 1, "testis_3.jpg");
    }
}
