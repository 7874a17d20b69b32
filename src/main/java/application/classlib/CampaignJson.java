/*
 * Stores the campaign list as JSON in the app-private file CampaignJson.txt. SaveJson turns this
 * object into JSON with Gson and overwrites the file. ReadJson reads the file back via ReadFile
 * and deserializes it. Save failures are printed, and read failures fall back to an empty string.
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
import java.util.ArrayList;

public class CampaignJson {
    public ArrayList<Campaign> _Campaigns = new ArrayList<Campaign>();

    public void SaveJson(Context context) {
        Gson gson = new Gson();
        String json = gson.toJson(this);

        try {
            // Opening in MODE_PRIVATE truncates the file, so a save always replaces every stored
            // campaign.
            FileOutputStream fOut = context.openFileOutput("CampaignJson.txt", Context.MODE_PRIVATE);
            fOut.write(json.getBytes());
            fOut.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static CampaignJson ReadJson(Context context) {
        String json = ReadFile("CampaignJson.txt", context);
        Gson gson = new Gson();
        // With no file yet, ReadFile returns an empty string and fromJson yields null.
        // Content.getOverlay guards against this null.
        return gson.fromJson(json, CampaignJson.class);
    }
    public static String ReadFile(String file, Context context) {
        String ret = "";
        // try-with-resources closes the stream even when reading throws. A missing file throws
        // FileNotFoundException, which the IOException catch absorbs.
        try (FileInputStream inputStream = context.openFileInput(file)) {
            if ( inputStream != null ) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();

                // Lines are joined with a newline after each one, because readLine drops the
                // original line breaks.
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
}
