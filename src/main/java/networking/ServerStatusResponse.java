package networking;

/**
 * A LAN server's reply to /getServerStatus: its base URL and its load.
 */
public class ServerStatusResponse {
    public String ip;
    public int numOfConnectedClients;
}
