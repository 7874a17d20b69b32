/*
 * Keeps a list of questionnaire results and saves it as Gson JSON in the private app file
 * QuestResultJson.txt. ReadJson reads that file back through ReadFile.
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

public class QuestResultJson {

	public QuestResultJson(){

	}
        
        public ArrayList<QuestResult> _QuestResults = new ArrayList<QuestResult>();
        
        /**
         * Overwrites the file with the whole list each time it is called. Errors are printed and
         * not rethrown, so callers cannot tell that a save failed.
         */
        public void SaveJson(Context cxt){
            
            Gson gson = new Gson();
            String jsonString = gson.toJson(this);
            
            FileOutputStream outputStream;
            try {
                outputStream = cxt.openFileOutput("QuestResultJson.txt", Context.MODE_PRIVATE);
                // getBytes uses the platform default charset, while ReadFile decodes UTF-8; on
                // Android the default charset is UTF-8.
                outputStream.write(jsonString.getBytes());
                outputStream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            
        }
        
         /**
          * Returns null when the file is missing or empty. In that case ReadFile yields an empty
          * string, which Gson parses as null.
          */
         public static QuestResultJson ReadJson(Context cxt) {
        
            String fileString = ReadFile("QuestResultJson.txt", cxt);
           
           Gson gson = new Gson();
           
            return gson.fromJson(fileString, QuestResultJson.class);
        }

        
        public static String ReadFile(String fileName, Context context) {
        try {
            FileInputStream fIn = context.openFileInput(fileName);
            InputStreamReader isr = new InputStreamReader(fIn, "UTF-8");
            BufferedReader bufferedReader = new BufferedReader(isr);
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // Each line gets a trailing newline added, which JSON parsing ignores.
                sb.append(line).append("\n");
            }
            return sb.toString();
        }
            
            catch (IOException e) {
                return "";
            }
        }
}
