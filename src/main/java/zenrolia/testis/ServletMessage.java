package zenrolia.testis;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Sends a Properties map as URL-encoded form data, either as a GET query or as a POST body, and
 * returns the response stream. The caller must close that stream.
 */
class  ServletMessage
{
    private URL servlet;          // the URL of the servlet we'll talk to
    /**
     * Any method value other than GET takes the POST branch.
     */
    public static int GET  = 0;  // use a get request (to get data from server)
    public static int POST = 1;  // use a post request (to send large data to server)

    public ServletMessage(URL servlet)
    {
        this.servlet = servlet;
    }

    public InputStream sendMessage(Properties args) throws IOException
    {
        return sendMessage(args, POST); // by default, use a post request
    }

    public InputStream sendMessage(Properties args, int method) throws IOException
    {
     InputStream result = null;

       if (method == GET)  // if this is a get request
       {
        // For GET, the encoded arguments are appended to the URL after "?".
        URL urlToInvoke = new URL(servlet.toExternalForm() + "?" + toEncodedString(args));
        result = urlToInvoke.openStream();
       }
       else
       {
        URLConnection connection = this.servlet.openConnection();
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded"); // Specify the content type.

        DataOutputStream dataOutputStream = new DataOutputStream(connection.getOutputStream()); // create an http post request

        // With null or empty args, an empty POST body is sent.
        if ((args != null) && (args.size() > 0)) // if there's data to transmit
        {
         dataOutputStream.writeBytes(toEncodedString(args)); // write it to the wire
         System.out.println("ServletMessage args: " + args);
        }

        dataOutputStream.flush(); // flush the output buffers (forces message transfer)

        dataOutputStream.close(); // close output stream when done

        // Reading the input stream completes the request and yields the servlet's reply.
        result = connection.getInputStream(); // read the response from the servlet
       }

     return result;
    }

    public String toEncodedString(Properties args)
    {
     StringBuffer buffer = new StringBuffer();

     if (args != null)
        {
          String delimiter = "";

            // The delimiter becomes "&" after the first pair, giving a=1&b=2. Pair order follows
            // the Properties enumeration, not insertion order.
            for (Enumeration e = args.propertyNames(); e.hasMoreElements(); delimiter = "&")
            {
             String name = (String)e.nextElement();

             // The one-argument URLEncoder.encode uses the platform default charset and turns
             // spaces into '+'.
             buffer.append(delimiter + URLEncoder.encode(name) + "=" +
             URLEncoder.encode(args.getProperty(name)));
            }
        }
     return buffer.toString();
    }

}
