/*
 * Keeps the list of CountMe records as JSON in the app-private file CountMeJson.txt. SaveJson
 * serializes the whole object with Gson and replaces the file's content. ReadJson rebuilds the
 * object from the text that ReadFile returns. Write failures are printed, and read failures leave
 * an empty string.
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

public class CountMeJson {

    public ArrayList<CountMe> CountMeList = new ArrayList<CountMe>();

    public void SaveJson(Context context) {
        Gson gson = new Gson();
        String json = gson.toJson(this);

        try {
            // MODE_PRIVATE truncates the file, so records not in CountMeList at save time are gone
            // from it.
            FileOutputStream fOut = context.openFileOutput("CountMeJson.txt", Context.MODE_PRIVATE);
            fOut.write(json.getBytes());
            fOut.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static CountMeJson ReadJson(Context context) {
        String json = ReadFile("CountMeJson.txt", context);
        Gson gson = new Gson();
        // Before any save the file is absent, ReadFile returns an empty string, and fromJson
        // returns null rather than an empty list.
        return gson.fromJson(json, CountMeJson.class);
    }
    public static String ReadFile(String file, Context context) {
        String ret = "";
        try {
            // When the file is absent this throws FileNotFoundException, which the IOException
            // catch absorbs.
            FileInputStream inputStream = context.openFileInput(file);
            if ( inputStream != null ) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();

                // Each line gets a newline appended, because readLine removes line terminators.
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
