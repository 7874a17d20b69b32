/*
 * Exercises two TCP listeners: TcpDiscovery on 42000 and TcpCommunicator on its
 * TCP_COMMUNICATOR_PORT. The first test restarts TcpDiscovery and joins the replaced thread. It
 * then starts the listener while the test itself holds 42000 and checks that its thread ends. The
 * second test sends an empty connection, then a ping with no device id, then a ping carrying "D1",
 * and expects the last to be answered with ALIVE. Both listeners are stopped after each test so
 * their ports are free for the next.
 */
package networking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

import application.classlib.Apps.TvAdvisor.TvAdvisorMessage;
import application.classlib.Device;
import application.helpers.Session;
import com.google.gson.Gson;

/** The show's TCP listeners: the stream reset on 42000 and the TV advisor's link on 43000. */
@RunWith(RobolectricTestRunner.class)
public class TcpListenersTest {

    @After
    public void stopListening() {
        TcpDiscovery._getInstance().stopListen();
        TcpCommunicator.getInstance(RuntimeEnvironment.getApplication()).stopListen();
    }

    @Test
    public void aRestartedStreamListenerEndsTheOldThreadAndATakenPortEndsTheListener() throws Exception {
        TcpDiscovery tcp = TcpDiscovery._getInstance();
        tcp.startListen();
        // Captured before the restart, which replaces TcpThread with a new thread.
        Thread first = tcp.TcpThread;
        // Waits until the server socket is open, so the stop acts on a listener that is accepting.
        awaitListening(tcp);
        tcp.stopListen(); // the show restarts: StopShow, StartShow
        tcp.startListen();
        Thread second = tcp.TcpThread;
        // Gives the old thread up to 5 s to end after the stop.
        first.join(5000);
        assertFalse(first.isAlive());
        awaitListening(tcp);
        tcp.stopListen();
        second.join(5000);

        // The test holds 42000 itself, so the listener cannot bind it.
        try (ServerSocket taken = new ServerSocket(42000)) {
            tcp.startListen();
            Thread listener = tcp.TcpThread;
            listener.join(5000);
            assertFalse(listener.isAlive()); // ends instead of retrying the port without pause
        }
    }

    @Test
    public void theAdvisorLinkStillAnswersAPingAfterAnEmptyConnectionAndAMessageWithoutItsDeviceId() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Device device = new Device();
        device._ID = "D1";
        Session.setDevice(context, device);
        TcpCommunicator.getInstance(context).startListen();
        TvAdvisorMessage ping = new TvAdvisorMessage();
        ping.TYPE = TvAdvisorMessage.PING;

        // A connection that sends nothing and closes its output.
        send("");
        send("@TV_ADVISOR_MESSAGE_CLIENT@_" + new Gson().toJson(ping) + "\n");
        // The device id set in Session above; the earlier ping had no msg.
        ping.msg = "D1";
        String reply = send("@TV_ADVISOR_MESSAGE_CLIENT@_" + new Gson().toJson(ping) + "\n");
        assertTrue(reply.startsWith("@TV_ADVISOR_MESSAGE_SERVER@_"));
        // Strips the server prefix and parses the rest as a TvAdvisorMessage, whose TYPE must be
        // ALIVE.
        assertEquals(TvAdvisorMessage.ALIVE, new Gson().fromJson(reply.replace("@TV_ADVISOR_MESSAGE_SERVER@_", ""), TvAdvisorMessage.class).TYPE);
    }

    /**
     * Gives up silently after at most 100 × 50 ms = 5 s; the caller carries on either way.
     */
    private static void awaitListening(TcpDiscovery tcp) throws InterruptedException {
        for (int i = 0; i < 100 && (tcp.serverSocket == null || tcp.serverSocket.isClosed()); i++)
            Thread.sleep(50);
    }

    /** Sends the lines to 43000 once it takes them, hangs up its side, and answers what comes back. */
    private static String send(String lines) throws Exception {
        // At most 101 attempts about 100 ms apart; the attempt with i equal to 100 rethrows.
        for (int i = 0; ; i++) {
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), TcpCommunicator.TCP_COMMUNICATOR_PORT)) {
                // A read that times out throws SocketTimeoutException, which is not a
                // SocketException, so it is not retried and fails the call.
                socket.setSoTimeout(5000);
                socket.getOutputStream().write(lines.getBytes("UTF-8"));
                // Sends end of stream while keeping the socket open for reading, so the listener
                // sees the whole input ending before it answers.
                socket.shutdownOutput();
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                InputStream in = socket.getInputStream();
                // Reads until the listener closes its side, which gives -1.
                for (int b; (b = in.read()) != -1; ) reply.write(b);
                return reply.toString("UTF-8");
            } catch (SocketException e) { // not listening yet, or reset as it closes its socket after the last message
                if (i == 100) throw e;
                Thread.sleep(100);
            }
        }
    }
}
