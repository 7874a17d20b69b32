/*
 * Locates, reads and writes per-app packet files under the app's internal files directory, laid
 * out as files/apps/<PacketID>/ with appJson.js inside and an appPacketFiles subfolder.
 * saveAppJson writes a PmApp's AppPacketJson to that JSON path, and ReadAppJson reads it back
 * through ReadFile. Both build the path from getAppPacketPath, so they always agree on it.
 * appExistsInList looks up an app by packet id.
 */
package application.helpers;

import android.content.Context;

import application.classlib.Apps.PmApp;
import application.productmedev.MyApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class AppsHelper {

    public static String AppsFolderName = "apps";
    public static String appJsonName = "appJson.js";
    public static String AppTemplateFiles = "appTemplateFiles";
    public static String AppPacketFiles = "appPacketFiles";
    public static String AppDataObjectFiles = "appObjectDataFiles";


    /**
     * Joins lines without separators, so line breaks are lost; returns the empty string if the
     * file is missing or any read fails.
     */
    public static String ReadFile(String mPath,Context cxt) {
        String fileContent = "";
        File f = new File(mPath);
        try (FileInputStream fis = new FileInputStream(f)) {
            InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
            BufferedReader bufferedReader = new BufferedReader(isr);
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line);
            }
            fileContent = sb.toString();
        } catch (IOException e) {

        }
        return fileContent;
    }

    public static String ReadAppJson(Context cxt, PmApp _app){
        String JsData = "";
        try{
            JsData = ReadFile(AppsHelper.getAppPacketPath(_app) + AppsHelper.appJsonName,cxt);
        }
        catch (Exception e){
            JsData = "";
        }
        return JsData;
    }

    /**
     * Creates the folder and file as needed and overwrites any earlier content; returns false on
     * any exception, such as a null AppPacketJson.
     */
    public static boolean saveAppJson(PmApp _app){
        boolean success = false;
        try {
            File AppFolder = new File(AppsHelper.getAppPacketPath(_app));
            if (!AppFolder.exists())
                AppFolder.mkdirs();

            File jsonFile = new File(AppsHelper.getAppPacketPath(_app) + AppsHelper.appJsonName);
            if (!jsonFile.exists())
                jsonFile.createNewFile();

            FileOutputStream fos  = new FileOutputStream(jsonFile);
            fos.write(_app.AppPacketJson.getBytes());
            fos.close();
            success = true;
        } catch (Exception e) { }

        return success;
    }

    public static String getAppPacketFilesPath(PmApp _app){
        return MyApplication.getAppCxt().getFilesDir().getAbsolutePath() + "/" + AppsFolderName + "/" + _app.PacketID + "/" + AppsHelper.AppPacketFiles + "/";
    }
    public static String getAppPacketPath(PmApp _app){
        return MyApplication.getAppCxt().getFilesDir().getAbsolutePath() + "/" + AppsFolderName + "/" + _app.PacketID + "/";
    }

    /**
     * Linear scan that returns the first app whose PacketID equals Id, or null; Id must not be
     * null because equals is called on it.
     */
    public static PmApp appExistsInList(ArrayList<PmApp> _apps, String Id){
        for(PmApp app : _apps)
            if(Id.equals(app.PacketID))
                return app;

        return null;
    }
}
