package zenrolia.testis;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Worker that takes the entry at the front of the shared queue, uploads its file and then its
 * record, and removes it. It runs until interrupted.
 */
class Senden extends Thread
 {
     public String vfotonr;
     String vlat="";
     String vlon="";
     String vbenu="";
     String vemail1="";
     String vemail2="";
     String vemail3="";
     String vdatum="";
     String vuhrz="";
     String vtext="";
     String vfotofile="";
     String vtyp="";
     List<ArrayList<String>> puffer;

     public Senden(List<ArrayList<String>> p)
     {
         puffer=p;
     }

     public void run()
     {
         // An entry is removed once dateiinsarchiv reports it sent. After a failed upload it stays
         // at the front and is tried again after the pause.
         while (!isInterrupted())
         {
             try
             {
                 if (puffer.size() > 0)
                 {
                     // These indices follow the record layout built in
                     // MainActivity.onActivityResult.
                     vlat=puffer.get(0).get(0).toString();
                     vlon=puffer.get(0).get(1).toString();
                     vbenu=puffer.get(0).get(2).toString();
                     vemail1=puffer.get(0).get(3).toString();
                     vemail2=puffer.get(0).get(4).toString();
                     vemail3=puffer.get(0).get(5).toString();
                     vdatum=puffer.get(0).get(6).toString();
                     vuhrz=puffer.get(0).get(7).toString();
                     vtext=puffer.get(0).get(8).toString();
                     vfotofile=puffer.get(0).get(9).toString();
                     vtyp=puffer.get(0).get(10).toString();
                     if (dateiinsarchiv(vfotofile))
                         puffer.remove(0);
                     // Pauses one second after each try before the next.
                     sleep(1000);
                 }
             }
             catch(InterruptedException ex)
             {
                 return;    // von onDestroy beendet
             }
             catch(Exception ex)
             {
             }
         }  // while
     }

     /**
      * Two requests per entry. First the raw file bytes go to TestisFotoTempServ, and the first
      * line of its reply is the stored name. Then the record goes to testisSaveServ with that name
      * as datnam. Returns false when the file can't be read or a request fails.
      */
     boolean dateiinsarchiv(String fotofile)     // for TestisFotoTempServ
     {
         try
             {
                 String datnam="";
                 // Without a file, datnam is sent as an empty string.
                 if (fotofile!=null && fotofile.length()>0)
                 {
                     FileInputStream fileInputStream = new FileInputStream(fotofile);
                     URL url = new URL(System.getProperty("testis.server", "https://www.upload-host.example/testis/")+"TestisFotoTempServ");
                     URLConnection connection = url.openConnection();
                     connection.setDoInput(true);
                     connection.setDoOutput(true);
                     connection.setUseCaches(false);
                     connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                     // The body is the file's raw bytes, copied in 1024-byte chunks, even though
                     // the header says form-encoded.
                     DataOutputStream os = new DataOutputStream(connection.getOutputStream());  // Let's send the file.
                     int bufferSize = 1024;
                     byte[] buffer = new byte[bufferSize];
                     int length = -1;
                     while ((length = fileInputStream.read(buffer)) != -1)
                     {
                         os.write(buffer, 0, length);
                     }
                     fileInputStream.close();
                     os.flush();
                     os.close();
                     // Response from servlet: the name under which it stored the file
                     BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                     datnam = reader.readLine();
                     reader.close();
                 }
                 // mit datensatz abspeichern
                 Properties myargs = new Properties();
                 myargs.put("benu", vbenu);
                 myargs.put("datum", vdatum);
                 myargs.put("uhrz", vuhrz);
                 myargs.put("lat", vlat);
                 myargs.put("lon", vlon);
                 myargs.put("email1", vemail1);
                 myargs.put("email2", vemail2);
                 myargs.put("email3", vemail3);
                 myargs.put("text", vtext);
                 // This field links the saved record to the file stored by the first request.
                 myargs.put("datnam", datnam);
                 myargs.put("typ", vtyp);
                 // Send the message to the servlet and read the result
                 URL servlet = new URL(System.getProperty("testis.server", "https://www.upload-host.example/testis/")+"testisSaveServ");
                 ServletMessage sm = new ServletMessage(servlet);                 // Send the message to the servlet and get the response.
                 BufferedReader infromservlet = new BufferedReader(new InputStreamReader(sm.sendMessage(myargs), "UTF-8"));                // Read from the servlet
                 String result = infromservlet.readLine();
                 System.out.println(result);
                 infromservlet.close();
                 return true;
             }
             catch (Exception exception) {
                 exception.printStackTrace();
                 return false;
             }
     }
 }
