/*
 * Listens for UDP datagrams on NetworkConfig.udpPort and keeps two lists of peers learned from
 * them: server addresses and butler addresses. Tagged datagrams add addresses, run butler
 * operations meant for this device and branch, forward app messages, or answer TV advisor pings
 * through TcpCommunicator. Two timers recheck the lists, dropping servers whose ping is not alive
 * and butlers that do not accept this device's status. getBestServerAddress picks the known server
 * with the fewest clients. The constructor starts everything, and stopListen cancels the timers
 * and closes the socket.
 */
package networking;

import android.content.Context;
import android.util.Log;

import application.butler.Status;
import application.classlib.AllPmBos;
import application.classlib.Apps.General.AppMessages;
import application.classlib.Apps.TvAdvisor.TvAdvisorMessage;
import application.classlib.BoMessage;
import application.classlib.DatabaseHandler;
import application.classlib.PmButlerOperation;
import application.classlib.Request;
import application.helpers.LogsHelper;
import application.helpers.OperationsComparator;
import application.helpers.PmHelper;
import application.helpers.Session;
import application.helpers.SyncWithServerHelper;
import application.productmedev.MyApplication;
import application.services.ProductMeService;

import com.google.gson.Gson;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class UdpDiscovery
{
    private static UdpDiscovery mInstance;

    /**
     * Reused only while open; the listener closes it after each datagram, so a new one is bound
     * for the next.
     */
    DatagramSocket socket;
    Thread UDPBroadcastThread;
    Context context;
    /**
     * Checked by the listener loop before each datagram; stopListen clears it and closes the
     * socket to end the loop.
     */
    private volatile Boolean shouldRestartSocketListen = true;

    /**
     * Filled by the listener thread and pruned by the timers' worker threads; the loops here that
     * read it iterate over copies.
     */
    public ArrayList<String> serverAddresses = new ArrayList<>();
    public ArrayList<String> butlerAddresses = new ArrayList<>();

    Timer discoveryTimer;
    TimerTask discoveryTask;
    boolean updatingServerAddresses = false;

    Timer discoveryButlerTimer;
    TimerTask discoveryButlerTask;
    boolean updatingButlerAddresses = false;

    public static long INTERVAL = 60 * 1000; // every minute
    public static long BUTLER_INTERVAL = 30 * 1000; // every 30 sec

    DatabaseHandler db;



    /**
     * Construction alone starts the listener thread and both timers.
     */
    private UdpDiscovery(Context context)
    {
        this.context =  context;
        db = DatabaseHandler.getInstance(context);
        startListen();
    }

    public static UdpDiscovery getInstance(Context context)
    {
        // The application context is stored rather than the caller's, and the first call also
        // starts discovery through the constructor.
        if (mInstance == null)
            mInstance = new UdpDiscovery(context.getApplicationContext());
        return mInstance;
    }



    public void startListen()
    {
        // Each call starts another listener thread and creates new timers and tasks; the fields
        // then refer only to the newest ones.
        shouldRestartSocketListen = true;
        startListenForUDPBroadcast();

        setTimerTask();
        // A delay of 0 runs the first server check at once, then every INTERVAL milliseconds,
        // which is 60000.
        discoveryTimer.scheduleAtFixedRate(discoveryTask, 0, INTERVAL);

        setButlerTimerTask();
        // Butler statuses go out at once and then every BUTLER_INTERVAL milliseconds, which is
        // 30000.
        discoveryButlerTimer.scheduleAtFixedRate(discoveryButlerTask, 0, BUTLER_INTERVAL);
    }

    void startListenForUDPBroadcast()
    {
        UDPBroadcastThread = new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    //Keep a socket open to listen to all the UDP trafic that is destined for this port
                    InetAddress broadcastAddress = InetAddress.getByName(NetworkConfig.any_address);

                    // Handles one datagram per turn. Errors while handling it are caught inside
                    // that method, so the loop ends when the flag is cleared or when an exception
                    // escapes that method's catch and reaches the one below.
                    while (shouldRestartSocketListen)
                        listenAndWaitAndThrowIntent(broadcastAddress, NetworkConfig.udpPort);
                }
                catch (Exception e)
                {
                    Log.i("UDP", "no longer listening for UDP broadcasts cause of error " + e.getMessage());
                }

            }
        });
        UDPBroadcastThread.start();
    }

    private void listenAndWaitAndThrowIntent(InetAddress broadcastAddress, Integer port)
    {
        try
        {
            // A fresh zeroed buffer is used each time; a datagram longer than 15000 bytes is cut
            // to that length.
            byte[] recvBuf = new byte[15000];

            if (socket == null || socket.isClosed())
            {
                socket = new DatagramSocket(port, broadcastAddress);
                socket.setBroadcast(true);
            }

            DatagramPacket packet = new DatagramPacket(recvBuf, recvBuf.length);
            socket.receive(packet); //it will stop here

            String senderIP = packet.getAddress().getHostAddress();
            // getData returns the whole buffer, not just the received bytes. trim strips the
            // unused zero bytes at the end because it removes every character up to and including
            // the space.
            String message = new String(packet.getData()).trim();

            // Tags are tested in this order and only the first match is handled; any other
            // datagram is ignored.
            if (message.startsWith("@PmServerAddress_"))
            {
                String replacedAddress = message.replace("@PmServerAddress_", "");
                // The text after the tag is stored as it is, and a repeated announcement does not
                // add a second entry.
                if (!serverAddresses.contains(replacedAddress))
                    serverAddresses.add(replacedAddress);
            }
            else if (message.startsWith("@PmButlerAddress"))
            {
                // This tag has no trailing underscore, so the butler address is all the text after
                // @PmButlerAddress.
                String butlerIp = message.replace("@PmButlerAddress", "");
                if (!butlerAddresses.contains(butlerIp))
                {
                    butlerAddresses.add(butlerIp);
                    // Only a newly seen butler is asked for its full operation list. The call runs
                    // on the listener thread, so no further datagram is read until it returns.
                    requestAllPmBos(butlerIp);
                }
            }
            else if (message.startsWith("@BoMessage"))
            {
                String Message = message.replace("@BoMessage", "");
                BoMessage boMessage = new Gson().fromJson(Message, BoMessage.class);

                // Runs only when the branch matches the logged-in user's branch and this device's
                // ID is among the selected devices; an ID listed twice runs the operation twice.
                if (boMessage._branchID.equals(MyApplication.getPmUser()._BranchID))
                {
                    for (String deviceID : boMessage._SelectedDevices)
                    {
                        if (MyApplication.getDevice()._ID.equals(deviceID))
                        {
                            // execute bo message
                            PmButlerOperation operation = new PmButlerOperation(boMessage._Message, boMessage._Timestamp);
                            ArrayList<PmButlerOperation> operations = new ArrayList<>();
                            operations.add(operation);
                            PmHelper.ExecuteOps(operations, db, MyApplication.getPmUser(), MyApplication.getDevice(), ProductMeService.pmservice, context);
                        }
                    }
                }
            }
            else if (message.startsWith("@AllPmBos"))
            {
                String Message = message.replace("@AllPmBos", "");
                executeAllPmBos(Message);
            }
            else if (message.startsWith(AppMessages.PICK_UP_MESSAGE))
            {
                // The whole datagram, tag included, is passed on.
                AppMessages.sendMessage(message);
            }
            else if (message.startsWith("@TV_ADVISOR_MESSAGE_CLIENT@_")){
                String json = message.replace("@TV_ADVISOR_MESSAGE_CLIENT@_", "");
                TvAdvisorMessage serverMessage = new Gson().fromJson(json, TvAdvisorMessage.class);
                if (serverMessage.TYPE.equals(TvAdvisorMessage.PING))
                {
                    // Only the pinged device answers. The answer goes over TCP to the ServerIp
                    // carried in the message, not to the datagram's sender.
                    if (serverMessage.msg.equals(Session.getDevice(context)._ID)){
                        TvAdvisorMessage clientMessage = new TvAdvisorMessage();
                        clientMessage.TYPE = TvAdvisorMessage.ALIVE;
                        clientMessage.msg = serverMessage.msg; //deviceId
                        clientMessage.ServerIp = LogsHelper.getIPAddress(true);
                        TcpCommunicator.getInstance(context).send(serverMessage.ServerIp,
                                "@TV_ADVISOR_MESSAGE_SERVER@_" + new Gson().toJson(clientMessage));
                    }
                }
            }

            // Closed after every datagram, so the next turn binds a new socket to the same port.
            socket.close();
        }
        catch (Exception e)
        {
            // If the socket was never created it is still null here, so this close throws out of
            // the method and ends the listener thread through the outer catch.
            socket.close();
        }
    }

    public void stopListen()
    {
        mInstance = null; // the next getInstance() starts discovery again
        if (discoveryTimer != null)
        {
            discoveryTimer.cancel();
            discoveryTimer = null;
        }
        if (discoveryTask != null)
        {
            discoveryTask.cancel();
            discoveryTask = null;
        }

        if (discoveryButlerTimer != null)
        {
            discoveryButlerTimer.cancel();
            discoveryButlerTimer = null;
        }
        if (discoveryButlerTask != null)
        {
            discoveryButlerTask.cancel();
            discoveryButlerTask = null;
        }

        // The flag must already be false when the close below makes the blocked receive throw, so
        // the loop exits instead of binding again.
        shouldRestartSocketListen = false;
        if (socket != null) socket.close(); // null while the port is taken or before the listener opened it
    }

    /**
     * Sends one UTF-8 datagram from a throwaway socket on a new thread, so callers return at once;
     * failures are only printed.
     */
    private void send(String senderIP, String message, int port)
    {
        class OneShotTask implements Runnable
        {
            String senderIP, message;
            int port;

            OneShotTask(String ipParam, String messageParam, int portParam)
            {
                senderIP = ipParam;
                message = messageParam;
                port = portParam;
            }

            @Override
            public void run()
            {
                try
                {
                    InetAddress udpServer = InetAddress.getByName(senderIP);

                    byte[] b = message.getBytes("UTF-8");
                    DatagramSocket socket = new DatagramSocket();
                    DatagramPacket dp = new DatagramPacket(b, b.length, udpServer, port);
                    socket.send(dp);
                    socket.close();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        new Thread(new OneShotTask(senderIP, message, port)).start();
    }


    public void UpdateServerAddresses()
    {
        class OneShotTask implements Runnable
        {
            @Override
            public void run()
            {
                try
                {
                    // Iterates over a copy because failing addresses are removed from the live
                    // list inside the loop.
                    for (String address : new ArrayList<>(serverAddresses))
                    {
                        NetworkConfig.ServerState serverState = pingServer(address);
                        // Both Offline and Error remove the address; it comes back only when the
                        // server announces itself again.
                        if (!serverState.equals(NetworkConfig.ServerState.Online))
                        {
                            serverAddresses.remove(address);
                            Log.d("Server Offline", address);
                        }
                        else
                        {
                            Log.d("Server Online", address);
                        }
                    }
                }
                catch (Exception e) {}
            }
        }
        new Thread(new OneShotTask()).start();
    }

    /**
     * Returns Online only for the exact reply IamAlive, Offline for any other non-empty reply, and
     * Error for null, empty or an exception.
     */
    public NetworkConfig.ServerState pingServer(String serverAddress)
    {
        try
        {
            String ping = serverAddress + "/ping";
            HashMap<String, String> params = new HashMap<>();
            String result = ServerLib.callWebService(ping, params, false);
            if (result != null && !result.equals(""))
            {
                if (result.equals("IamAlive"))
                    return NetworkConfig.ServerState.Online;
                else
                    return NetworkConfig.ServerState.Offline;
            }
            return NetworkConfig.ServerState.Error;
        }
        catch (Exception e)
        {
            return NetworkConfig.ServerState.Error;
        }
    }

    /**
     * Queries every known server and keeps the one with the fewest connected clients. On a tie the
     * earlier server in the list wins, and servers whose status comes back null are left out. For
     * counts 3, 1, 1 the second server is returned. Returns null when the list is empty or no
     * server answered.
     */
    public ServerStatusResponse getBestServerAddress()
    {
        ArrayList<String> addresses = new ArrayList<>(serverAddresses);
        ArrayList<ServerStatusResponse> servers = new ArrayList<>();
        for (String address : addresses)
        {
            ServerStatusResponse ssr = SyncWithServerHelper.getServerStatus(address);
            if (ssr != null) servers.add(ssr);
        }

        if (servers.size() > 0)
        {
            ServerStatusResponse bestServer = servers.get(0);
            for (ServerStatusResponse p : servers)
                if (p.numOfConnectedClients < bestServer.numOfConnectedClients) bestServer = p;

            return bestServer;
        }

        return null;
    }



    private void setTimerTask()
    {
        discoveryTask = new TimerTask()
        {
            @Override
            public void run()
            {
                if (!updatingServerAddresses)
                {
                    updatingServerAddresses = true;
                    UpdateServerAddresses();
                    updatingServerAddresses = false;
                }
            }
        };

        // The Timer is created here but scheduled by startListen; each Timer runs its task on its
        // own background thread.
        discoveryTimer = new Timer();
    }

    private void setButlerTimerTask()
    {
        discoveryButlerTask = new TimerTask()
        {
            @Override
            public void run()
            {
                if (!updatingButlerAddresses)
                {
                    updatingButlerAddresses = true;
                    UpdateButlerAddresses();
                    updatingButlerAddresses = false;
                }
            }
        };

        discoveryButlerTimer = new Timer();
    }

    public void UpdateButlerAddresses()
    {
        class OneShotTask implements Runnable
        {
            @Override
            public void run()
            {
                try
                {
                    // Iterates over a copy as well, since unreachable butlers are removed during
                    // the loop.
                    for (String address : new ArrayList<>(butlerAddresses))
                    {
                        NetworkConfig.ServerState serverState = sendStatus2Butler(address, context);
                        // A butler that did not answer true is dropped. When it announces itself
                        // again, it is re-added and asked for all operations.
                        if (!serverState.equals(NetworkConfig.ServerState.Online))
                        {
                            butlerAddresses.remove(address);
                        }
                    }
                }
                catch (Exception e) {}
            }
        }
        new Thread(new OneShotTask()).start();
    }

    private void sendStatus2Butlers()
    {
        for (String address : butlerAddresses)
            sendStatus2Butler(address, context);
    }

    private static NetworkConfig.ServerState sendStatus2Butler(String butlerAddress, Context context)
    {
        try
        {
            Status status = PmHelper.GetStatus(context, MyApplication.getDevice()._ID);
            String statusJson = "@Status" + new Gson().toJson(status);

            String url = butlerAddress + "/sendStatus";
            HashMap<String, String> params = new HashMap<>();
            params.put("data", statusJson);
            String result = ServerLib.callWebService(url, params, true);
            if (result != null && !result.equals(""))
            {
                if (result.equals("true"))
                    return NetworkConfig.ServerState.Online;
                else
                    return NetworkConfig.ServerState.Offline;
            }
            return NetworkConfig.ServerState.Error;
        }
        catch (Exception e)
        {
            return NetworkConfig.ServerState.Error;
        }
    }

    /**
     * Asks the butler for every operation for this device and runs the reply through
     * executeAllPmBos. Any failure ends silently; a null reply parses to null and is dropped
     * inside executeAllPmBos.
     */
    private void requestAllPmBos(String butlerAddress)
    {
        try
        {
            Request PmBoRequest = new Request();
            PmBoRequest._Message = "GetOperations";
            PmBoRequest._deviceID = MyApplication.getDevice()._ID;
            String json = new Gson().toJson(PmBoRequest);

            String url = butlerAddress + "/requestAllPmBos";
            HashMap<String, String> params = new HashMap<>();
            params.put("data", json);
            String result = ServerLib.callWebService(url, params, true);
            executeAllPmBos(result);
        }
        catch (Exception e) {}
    }

    /**
     * Parses a full operation list, from a datagram or a butler's reply, and runs it only when it
     * has operations and names both this device and the user's branch.
     */
    private void executeAllPmBos(String Message)
    {
        try
        {
            AllPmBos allPmBos = new Gson().fromJson(Message, AllPmBos.class);
            if (allPmBos._MyOperations != null
                    && allPmBos._deviceID.equals(MyApplication.getDevice()._ID)
                    && allPmBos._branchID.equals(MyApplication.getPmUser()._BranchID))
            {
                // Sorted in place with OperationsComparator, so the operations run in the
                // comparator's order.
                Collections.sort(allPmBos._MyOperations, new OperationsComparator());
                PmHelper.ExecuteOps(allPmBos._MyOperations, db, MyApplication.getPmUser(), MyApplication.getDevice(), ProductMeService.pmservice, context);
            }
        }
        catch (Exception e) {}
    }


    /**
     * Sends the message as a datagram to the broadcast address of every interface address that has
     * one, on each up, non-loopback interface; IPv6 addresses have none and are skipped. Going
     * through getInstance creates the singleton if none exists yet, which also starts listening
     * and both timers.
     */
    public static void broadcastUdpMessage(String message){
        try
        {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements())
            {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isLoopback())
                    continue;    // Don't want to broadcast to the loopback interface
                if (networkInterface.isUp())
                {
                    List<InterfaceAddress> interfaceAddresses = networkInterface.getInterfaceAddresses(); // Get interface addresses
                    for (InterfaceAddress interfaceAddress : interfaceAddresses)
                    {
                        InetAddress broadcast = interfaceAddress.getBroadcast();
                        if (broadcast == null) continue;
                        try
                        {
                            UdpDiscovery.getInstance(MyApplication.getAppCxt())
                                    .send(broadcast.getHostAddress(),message, NetworkConfig.udpPort);
                        }
                        catch (Exception e) { }

                        // Printed for every broadcast address even if send threw, since send only
                        // starts a thread.
                        System.out.println( "UdpDiscovery >>> Request packet sent to: " + broadcast.getHostAddress() + "; Interface: " + networkInterface.getDisplayName());
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
