package application.classlib.Apps;

import application.classlib.ButtonIcon;
import application.helpers.AppsHelper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;

/**
 * An app packet of a content or campaign. AppPacketJson is the app's own settings script, saved as
 * appJson.js in the packet folder; AppType tells which kind of app it is.
 */
public class PmApp {
    /**
     * Compared case-sensitively by the is* methods. A null AppType matches none of them.
     */
    public static final String PLAY_ME = "PlayMe";
    public static final String YAMAHA = "Yamaha";
    public static final String PICK_UP = "PickUp";
    public static final String TV_ADVISOR = "TvAdvisor";

    public String PacketID;
    public String AppType;
    public String AppPacketJson;
    public ButtonIcon ButtonIcon;
    public ArrayList<PmAppFile> AppTemplateFiles = new ArrayList<PmAppFile>();
    public ArrayList<PmAppFile> AppPacketFiles = new ArrayList<PmAppFile>();
    public ArrayList<PmAppFile> AppPacketObjects = new ArrayList<PmAppFile>();

    public boolean isPlayMe() {
        return PLAY_ME.equals(AppType);
    }

    public boolean isYamaha() {
        return YAMAHA.equals(AppType);
    }

    public boolean isPickUp() {
        return PICK_UP.equals(AppType);
    }

    public boolean isTvAdvisor() {
        return TV_ADVISOR.equals(AppType);
    }

    /**
     * The JSON object inside AppPacketJson, from its first "{" to its last "}".
     */
    public String getRawJson() {
        // "var s = {\"a\":1};" gives {"a":1}. Without a "{" the substring call throws, and getLogo
        // turns that into null.
        return AppPacketJson.substring(AppPacketJson.indexOf("{"), AppPacketJson.lastIndexOf("}") + 1);
    }

    /**
     * Absolute path of the button icon in the packet folder.
     */
    public String getButtonIconPath() {
        return AppsHelper.getAppPacketPath(this) + ButtonIcon._Name;
    }

    /**
     * The packet file whose name the app's JSON gives as "Logo", or null.
     */
    public PmAppFile getLogo() {
        try {
            // A missing "Logo" object or "Name" key throws here and is caught below, so the result
            // is null.
            JsonObject logo = JsonParser.parseString(getRawJson()).getAsJsonObject().getAsJsonObject("Logo");
            String name = logo.get("Name").getAsString();
            // Packet files are searched before packet objects, so a name found in both lists
            // resolves to the file entry.
            for (PmAppFile file : AppPacketFiles)
                if (name.equals(file._Name)) return file;
            for (PmAppFile file : AppPacketObjects)
                if (name.equals(file._Name)) return file;
        } catch (Exception e) {
        }
        return null;
    }
}
