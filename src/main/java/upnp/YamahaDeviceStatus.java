package upnp;

public class YamahaDeviceStatus {
    /**
     * Only this field is read from the getStatus JSON.
     */
    public String power; //on, standby
}
