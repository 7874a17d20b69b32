package networking;

/**
 * LAN discovery settings: the UDP socket listens on every address at udpPort.
 */
public class NetworkConfig {
    /**
     * Wildcard address, so packets arriving on any interface reach the socket.
     */
    public static String any_address = "0.0.0.0";
    public static int udpPort = 41000;

    public enum ServerState {
        Online, Offline, Error
    }
}
