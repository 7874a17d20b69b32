/*
 * Keeps at most one Bluetooth RFCOMM link on the serial port profile UUID. The link is made either
 * by accepting one incoming connection (start) or by connecting out to a given device (connect).
 * AcceptThread or ConnectThread hands its open socket to connected, which cancels the other
 * threads and starts ConnectedThread to read until the link drops. The thread fields and mState
 * are updated while holding the service's monitor. The connect and read threads check that they
 * are still current before resetting the state to STATE_NONE, so a cancelled worker cannot undo a
 * newer one.
 */
package networking;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * RFCOMM link to the TV advisor device: listens for it, or connects to a bonded one, and passes
 * what it sends to the handler.
 */
public class BluetoothCommandService
{
    // Serial port profile
    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Service name published in the SDP record while listening.
     */
    private static final String NAME = "PmAndroid";

    public static final int STATE_NONE = 0;       // doing nothing
    public static final int STATE_LISTEN = 1;     // listening for incoming connections
    public static final int STATE_CONNECTING = 2; // initiating an outgoing connection
    public static final int STATE_CONNECTED = 3;  // connected to a remote device

    private final BluetoothAdapter mAdapter;
    private AcceptThread mAcceptThread;
    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;
    private int mState;

    public BluetoothCommandService(Context context, Handler handler)
    {
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mState = STATE_NONE;
    }

    private synchronized void setState(int state)
    {
        mState = state;
    }

    public synchronized int getState()
    {
        return mState;
    }

    /** Listens for the TV advisor device (server side of the link). */
    public synchronized void start()
    {
        // Tears down any running connect, read or listen thread first, so calling start also drops
        // a live link.
        cancelThreads();
        setState(STATE_LISTEN);
        mAcceptThread = new AcceptThread();
        mAcceptThread.start();
    }

    /** Connects to the TV advisor device and tells it the device id once connected. */
    public synchronized void connect(BluetoothDevice device, String deviceId)
    {
        // A pending outgoing attempt and any live link are dropped before the new attempt. A
        // listening AcceptThread keeps running until a link is made, and then connected cancels
        // it.
        if (mState == STATE_CONNECTING && mConnectThread != null)
        {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        if (mConnectedThread != null)
        {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
        mConnectThread = new ConnectThread(device, deviceId);
        mConnectThread.start();
        // The monitor is still held here, so a fast failure in the new thread waits and resets the
        // state to STATE_NONE afterwards instead of being overwritten by this line.
        setState(STATE_CONNECTING);
    }

    private synchronized void connected(BluetoothSocket socket, String deviceId)
    {
        // After an accept, cancelThreads here closes only the listening server socket. On the
        // connect path mConnectThread was cleared before this call, so the socket passed in stays
        // open.
        cancelThreads();
        mConnectedThread = new ConnectedThread(socket);
        mConnectedThread.start();
        setState(STATE_CONNECTED);
        // Only outgoing links announce an id, because the accept path passes null. The id goes out
        // as one newline-terminated line in the platform default charset; for example, id 42 is
        // sent as the bytes of "42\n".
        if (deviceId != null)
            mConnectedThread.write((deviceId + "\n").getBytes());
    }

    public synchronized void stop()
    {
        cancelThreads();
        setState(STATE_NONE);
    }

    /**
     * Not synchronized itself; every caller shown is a synchronized method, which keeps these
     * field updates under the monitor.
     */
    private void cancelThreads()
    {
        if (mConnectThread != null) { mConnectThread.cancel(); mConnectThread = null; }
        if (mConnectedThread != null) { mConnectedThread.cancel(); mConnectedThread = null; }
        if (mAcceptThread != null) { mAcceptThread.cancel(); mAcceptThread = null; }
    }

    private class AcceptThread extends Thread
    {
        private BluetoothServerSocket mmServerSocket;

        public void run()
        {
            try
            {
                mmServerSocket = mAdapter.listenUsingRfcommWithServiceRecord(NAME, MY_UUID);
                // accept blocks until one device connects, or throws when cancel closes the server
                // socket. Either failure is swallowed and the thread ends, and only one connection
                // is ever accepted.
                BluetoothSocket socket = mmServerSocket.accept();
                synchronized (BluetoothCommandService.this)
                {
                    // If connect or stop ran during the wait, the state is no longer STATE_LISTEN
                    // and the new socket is closed instead of used.
                    if (mState == STATE_LISTEN)
                        connected(socket, null);
                    else
                        socket.close();
                }
            }
            catch (Exception e) {}
        }

        void cancel()
        {
            try { if (mmServerSocket != null) mmServerSocket.close(); } catch (Exception e) {}
        }
    }

    private class ConnectThread extends Thread
    {
        private final BluetoothDevice mmDevice;
        private final String mmDeviceId;
        private BluetoothSocket mmSocket;

        ConnectThread(BluetoothDevice device, String deviceId)
        {
            mmDevice = device;
            mmDeviceId = deviceId;
        }

        public void run()
        {
            try
            {
                // Discovery is stopped first because an ongoing scan slows down connecting.
                mAdapter.cancelDiscovery();
                mmSocket = mmDevice.createRfcommSocketToServiceRecord(MY_UUID);
                mmSocket.connect();
            }
            catch (Exception e)
            {
                // The failed socket is closed. The state goes back to STATE_NONE only if no newer
                // connect call has replaced this thread.
                cancel();
                synchronized (BluetoothCommandService.this)
                {
                    if (mConnectThread == this)
                    {
                        mConnectThread = null;
                        setState(STATE_NONE);
                    }
                }
                return;
            }
            // mConnectThread is cleared before calling connected, so that its cancelThreads does
            // not close the socket just opened.
            synchronized (BluetoothCommandService.this)
            {
                mConnectThread = null;
            }
            connected(mmSocket, mmDeviceId);
        }

        void cancel()
        {
            try { if (mmSocket != null) mmSocket.close(); } catch (Exception e) {}
        }
    }

    private class ConnectedThread extends Thread
    {
        private final BluetoothSocket mmSocket;

        ConnectedThread(BluetoothSocket socket)
        {
            mmSocket = socket;
        }

        public void run()
        {
            // The bytes read are discarded. The loop only detects the end of the link, either by
            // read returning -1 or by read throwing when cancel closes the socket.
            byte[] buffer = new byte[1024];
            try
            {
                InputStream in = mmSocket.getInputStream();
                while (in.read(buffer) != -1) ; // until the link drops
            }
            catch (Exception e) {}
            synchronized (BluetoothCommandService.this)
            {
                // A thread cancelled by cancelThreads is no longer current, so it leaves alone the
                // state that the newer call set.
                if (mConnectedThread == this)
                {
                    mConnectedThread = null;
                    setState(STATE_NONE);
                }
            }
        }

        /**
         * Write errors are swallowed; a dropped link ends the read loop in run instead.
         */
        void write(byte[] buffer)
        {
            try
            {
                OutputStream out = mmSocket.getOutputStream();
                out.write(buffer);
            }
            catch (Exception e) {}
        }

        void cancel()
        {
            try { mmSocket.close(); } catch (Exception e) {}
        }
    }
}
