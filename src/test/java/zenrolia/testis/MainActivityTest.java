/*
 * Starts MainActivity with or without fine location permission and checks what opening, the answer
 * to the permission request, a GPS fix, quitting and destruction do to the form, the buttons, the
 * GPS listeners and the sender thread. gpsListener counts the listeners registered for the GPS
 * provider on the shadow of lm, so 0 means none was added or any was removed. gpsFix is static
 * because FotoVideoTest also uses it to enable the capture buttons.
 */
package zenrolia.testis;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Der Bildschirm, wie das Manifest ihn startet: Formular, GPS, Beenden. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);

    /**
     * The permission is granted before setup because the activity checks it during start.
     */
    ActivityController<MainActivity> starte(boolean erlaubt)
    {
        if (erlaubt)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    String text(MainActivity a, int id)
    {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    int gpsListener()
    {
        return shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size();
    }

    /** Ein GPS-Fix bei 48.1, 11.5, wie der LocationManager ihn meldet. */
    static void gpsFix(MainActivity a)
    {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(48.1);
        l.setLongitude(11.5);
        // Simulating the location reaches the listeners the activity registered; idling the main
        // looper then applies its UI updates.
        shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void oeffnenHoltFormularUndFragtNachGps()
    {
        // commit writes synchronously, so the values exist before onCreate reads them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putString("benu", "anna").putString("pw", "geheim").putString("email1", "a@x.de")
            .putString("email2", "b@x.de").putString("email3", "c@x.de").commit();
        MainActivity a = starte(false).get();
        assertEquals("anna", text(a, R.id.benu));
        assertEquals("geheim", text(a, R.id.pw));
        assertEquals("a@x.de", text(a, R.id.email1));
        assertEquals("b@x.de", text(a, R.id.email2));
        assertEquals("c@x.de", text(a, R.id.email3));
        // By default only rb1 is checked.
        assertTrue(((CheckBox) a.findViewById(R.id.rb1)).isChecked());
        assertFalse(((CheckBox) a.findViewById(R.id.rb2)).isChecked());
        assertFalse(((CheckBox) a.findViewById(R.id.rb3)).isChecked());
        // The label shows this text until a fix arrives.
        assertEquals("00.00000000 | 0.00000000", text(a, R.id.latlon));
        assertFalse(a.findViewById(R.id.foto).isEnabled());
        assertFalse(a.findViewById(R.id.video).isEnabled());
        // The request uses code 1, which antwortAufDieErlaubnis passes back.
        assertEquals(1, shadowOf(a).getLastRequestedPermission().requestCode);
        assertEquals(ACCESS_FINE_LOCATION, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        // Without permission, no GPS listener is registered.
        assertEquals(0, gpsListener());
    }

    @Test
    public void mitErlaubnisGpsSofort()
    {
        starte(true);
        assertEquals(1, gpsListener());
    }

    @Test
    public void antwortAufDieErlaubnis()
    {
        MainActivity a = starte(false).get();
        // On a denial, no listener is added and the buttons stay disabled.
        a.onRequestPermissionsResult(1, new String[]{ ACCESS_FINE_LOCATION }, new int[]{ PackageManager.PERMISSION_DENIED });
        assertEquals(0, gpsListener());
        assertFalse(a.findViewById(R.id.foto).isEnabled());

        // The shadow grant comes first, so the permission state agrees with the GRANTED answer
        // when the activity registers its listener.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        a.onRequestPermissionsResult(1, new String[]{ ACCESS_FINE_LOCATION }, new int[]{ PackageManager.PERMISSION_GRANTED });
        assertEquals(1, gpsListener());
    }

    @Test
    public void gpsFixGibtFotoUndVideoFrei()
    {
        MainActivity a = starte(true).get();
        gpsFix(a);
        assertTrue(a.findViewById(R.id.foto).isEnabled());
        assertTrue(a.findViewById(R.id.video).isEnabled());
        // After a fix, the coordinates are shown unpadded, unlike the zero text before it.
        assertEquals("48.1 | 11.5", text(a, R.id.latlon));
        assertEquals("noch 0 zu senden", text(a, R.id.rueckm));
    }

    @Test
    public void beendenOhneWarteschlange()
    {
        MainActivity a = starte(true).get();
        a.findViewById(R.id.quit).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void beendenFragtBeiWartendenBildern()
    {
        MainActivity a = starte(true).get();
        // Two entries in the queue make the quit button ask first, with the count in the message.
        a.puff.add(new ArrayList<String>());
        a.puff.add(new ArrayList<String>());
        a.findViewById(R.id.quit).performClick();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("2 Bilder zu verschicken, wirklich beenden ?", shadowOf(d).getMessage().toString());
        // The negative button only closes the dialog, while the positive one below finishes the
        // activity.
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(d.isShowing());
        assertFalse(a.isFinishing());

        a.findViewById(R.id.quit).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void schliessenNimmtGpsZurueckUndBeendetDenSender() throws Exception
    {
        ActivityController<MainActivity> c = starte(true);
        MainActivity a = c.get();
        // A sender on the activity's own queue replaces whatever thread the activity holds, so
        // destroy has to end it.
        a.sendthread = new Senden(a.puff);
        a.sendthread.start();
        Thread.sleep(200);   // Senden wartet auf der leeren Warteschlange
        // Destruction must remove the GPS listener and end the sender within the 5 seconds given
        // to join.
        c.destroy();
        assertEquals(0, gpsListener());
        a.sendthread.join(5000);
        assertFalse(a.sendthread.isAlive());
    }
}
