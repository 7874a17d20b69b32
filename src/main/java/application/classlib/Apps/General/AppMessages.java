package application.classlib.Apps.General;

import application.productmedev.MediaActivity;

import com.google.gson.Gson;

/**
 * Hands app messages that come over the LAN to the web page the show screen displays.
 */
public class AppMessages {
    public static final String PICK_UP_MESSAGE = "@PICK_UP_MESSAGE@_";

    /**
     * message is "@PICK_UP_MESSAGE@_" + PickUpMessage JSON; the page's jsFunc is called with the id.
     * Nothing happens while the show screen is not up.
     */
    public static void sendMessage(String message) {
        // replace removes every occurrence of the marker, not just the leading one. A message
        // without the marker is parsed whole.
        PickUpMessage pickUpMessage = new Gson().fromJson(message.replace(PICK_UP_MESSAGE, ""), PickUpMessage.class);
        final MediaActivity mediaActivity = MediaActivity.inst;
        if (mediaActivity != null && mediaActivity.webView != null) {
            // The id goes through Gson so the page gets a quoted, escaped literal. For example,
            // jsFunc f and id a"b give javascript:f("a\"b").
            final String script = "javascript:" + pickUpMessage.jsFunc + "(" + new Gson().toJson(pickUpMessage.id) + ")";
            // A WebView may only be touched on the UI thread, but LAN messages arrive on another
            // thread.
            mediaActivity.runOnUiThread(() -> mediaActivity.webView.loadUrl(script));
        }
    }
}
