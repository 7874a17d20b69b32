/*
 * Holds per-content feature and display settings. Most are strings, read as booleans through small
 * getters. SaveJson writes the object as JSON to a private file named contentName followed by
 * ContentSettings.txt. ReadJson reads that same name back with Gson, so both calls must receive
 * the same contentName. Each getter applies Boolean.parseBoolean to its string field. That yields
 * true only for "true" in any letter case, and false for null or any other text.
 */
package application.classlib;

import android.content.Context;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class ContentSettings {
    public String _HasDefaultContent;
    public String _HasTryMe;
    public String _HasCallAssistant;
    public String _HasAnimations;
    public String _HasSocialMe;
    public String _SocialMeTime;
    public String _TryMeTime;
    public String _Youtube;
    public String _Eshop;
    public String _Facebook;
    public String _GooglePlus;
    public String _WebPage;
    public String _Twitter;
    public String _IsStreamServer;
    public String _IsStreamSlave;
    public String _NtpVideoSync;
    public String _FirstTouch;
    public String _FirstTouchAppPacketID;
    public String _FirstTouchExternalApp;
    /**
     * A real int, so Gson fills it directly; when it is absent from the JSON it stays 0.
     */
    public int _FirstPageTimeout;
    public String _HideButtons;
    public String _ContentName;

    /**
     * A real boolean, unlike the string flags, so it needs no parsing getter and defaults to
     * false.
     */
    public boolean _HdmiInputSelected;

    public void SaveJson(Context context, String contentName) {
        Gson gson = new Gson();
        String json = gson.toJson(this);

        try {
            // For example, contentName "Promo" writes PromoContentSettings.txt, replacing any
            // earlier file of that name.
            FileOutputStream fOut = context.openFileOutput(contentName + "ContentSettings.txt", Context.MODE_PRIVATE);
            fOut.write(json.getBytes());
            fOut.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static ContentSettings ReadJson(Context context, String contentName) {
        String json = ReadFile(contentName + "ContentSettings.txt", context);
        Gson gson = new Gson();
        // Returns null when no file exists for this content name, because ReadFile then returns an
        // empty string.
        return gson.fromJson(json, ContentSettings.class);
    }
    public static String ReadFile(String file, Context context) {
        String ret = "";
        // A missing file makes openFileInput throw; the catch below absorbs it and the empty
        // default is returned.
        try (FileInputStream inputStream = context.openFileInput(file)) {
            if ( inputStream != null ) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();

                while((receiveString = bufferedReader.readLine()) != null ) {
                    stringBuilder.append(receiveString);
                    stringBuilder.append("\n");
                }
                inputStream.close();
                ret = stringBuilder.toString();
            }
        } catch (IOException e) {
        }
        return ret;
    }

    public boolean isStreamServer() {
        boolean hasStreamServer = false;
        try {
            // For example, "TRUE" gives true, while "yes", "1" or null give false.
            hasStreamServer = Boolean.parseBoolean(_IsStreamServer);
        } catch (Exception e) { }
        return hasStreamServer;
    }
    public boolean isStreamSlave() {
        boolean hasStreamSlave = false;
        try {
            hasStreamSlave = Boolean.parseBoolean(_IsStreamSlave);
        } catch (Exception e) { }
        return hasStreamSlave;
    }
    public boolean ntpVideoSync() {
        boolean hasNtpVideoSync = false;
        try {
            hasNtpVideoSync = Boolean.parseBoolean(_NtpVideoSync);
        } catch (Exception e) { }
        return hasNtpVideoSync;
    }

    /**
     * Follows the same rule as the stream getters: only a case-insensitive "true" gives true.
     */
    public boolean hasDefaultContent() {
        boolean hasDefaultContent = false;
        try {
            hasDefaultContent = Boolean.parseBoolean(_HasDefaultContent);
        } catch (Exception e) { }
        return hasDefaultContent;
    }

    public boolean hasTryMe() {
        boolean hasTryMe = false;
        try {
            hasTryMe = Boolean.parseBoolean(_HasTryMe);
        } catch (Exception e) { }
        return hasTryMe;
    }

    public boolean hasCallAssistant() {
        boolean hasCallAssistant = false;
        try {
            hasCallAssistant = Boolean.parseBoolean(_HasCallAssistant);
        } catch (Exception e) { }
        return hasCallAssistant;
    }

    public boolean hasAnimations() {
        boolean hasAnimations = false;
        try {
            hasAnimations = Boolean.parseBoolean(_HasAnimations);
        } catch (Exception e) { }
        return hasAnimations;
    }

    /**
     * A null _HasSocialMe, as when the key was absent from the JSON, reads as false.
     */
    public boolean hasSocialMe() {
        boolean hasSocialMe = false;
        try {
            hasSocialMe = Boolean.parseBoolean(_HasSocialMe);
        } catch (Exception e) { }
        return hasSocialMe;
    }

}
