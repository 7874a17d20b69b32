package application.classlib;

/**
 * A request to the butler, e.g. "GetOperations" for this device.
 */
public class Request {
    /**
     * Names the request, e.g. "GetOperations".
     */
    public String _Message;
    public String _deviceID;
}
