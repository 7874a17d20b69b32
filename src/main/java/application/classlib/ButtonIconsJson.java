/*
 * Persists a list of button icons as JSON in the app-private file ButtonIcons.txt. SaveJson
 * serializes the whole object with Gson and overwrites that file. ReadJson reads it back through
 * ReadFile and lets Gson rebuild the object. Write errors are printed rather than thrown, and read
 * errors produce an empty string.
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

public class ButtonIconsJson {
    public ArrayList<ButtonIcon> _ButtonIcons = new ArrayList<ButtonIcon>();

    public void SaveJson(Context context) {
        Gson gson = new Gson();
        String json = gson.toJson(this);

        try {
            FileOutputStream fOut = context.openFileOutput("ButtonIcons.txt", Context.MODE_PRIVATE);
            // MODE_PRIVATE replaces any earlier content, so each save holds the whole current
            // list.
            fOut.write(json.getBytes());
            fOut.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing file gives an empty string, and Gson returns null for empty input, so callers get
     * null before the first save.
     */
    public static ButtonIconsJson ReadJson(Context context) {
        String json = ReadFile("ButtonIcons.txt", context);
        Gson gson = new Gson();
        return gson.fromJson(json, ButtonIconsJson.class);
    }
    public static String ReadFile(String file, Context context) {
        String ret = "";
        try {
            // A missing file makes openFileInput throw FileNotFoundException, an IOException; it
            // is caught below, so the empty default is returned.
            FileInputStream inputStream = context.openFileInput(file);
            if ( inputStream != null ) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();

                // readLine strips line endings, so each line is appended again with a newline and
                // the text ends with one.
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
