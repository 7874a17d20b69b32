/*
 * Runs a TCP listener on TCP_COMMUNICATOR_PORT that reads one line per connection, answers it and
 * closes it. It also sends one-line messages to other devices on the same port from short-lived
 * threads. Incoming lines are a tag followed by JSON: ALIVE reports go to MediaActivity.inst, PING
 * requests naming this device are answered with an ALIVE message holding this device's IP, and
 * commands naming this device change video size, category, audio source or volume. startListen and
 * stopListen share the socket fields and TcpThread with the listener thread. stopListen closes the
 * sockets to wake a waiting accept and clears TcpThread so the old loop stops.
 */
package networking;

import android.content.Context;

import application.classlib.Apps.TvAdvisor.TvAdvisorCommand;
import application.classlib.Apps.TvAdvisor.TvAdvisorMessage;
import application.helpers.LogsHelper;
import application.helpers.Session;
import application.productmedev.MediaActivity;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

public class TcpCommunicator
{
    private static TcpCommunicator mInstance;
    /**
     * The listener thread compares itself with this field on each turn, so replacing or clearing
     * it retires the old thread.
     */
    volatile Thread TcpThread;
    Context context;

    private volatile Boolean running = true;
    ServerSocket serverSocket = null;
    Socket clientSocket = null;
    BufferedReader inFromClient = null;
    /**
     * Used both as the listening port and as the destination port in send.
     */
    public static int TCP_COMMUNICATOR_PORT = 43000;

    private TcpCommunicator(Context context)
    {
        this.context = context;
    }

    /**
     * The Context from the first call is kept; contexts passed on later calls are ignored.
     */
    public static TcpCommunicator getInstance(Context context)
    {
        if (mInstance == null)
            mInstance = new TcpCommunicator(context);
        return mInstance;
    }

    /**
     * Stopping first closes the previous thread's sockets and makes its loop check fail before the
     * new thread is created and stored.
     */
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

        // Closing the server socket makes a blocked accept throw, which is how the listener thread
        // wakes up and finds that it is no longer current.
        closeConnection();
    }

    /** Closes the open connection and the listening socket, whichever are open. */
    private void closeConnection()
    {
        // Each close is tried on its own, so one failing close does not skip the others.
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
                // Each turn opens a new ServerSocket, serves exactly one connection and closes it,
                // so clients are handled strictly one after another.
                while (running && TcpThread == Thread.currentThread())
                {
                    serverSocket = new ServerSocket(TCP_COMMUNICATOR_PORT); // a port already taken ends the listener
                    try
                    {
                        clientSocket = serverSocket.accept();
                        inFromClient = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
                        // Only the first line is read. A client that closes without sending a line
                        // yields null here, and startsWith then throws into the catch below, which
                        // closes everything before the loop starts over.
                        String Input = inFromClient.readLine();
                        BufferedWriter outToClient = new BufferedWriter(new OutputStreamWriter(clientSocket.getOutputStream()));

                        // Tag for status reports from another device: only an ALIVE report is
                        // acted on, and the reply is empty.
                        if (Input.startsWith("@TV_ADVISOR_MESSAGE_SERVER@_")){
                            String json = Input.replace("@TV_ADVISOR_MESSAGE_SERVER@_", "");
                            TvAdvisorMessage clientMessage = new Gson().fromJson(json, TvAdvisorMessage.class);
                            if (clientMessage.TYPE.equals(TvAdvisorMessage.ALIVE)){
                                MediaActivity.inst.updateTvAdvLocalStatus(clientMessage);
                            }
                            outToClient.write("");
                        }
                        else if (Input.startsWith("@TV_ADVISOR_MESSAGE_CLIENT@_")){
                            String json = Input.replace("@TV_ADVISOR_MESSAGE_CLIENT@_", "");
                            TvAdvisorMessage serverMessage = new Gson().fromJson(json, TvAdvisorMessage.class);

                            if (serverMessage.TYPE.equals(TvAdvisorMessage.PING)){
                                // A ping is answered only by the device whose ID it names; every
                                // other device writes just an empty string.
                                if (serverMessage.msg.equals(Session.getDevice(context)._ID)){
                                    TvAdvisorMessage clientMessage = new TvAdvisorMessage();
                                    clientMessage.TYPE = TvAdvisorMessage.ALIVE;
                                    clientMessage.msg = serverMessage.msg; //deviceId
                                    clientMessage.ServerIp = LogsHelper.getIPAddress(true);
                                    // The reply has no line terminator, but the sender's readLine
                                    // still receives it because the stream ends when the
                                    // connection is closed below.
                                    outToClient.write("@TV_ADVISOR_MESSAGE_SERVER@_" + new Gson().toJson(clientMessage));
                                }
                                outToClient.write("");
                            }
                            else if (serverMessage.TYPE.equals(TvAdvisorMessage.TV_ADV_COMMAND)){
                                // The command is JSON nested inside msg and is parsed a second
                                // time; commId values other than the four cases are ignored.
                                TvAdvisorCommand c = new Gson().fromJson(serverMessage.msg, TvAdvisorCommand.class);
                                if (c.deviceId.equals(Session.getDevice(context)._ID)){
                                    switch (c.commId){
                                        case "Size":
                                            MediaActivity.inst.tvAdvChangeVideoSize(c.width,c.height, c.deviceID);
                                            break;
                                        case "Category":
                                            MediaActivity.inst.changeVideoCategory(c.category);
                                            break;
                                        case "AudioSrc":
                                            MediaActivity.inst.changeAudioSrc(c.audioSrc);
                                            break;
                                        case "AudioVol":
                                            MediaActivity.inst.changeAudioVol(c.volumeLevel);
                                            break;
                                    }
                                }

                                outToClient.write("");
                            }
                            else outToClient.write("");
                        }

                        // Closing the BufferedWriter flushes the buffered reply; without this
                        // close nothing written above reaches the client.
                        outToClient.close();
                        inFromClient.close();
                        clientSocket.close();
                        serverSocket.close();
                    }
                    catch (Exception e)
                    {
                        // A failure while serving one client, such as bad JSON, a missing TYPE, a
                        // null line or a failing handler, only drops that connection. The loop
                        // goes on while this thread is still current.
                        closeConnection();
                    }
                }
            }
            catch (Exception e)
            {

            }
        });
        TcpThread.start();
    }


    /**
     * Sends one line to serverIp on a background thread. If the reply is a tagged ALIVE message,
     * it is passed to MediaActivity.inst; errors are printed and otherwise dropped.
     */
    public void send(String serverIp, String message)
    {
        class OneShotTask implements Runnable
        {
            String serverIp, message;
            OneShotTask(String serverIp, String message)
            {
                this.serverIp = serverIp;
                this.message = message;
            }

            @Override
            public void run()
            {
                try
                {
                    Socket socket = new Socket(serverIp, TCP_COMMUNICATOR_PORT);

                    OutputStream out = socket.getOutputStream();
                    // Auto-flush on println pushes the line out at once, which matters because the
                    // listener blocks in readLine until a full line arrives.
                    PrintWriter output = new PrintWriter(out, true);
                    output.println(message);

                    InputStream in = socket.getInputStream();
                    BufferedReader input = new BufferedReader(new InputStreamReader(in));
                    // Null when the listener closed without writing any text, as it does after an
                    // empty reply.
                    String reply = input.readLine();
                    if (reply != null && reply.startsWith("@TV_ADVISOR_MESSAGE_SERVER@_")){
                        String json = reply.replace("@TV_ADVISOR_MESSAGE_SERVER@_", "");
                        TvAdvisorMessage serverMessage = new Gson().fromJson(json, TvAdvisorMessage.class);
                        if (serverMessage.TYPE.equals(TvAdvisorMessage.ALIVE)){
                            MediaActivity.inst.updateTvAdvLocalStatus(serverMessage);
                        }
                    }

                    socket.close();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        new Thread(new OneShotTask(serverIp, message)).start();
    }
}
