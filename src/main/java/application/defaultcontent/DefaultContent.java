/*
 * Holds a string and a list of TemplateFile entries and stores them as one Gson-encoded JSON
 * document in the app-private file DefaultContent.txt. SaveJson serializes every public field of
 * this object and overwrites the file. ReadJson checks that the file exists, reads it back through
 * ReadFile and deserializes a new instance, returning null when no file exists.
 */
package application.defaultcontent;

import android.content.Context;

import application.helpers.PmHelper;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class DefaultContent {
    public String _JsData;
    public ArrayList<TemplateFile> _TemplateFiles = new ArrayList<>();

    public DefaultContent() { }

    public void SaveJson(Context cxt){
        Gson gson = new Gson();
        String JsonStr = gson.toJson(this);
        FileOutputStream fos;
        try {
            fos = cxt.openFileOutput("DefaultContent.txt", Context.MODE_PRIVATE);
            // Open or write failures are only printed, so a caller cannot tell whether the file
            // was saved.
            fos.write(JsonStr.getBytes());
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {e.printStackTrace();}

    }

    public static DefaultContent ReadJson(Context cxt){

        if (PmHelper.FileExist("DefaultContent.txt",cxt)) {
            String json = ReadFile("DefaultContent.txt", cxt);
            Gson gson = new Gson();
            return gson.fromJson(json, DefaultContent.class);
        } else
            return null;
    }

    public static String ReadFile(String filePath,Context cxt) {
        String fileContent = "";
        try (FileInputStream fis = cxt.openFileInput(filePath)) {
            InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
            BufferedReader bufferedReader = new BufferedReader(isr);
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            fileContent = sb.toString();
        } catch (IOException e) { }
        return fileContent;
    }
}
