/*
 * Listens on a fixed TCP port for a reset request. After a line reading RESET, the next line gives
 * a stream address and an optional video path separated by @. The address is stored as the stream
 * server preference before MediaActivity.inst starts playing it. Each connection is served on its
 * own fresh ServerSocket and then closed. startListen and stopListen share TcpThread and the
 * socket fields with the listener thread, which stops once TcpThread no longer refers to it.
 */
package networking;

import android.util.Log;

import application.helpers.PDec;
import application.helpers.Prefs;
import application.productmedev.MediaActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

public class TcpDiscovery
{
    private static TcpDiscovery mInstance;
    volatile Thread TcpThread;

    private volatile Boolean running = true;
    ServerSocket serverSocket = null;
    Socket clientSocket = null;
    BufferedReader inFromClient = null;




    private TcpDiscovery() {}

    public static TcpDiscovery _getInstance()
    {
        if (mInstance == null)
            mInstance = new TcpDiscovery();
        return mInstance;
    }

    public void startListen()
    {
        stopListen();
        running = true;
        startListenFor();
    }

    public void stopListen()
    {
        running = false;
        TcpThread = null; // a listener thread still running ends at its next turn, even when startListen sets running again

        // Closing the server socket unblocks accept, so the listener can see that it has been
        // replaced.
        try {if (inFromClient != null) inFromClient.close();} catch (IOException e) {}
        try {if (clientSocket != null) clientSocket.close();} catch (IOException e) {}
        try {if (serverSocket != null) serverSocket.close();} catch (IOException e) {}
    }

    void startListenFor()
    {
        TcpThread = new Thread(() ->
        {
            try
            {
                // The loop ends through stopListen, or through an exception thrown by
                // listenAndWaitAndThrowIntent, which happens when the ServerSocket cannot be
                // created.
                while (running && TcpThread == Thread.currentThread())
                    listenAndWaitAndThrowIntent();
            }
            catch (Exception e)
            {
                Log.i("TCP", "no longer listening on 42000 cause of error " + e.getMessage());
            }
        });
        TcpThread.start();
    }

    private void listenAndWaitAndThrowIntent() throws IOException
    {
        serverSocket = new ServerSocket(42000); // a port already taken ends the listener
        try
        {
            clientSocket = serverSocket.accept();
            inFromClient = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
            String Input = inFromClient.readLine();
            // Lines other than RESET are read and dropped, and the connection is closed without a
            // reply.
            if (Input.equals("RESET"))
            {
                Input = inFromClient.readLine();

                String video_url = "";
                String videoName = "";

                // Splits at the first @. For srv1@clips/Intro%20Part.mp4, video_url is srv1 and
                // videoName is clips/Intro%20Part.mp4. Without @, the whole line is the stream
                // address and no name is logged.
                if (Input.contains("@")) {
                    video_url = Input.split("@")[0];
                    videoName = Input.replace(Input.split("@")[0] + "@", "");
                } else video_url = Input;

                Prefs.setPref(PDec.STREAM_SERVER_IP, video_url);
                MediaActivity.inst.PlayVideoStream();

                if (Prefs.getBoolean(PDec.LOG_PROOF_OF_PLAY,false))
                {
                    if (!videoName.equals("")){
                        String [] names = videoName.split("/");
                        // Only the last path segment is kept and %20 becomes a space, so
                        // clips/Intro%20Part.mp4 is logged as Intro Part.mp4.
                        String name = names[names.length - 1].replace("%20", " ");
                        MediaActivity.inst.addVideoProofOfPlay(name);
                    }
                }
            }

            inFromClient.close();
            clientSocket.close();
            serverSocket.close();
        }
        catch (Exception e)
        {
            try {if (inFromClient != null) inFromClient.close();} catch (IOException ex) {}
            try {if (clientSocket != null) clientSocket.close();} catch (IOException ex) {}
            try {if (serverSocket != null) serverSocket.close();} catch (IOException ex) {}
        }
    }
}
