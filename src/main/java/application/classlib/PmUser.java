package application.classlib;

import android.content.Context;

import application.helpers.PmHelper;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * User profile read back from XML in private storage. _Password is stored there as text.
 */
public class PmUser {
	
	public PmUser(){
		
	}
	
	public String _ID;
	public String _CompanyID;
	public String _CompanyTitle; 
	public String _CountryID;
	public String _CountryName; 
	public String _BranchID; 
	public String _BranchName; 
	public String _UserName; 
	public String _Password; 
	public String _Potato;
	public String _PotatoVersion; 
	
	//==============================================
	// Reading from xml
	//==============================================
	
		
	//Reads the user from its xml file
	public static PmUser ReadXml(Context context){
		// Returns null when the file does not exist.
		if (PmHelper.FileExist("PmUser.txt", context)) {
			//Create an Xstream Object with a DomDriver
			XStream xstream = new XStream(new DomDriver());
            // Only this class is allowed besides XStream's default types, so the file cannot make
            // XStream build any other class.
            xstream.allowTypes(new Class[]{PmUser.class});
			
			//Read xml string from the previously created text file			
			String xmlText = ReadFile("PmUser.txt", context);			
			
			//Tell Xstream Object what to expect when readding the xml			
			xstream.alias("PmUser",PmUser.class);		
			
			//Create a PmUser object from the xml 
			return (PmUser)xstream.fromXML(xmlText);
		}else{ 
			return null;
		}
	}
	//Used to read the files from internalmemory
	private static String ReadFile(String fileName, Context context) {
        try (FileInputStream fIn = context.openFileInput(fileName)) {
            InputStreamReader isr = new InputStreamReader(fIn, "UTF-8");
            BufferedReader bufferedReader = new BufferedReader(isr);
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            return sb.toString();
        }
        catch (IOException e) {
            // A read error yields "", and XStream then fails to parse it.
            return "";
        }
    }
		
		

}
