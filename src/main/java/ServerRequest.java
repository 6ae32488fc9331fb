/*
 * Background thread that POSTs one text request to a fixed HTTP endpoint and hands the reply to
 * GameCanvas.instance.setStatus. Spaces become underscores before sending and turn back into
 * spaces in the reply. The body is the writeUTF encoding of the request. Any exception, or a
 * status other than 200, gives the reply "error". Afterwards music resumes and a redraw is
 * flagged, unless redrawNeeded was already set.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class ServerRequest extends Thread
{

    public ServerRequest(String s)
    {
        request = s.replace(' ', '_');
        // The header value is the character count of the original string.
        contentLength = Integer.toString(s.length());
    }

    // writeUTF prefixes the data with a two-byte length, which is stripped here
    private static byte[] encodeUtf(String s)
    {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dataStream = new DataOutputStream(byteStream);
        try
        {
            dataStream.writeUTF(s);
            dataStream.flush();
            byteStream.flush();
        }
        catch(IOException e) { }
        // For example, "ab" encodes to 4 bytes; after the first two are stripped, the body is 2
        // bytes.
        byte encoded[] = byteStream.toByteArray();
        byte stripped[] = new byte[encoded.length - 2];
        System.arraycopy(encoded, 2, stripped, 0, encoded.length - 2);
        return stripped;
    }

    private String sendRequest()
    {
        try
        {
            connection = null;
            inputStream = null;
            outputStream = null;
            // READ_WRITE is needed to write a body and then read the reply; true
            // asks for timeout exceptions.
            connection = (HttpConnection)Connector.open("http://games.example:8080/gamma/req?", Connector.READ_WRITE, true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Language", "en-US");
            connection.setRequestProperty("Content-Length", contentLength);
            outputStream = connection.openOutputStream();
            byte body[] = encodeUtf(request);
            outputStream.write(body);
            outputStream.close();
            inputStream = connection.openInputStream();
            // Other status codes throw, and the catch turns them into "error" just like network
            // failures.
            if(connection.getResponseCode() == 200)
            {
                DataInputStream dataInput = new DataInputStream(inputStream);
                StringBuffer response = new StringBuffer();
                int c;
                // Each byte becomes one char, so multi-byte characters in the reply are not joined
                // back together.
                while((c = dataInput.read()) != -1) 
                    response.append((char)c);
                
                return response.toString();
            } else { 
                
                String message = connection.getResponseMessage();
                throw new IOException(message);            
           
            }
        }
        catch(Exception e)
        {
            return "error";
        }
        finally
        {
            try
            {
                if(inputStream != null)
                    inputStream.close();
                if(connection != null)
                    connection.close();
            }
            catch(IOException e) { }
            // This runs whether the request worked or failed.
            if(!GameCanvas.redrawNeeded)
            {
                GameCanvas.playMusic(GameCanvas.currentTrack);
                GameCanvas.redrawNeeded = true;
            }
        }
    }

    /**
     * Runs on the thread once start is called, so the request never blocks the caller.
     */
    public final void run()
    {
        String s = sendRequest();
        s = s.replace('_', ' ');
        s = s.trim();
        GameCanvas.instance.setStatus(s);
        return;
    }

    private String request;
    private String contentLength;
    public HttpConnection connection;
    public InputStream inputStream;
    public OutputStream outputStream;
}
