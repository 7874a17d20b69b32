/*
 * Holds one overlay's settings: colours and layer, image and screen sizes, content identity,
 * motion intervals and limits, and allowed corners. setOverlay copies every field from another
 * instance and rebuilds the static corner list from the comma-separated Corners text, and
 * allCorners returns that list. The list is static and cleared in place, so all instances share
 * the corners from the latest setOverlay call.
 */
package application.overlay;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CntOverlay {
    public String bgColor;
    public String display;
    public String layer;
    public String filePath; // kept here, because can be set to use new file
    public int screenWidth;
    public int screenHeight;

    public int imgWidth;
    public int imgHeight;

    public String ContentName;
    public String Name;
    public String Hash;
    public String ChangeTimestamp;
    public String Type;
    public String Path;
    public String DisplayPercentageWidth;
    public String DisplayPercentageHeight;
    public String HtmlStartPage;
    /**
     * A positive value means the overlay moves; OverlayController uses it as the timer period in
     * milliseconds.
     */
    public long OverlayInterval;
    /**
     * Used as the move period when OverlayInterval is not positive, and as the time window checked
     * when the corner is realigned.
     */
    public long CornerChangeInterval;
    /**
     * Largest step in pixels from the last point on each axis when OverlayController picks the
     * next point.
     */
    public int Distance;
    public int MaxXMove;
    public int MaxYMove;
    public String Transparency;
    /**
     * Comma-separated integer corner IDs, e.g. "1,3" becomes the list [1, 3] in setOverlay.
     */
    public String Corners;

    /**
     * Static, so it is shared by every instance and refilled on each setOverlay call.
     */
    public static ArrayList<Integer> availableCorners;

    public enum OverlayType {
        Image (0), Html(1), DefaultLabel(2);

        private final int value;
        private OverlayType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public CntOverlay() {
    }

    public CntOverlay(String bgColor, String display, String layer, String filePath, int screenWidth, int screenHeight, int imgWidth, int imgHeight, String contentName, String name, String hash, String changeTimestamp, String type, String path, String displayPercentageWidth, String displayPercentageHeight, String htmlStartPage, long overlayInterval, long cornerChangeInterval, int distance, int maxXMove, int maxYMove, String transparency, String corners) {
        this.bgColor = bgColor;
        this.display = display;
        this.layer = layer;
        this.filePath = filePath;

        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.imgWidth = imgWidth;
        this.imgHeight = imgHeight;

        ContentName = contentName;
        Name = name;
        Hash = hash;
        ChangeTimestamp = changeTimestamp;
        Type = type;
        Path = path;
        DisplayPercentageWidth = displayPercentageWidth;
        DisplayPercentageHeight = displayPercentageHeight;
        HtmlStartPage = htmlStartPage;
        OverlayInterval = overlayInterval;
        CornerChangeInterval = cornerChangeInterval;
        Distance = distance;
        MaxXMove = maxXMove;
        MaxYMove = maxYMove;
        Transparency = transparency;
        Corners = corners;
    }

    /**
     * Field values are assigned directly, so both objects then hold the same String values.
     * Corners must be non-null and each comma part must be a plain integer. "1, 3" or an empty
     * string makes Integer.parseInt throw, after the fields are copied and the list is cleared.
     */
    public void setOverlay(CntOverlay ol) {
        bgColor = ol.bgColor;
        display = ol.display;
        layer = ol.layer;
        filePath = ol.filePath;
        screenWidth = ol.screenWidth;
        screenHeight = ol.screenHeight;
        imgWidth = ol.imgWidth;
        imgHeight = ol.imgHeight;
        ContentName = ol.ContentName;
        Name = ol.Name;
        Hash = ol.Hash;
        ChangeTimestamp = ol.ChangeTimestamp;
        Type = ol.Type;
        Path = ol.Path;
        DisplayPercentageWidth = ol.DisplayPercentageWidth;
        DisplayPercentageHeight = ol.DisplayPercentageHeight;
        HtmlStartPage = ol.HtmlStartPage;
        OverlayInterval = ol.OverlayInterval;
        CornerChangeInterval = ol.CornerChangeInterval;
        Distance = ol.Distance;
        MaxXMove = ol.MaxXMove;
        MaxYMove = ol.MaxYMove;
        Transparency = ol.Transparency;
        Corners = ol.Corners;

        // Cleared rather than replaced, so a list obtained earlier from allCorners sees the new
        // contents.
        if (CntOverlay.availableCorners == null) {
            CntOverlay.availableCorners = new ArrayList<Integer>();
        } else {
            CntOverlay.availableCorners.clear();
        }
        List<String> cornerList = Arrays.asList(Corners.split(","));
        for (String nextCorner : cornerList) {
            CntOverlay.availableCorners.add(Integer.parseInt(nextCorner));
        }
    }

    public ArrayList<Integer> allCorners() {
        return CntOverlay.availableCorners;
    }
}
