package application.classlib.Apps;

import android.content.Context;

import application.classlib.CampaignJson;

import com.google.gson.Gson;

import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * Keeps the app list of a content or campaign as JSON in "<name>_AppsJson.txt" in private storage.
 */
public class AppsJson {
    /**
     * Static, so Gson leaves it out of the file, which holds only {"Apps":[...]}.
     */
    public static String AppsJsonFilename = "AppsJson.txt";

    public ArrayList<PmApp> Apps = new ArrayList<PmApp>();

    /**
     * name is given without the trailing "_" (e.g. "Content"), which is added here. Returns false
     * when the file can't be written.
     */
    public boolean SaveJson(Context context, String name) {
        Gson gson = new Gson();
        String json = gson.toJson(this);

        try {
            // MODE_PRIVATE replaces any earlier file of the same name. It does not append.
            FileOutputStream fOut = context.openFileOutput(name + "_" + AppsJsonFilename, Context.MODE_PRIVATE);
            fOut.write(json.getBytes());
            fOut.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * prefix is given with its "_" (e.g. "Content_"). May return null when the file is missing or
     * empty.
     */
    public static AppsJson ReadJson(Context context, String prefix) {
        // SaveJson(context, "Content") and ReadJson(context, "Content_") both reach
        // "Content_AppsJson.txt".
        String json = CampaignJson.ReadFile(prefix + AppsJsonFilename, context);
        Gson gson = new Gson();
        return gson.fromJson(json, AppsJson.class);
    }
}
