package application.classlib.Apps.General;

/**
 * A pick-up event for the shown web page: the item id and the JavaScript function to call.
 */
public class PickUpMessage {
    /**
     * Field names must match the JSON keys, since Gson maps them by name.
     */
    public String id;
    public String jsFunc;
}
