/*
 * Lets the user take a photo or video once a GPS fix exists, and queues each capture for upload by
 * a background Senden thread. onCreate restores saved state, fills the input fields from default
 * SharedPreferences and registers for GPS updates, asking for permission first if needed.
 * onLocationChanged stores the position and enables the capture buttons. onClick saves the fields,
 * creates the target file and launches the camera app. onActivityResult shrinks photos, builds an
 * 11-field record and appends it to the shared queue puff, starting Senden if none is alive.
 * onDestroy stops location updates and interrupts Senden.
 */
package zenrolia.testis;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class MainActivity extends Activity implements LocationListener  , View.OnClickListener
{
    private TextView benu;
    private TextView pw;
    private TextView email1;
    private TextView email2;
    private TextView email3;
    private TextView latlon;
    TextView text;
    private TextView rueckm;
    private CheckBox rb1;
    private CheckBox rb2;
    private CheckBox rb3;
    private Button foto;
    private Button video;
    private Button quit;
    /**
     * Boxed Doubles, so null means no fix yet. They are written by onLocationChanged and read by
     * onActivityResult when building a record.
     */
    Double lat;
    Double lon;
    /**
     * Only one sender should run at a time; onActivityResult starts a new one only when this is
     * null or no longer alive.
     */
    Thread sendthread;
    AlertDialog alertDialog;
    AlertDialog.Builder builder;
    /**
     * Request code matched in onRequestPermissionsResult; the same value as take_foto causes no
     * clash because the two go to different callbacks.
     */
    public static final int My_Location_Perm = 1;
    private LocationManager locationManager;
    private String provider;

    static final int take_foto = 1;                          //activity requestcode
    /**
     * Upload queue shared by reference with Senden, synchronized because this thread adds to it
     * while Senden removes from it. Each entry is an 11-element list in fixed
     * order: lat, lon, benu, email1, email2, email3 (empty when unchecked), date, time, text, file
     * path, type. Senden reads these by index, so the order must not change.
     */
    List<ArrayList<String>> puff=Collections.synchronizedList(new ArrayList<ArrayList<String>>());
    /**
     * Replaced with a fresh list for every capture; reusing one list would change entries already
     * queued in puff.
     */
    ArrayList<String> vorpuffer=new ArrayList<String>();
    /**
     * File names are built from this counter. For example, the third capture is testis_3.jpg or
     * testis_3.mp4. It restarts at 0 when the app starts anew; onSaveInstanceState keeps it, with
     * the capture in progress and the last fix, when the system recreates the activity.
     */
    int fotonr=0;
    /**
     * Path of the capture in progress, set in onClick and read by onActivityResult when the camera
     * app returns.
     */
    String fotofilename="";
    /**
     * Either jpg or mp4; it becomes the last record field and is sent to the server as typ.
     */
    String vtyp="";

    //Verweis auf SavedPreferences
    SharedPreferences pref;
    /**
     * Used in onClick to store the input fields so onCreate can restore them on the next start.
     */
    SharedPreferences.Editor editor;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null)
        {
            fotonr=savedInstanceState.getInt("fotonr");
            fotofilename=savedInstanceState.getString("fotofilename");
            vtyp=savedInstanceState.getString("vtyp");
            lat=(Double)savedInstanceState.getSerializable("lat");
            lon=(Double)savedInstanceState.getSerializable("lon");
        }
        // Landscape is fixed, so rotating the device does not recreate the activity.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        setContentView(R.layout.activity_main);                                           // layout einblenden
        benu=findViewById(R.id.benu);
        pw=findViewById(R.id.pw);
        email1=findViewById(R.id.email1);
        email2=findViewById(R.id.email2);
        email3=findViewById(R.id.email3);
        latlon=findViewById(R.id.latlon);
        // Placeholder shown until the first fix replaces it in onLocationChanged.
        latlon.setText("00.00000000 | 0.00000000");
        text=findViewById(R.id.text);
        rueckm=findViewById(R.id.rueckm);
        foto= findViewById(R.id.foto);
        // Both capture buttons start disabled, because building a record calls lat.toString() and
        // lon.toString(); onLocationChanged enables them.
        foto.setEnabled(false);
        foto.setOnClickListener(this);
        video= findViewById(R.id.video);
        video.setEnabled(false);
        video.setOnClickListener(this);
        quit= findViewById(R.id.quit);
        quit.setEnabled(true);
        quit.setOnClickListener(this);
        // angezeigte Daten aus letzter session zurückholen
        pref= PreferenceManager.getDefaultSharedPreferences(this);
        editor= pref.edit();
        // Restores the values saved by the last photo or video click, with empty strings on the
        // first run.
        benu.setText(pref.getString("benu",""));
        pw.setText(pref.getString("pw", ""));
        email1.setText(pref.getString("email1", ""));
        email2.setText(pref.getString("email2", ""));
        email3.setText(pref.getString("email3", ""));

        rb1= findViewById(R.id.rb1);  // checkbox email gewählt
        rb1.setOnClickListener(this);
        // Only the first address is preselected; checkbox states are not saved, so each start
        // begins with just rb1 checked.
        rb1.setChecked(true);
        rb2= findViewById(R.id.rb2);  // checkbox email gewählt
        rb2.setOnClickListener(this);
        rb2.setChecked(false);
        rb3= findViewById(R.id.rb3);  // checkbox email gewählt
        rb3.setOnClickListener(this);
        rb3.setChecked(false);

        // GPS-Updates anfordern, vorher ggf. um die Berechtigung bitten
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        provider = locationManager.getBestProvider(criteria, false);
        // Updates arrive from GPS at most every 3000 ms with no minimum distance. If permission is
        // missing, the request below is answered in onRequestPermissionsResult, which registers
        // the same updates.
        if (ContextCompat.checkSelfPermission(this,android.Manifest.permission.ACCESS_FINE_LOCATION)== PackageManager.PERMISSION_GRANTED)
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 0.0f, this);
        else
        ActivityCompat.requestPermissions(this, new String[]{ android.Manifest.permission.ACCESS_FINE_LOCATION}, My_Location_Perm  );
    }  //oncreate --- end


    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
        case My_Location_Perm:
                // An empty grantResults (request cancelled) or a denial registers nothing, so the
                // capture buttons stay disabled.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                  locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 0.0f, this);
                }
        }
    }


    /**
     * Runs on every fix, roughly every 3 s. Besides the position, it refreshes the pending count,
     * which shows Senden draining the queue.
     */
    public void onLocationChanged(Location location)
    {
        // Foto/Video erst freigeben, wenn Lat/Lon bekannt sind
        foto.setEnabled(true);
        video.setEnabled(true);
        video.setOnClickListener(this);
        lat =  location.getLatitude();
        lon =  location.getLongitude();
        latlon.setText(lat.toString() + " | " + lon.toString());
        rueckm.setText("noch "+puff.size()+" zu senden");
    }

    public void onStatusChanged(String provider, int status, Bundle extras)
    {
    }

    public void onProviderEnabled(String provider)
    {
    }

    public void onProviderDisabled(String provider)
    {
    }


    @Override
    public void onClick(View v)
    {
       switch(v.getId())
       {
          case R.id.foto:
              // Commits synchronously before the camera opens, so the fields survive even if the
              // process ends while the camera app is in front.
              editor.putString("benu", benu.getText().toString());
              editor.putString("pw", pw.getText().toString());
              editor.putString("email1", email1.getText().toString());
              editor.putString("email2", email2.getText().toString());
              editor.putString("email3", email3.getText().toString());
              editor.commit();
              // The counter goes up even when no camera app resolves, so a number can be skipped.
              fotonr++;
              Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
              vtyp="jpg";
              // App-specific pictures folder; for example, the third capture becomes
              // .../testis_3.jpg there.
              fotofilename = getExternalFilesDir(Environment.DIRECTORY_PICTURES)+"/"+"testis_"+fotonr+".jpg";
              if (intent.resolveActivity(getPackageManager()) != null)
              {
                  File photoFile = new File(fotofilename);
                  try
                  {
                      // An empty file is created so that FileProvider has a file to map; a failure
                      // here is ignored, and the camera app writes to the URI anyway.
                      photoFile.createNewFile();
                  }
                  catch (IOException ex)
                  {
                  }
                  // The authority string must match the FileProvider declared for the app, or
                  // getUriForFile throws.
                  Uri photoURI = FileProvider.getUriForFile(this, "zenrolia.testis.fileprovider", photoFile);
                  intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                  // onActivityResult selects the photo branch by take_foto.
                  startActivityForResult(intent, take_foto);
              }
              break;

          case R.id.video:
              editor.putString("benu", benu.getText().toString());
              editor.putString("pw", pw.getText().toString());
              editor.putString("email1", email1.getText().toString());
              editor.putString("email2", email2.getText().toString());
              editor.putString("email3", email3.getText().toString());
              editor.commit();
              fotonr++;
              Intent intent1 = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
              vtyp="mp4";
              // Videos go into the same pictures folder, with the .mp4 ending.
              fotofilename=getExternalFilesDir(Environment.DIRECTORY_PICTURES)+"/"+"testis_"+fotonr+".mp4";
              if (intent1.resolveActivity(getPackageManager()) != null)
              {
                  File videofile = new File(fotofilename);
                  try
                  {
                      videofile.createNewFile();
                  }
                  catch (IOException ex) {  }
                  Uri videoURI = FileProvider.getUriForFile(this, "zenrolia.testis.fileprovider", videofile);
                  intent1.putExtra(MediaStore.EXTRA_OUTPUT, videoURI);
                  // Quality 0 selects low quality, and the size limit caps the recording at
                  // 1,000,000 bytes.
                  intent1.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);              // Low size and low quality
                  intent1.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 1000000L);          //  video size limit in bytes
                  // Request code 2 selects the video branch in onActivityResult.
                  startActivityForResult(intent1, 2);
              }
             break;

              case R.id.quit:
               // Queued entries live only in this activity's memory, and onDestroy interrupts
               // Senden, so quitting with a non-empty queue drops them; that is why confirmation
               // is asked.
               if(puff.size()>0)
               {
                 AlertDialog.Builder B = new AlertDialog.Builder(this);
                 B.setMessage(puff.size()+" Bilder zu verschicken"+", wirklich beenden ?")
                  .setCancelable(false)
                  .setPositiveButton("Ja", new DialogInterface.OnClickListener()
                   {
                    public void onClick(DialogInterface dialog, int id)
                    {
                    finish();      // application END here
                    }
                  })
                  .setNegativeButton("Nein", new DialogInterface.OnClickListener()
                  {
                    public void onClick(DialogInterface dialog, int id)
                    {
                      dialog.cancel();   // einfach weitermachen und dieses dialog schließen
                     }
                   });
                 AlertDialog alert = B.create();
                 alert.show();
               }
               else
               {
               finish();
               }
           break;
        }// end switch
    }  // end onclick

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // lat and lon go in as Serializable so that null, meaning no fix yet, survives recreation.
        outState.putInt("fotonr", fotonr);
        outState.putString("fotofilename", fotofilename);
        outState.putString("vtyp", vtyp);
        outState.putSerializable("lat", lat);
        outState.putSerializable("lon", lon);
    }

    // Callback after finish camera
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A cancelled capture leaves no record, though the empty file created in onClick stays on
        // disk.
        if (requestCode == take_foto && resultCode == Activity.RESULT_OK)
        {
           // Photo: Resize und Speichere file
            // Decoded at a reduction that still leaves the longer side at least 960 px, so the
            // full-size image is never held in memory.
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // The first decode reads only the dimensions. Integer division then gives the sample
            // size: for 4000x3000 it is 4000/960 = 4, and the image decodes at about 1000x750.
            // Below 960 px the result is 0, which BitmapFactory treats as 1.
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(fotofilename, opt);
            opt.inSampleSize = Math.max(opt.outWidth, opt.outHeight) / 960;
            opt.inJustDecodeBounds = false;
            Bitmap origImage = BitmapFactory.decodeFile(fotofilename, opt);
            Bitmap resizedImage=null;
            int iwidth  = origImage.getWidth();
            int iheight = origImage.getHeight();
            int iwidth1=960;
            int iheight1=960;
            // The longer side is scaled to exactly 960 and the shorter side kept in proportion.
            // For example, 1000x750 gives 750*960/1000 = 720, so 960x720. Portrait and square
            // images take the else branch: 750x1000 becomes 720x960. Images smaller than 960 are
            // enlarged.
            if ((iwidth > iheight))
            {
                iheight1=(iheight*iwidth1)/iwidth;

            }
            else
            {
                iwidth1=(iwidth*iheight1)/iheight;
            }
            resizedImage = Bitmap.createScaledBitmap(origImage, iwidth1, iheight1, false);
            File photoFile =new File(fotofilename);
            // verkleinertes Bild als JPEG in die Datei zurückschreiben
            try
            {
                // Overwrites the camera's file at the same path, so Senden later uploads the
                // scaled JPEG, written at quality 100.
                OutputStream fOutputStream = new BufferedOutputStream(new FileOutputStream(photoFile));
                resizedImage.compress(Bitmap.CompressFormat.JPEG, 100, fOutputStream);
                fOutputStream.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            Calendar c = Calendar.getInstance();
            // The pattern always yields 19 characters. substring(0, 10) is the dd.MM.yyyy date,
            // and substring(11, 19) is HH:mm:ss, skipping the space at index 10.
            SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
            String wannuhr = df.format(c.getTime());
            vorpuffer = new ArrayList<String>();
            vorpuffer.add(lat.toString());
            vorpuffer.add(lon.toString());
            vorpuffer.add(benu.getText().toString());
            // An unchecked address still takes its slot as an empty string, so the fields after it
            // keep their indices for Senden.
            if (rb1.isChecked())
            {
                vorpuffer.add(email1.getText().toString());
            }
            else
            {
                vorpuffer.add("");
            }
            if (rb2.isChecked())
            {
                vorpuffer.add(email2.getText().toString());
            }
            else
            {
                vorpuffer.add("");
            }
            if (rb3.isChecked())
            {
                vorpuffer.add(email3.getText().toString());
            }
            else
            {
                vorpuffer.add("");
            }
            vorpuffer.add(wannuhr.substring(0, 10));
            vorpuffer.add(wannuhr.substring(11, 19));
            vorpuffer.add(text.getText().toString());
            vorpuffer.add(fotofilename);
            vorpuffer.add(vtyp);
            // Appended at the end, while Senden always works on index 0, so entries go out in
            // capture order.
            puff.add(vorpuffer);
            rueckm.setText("noch "+puff.size()+" zu senden");
            // ein Sende-Thread arbeitet die ganze Warteschlange ab
            if (sendthread == null || !sendthread.isAlive())
            {
                sendthread = new Senden(puff);
                sendthread.start();
            }
        }
        else if ((requestCode == 2) && (resultCode == Activity.RESULT_OK))
        {
            // The video record is built the same way as the photo record, but the file is not
            // processed and goes out as recorded.
            Calendar c = Calendar.getInstance();
            SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
            String wannuhr = df.format(c.getTime());
            vorpuffer = new ArrayList<String>();
            vorpuffer.add(lat.toString());
            vorpuffer.add(lon.toString());
            vorpuffer.add(benu.getText().toString());
            if (rb1.isChecked())
            {
                vorpuffer.add(email1.getText().toString());
            }
            else
            {
                vorpuffer.add("");
            }
            if (rb2.isChecked())
            {
                vorpuffer.add(email2.getText().toString());
            }
            else
            {
                vorpuffer.add("");
            }
            if (rb3.isChecked())
            {
                vorpuffer.add(email3.getText().toString());
            }
            else
            {
                vorpuffer.add("");
            }
            vorpuffer.add(wannuhr.substring(0, 10));
            vorpuffer.add(wannuhr.substring(11, 19));
            vorpuffer.add(text.getText().toString());
            vorpuffer.add(fotofilename);
            vorpuffer.add(vtyp);
            puff.add(vorpuffer);
            // Same pending count that onLocationChanged keeps refreshing.
            rueckm.setText("noch "+puff.size()+" zu senden");
            if (sendthread == null || !sendthread.isAlive())
            {
                sendthread = new Senden(puff);
                sendthread.start();
            }
        }
    }
 // Callback end





    //Shut down java-Threads and other Processes End
    public void onDestroy()
    {
        super.onDestroy();
        try
        {
        // removeUpdates comes first, so it still runs when sendthread is null because nothing was
        // captured; the catch absorbs the exception that interrupt() then throws.
        locationManager.removeUpdates(this);   //stop locations.
        sendthread.interrupt();
        } catch(Exception e){}

    }


}  //Activity
