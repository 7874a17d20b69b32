package application.classlib;

import android.content.Context;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.security.AnyTypePermission;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * A list of Media persisted as XML in private app storage.
 */
public class MediaXml {

	public void SaveXml(Context context, String notificationName) throws IOException {
		//Create a new XStream with a domDriver
		XStream xstream = new XStream(new DomDriver());
        // Lifts XStream's type restrictions, so any class named in the XML can be instantiated.
        xstream.addPermission(AnyTypePermission.ANY);
		xstream.alias("FileXml", MediaXml.class);
		//Create an XML from the Xstream Object
		//noinspection UnnecessaryLocalVariable
		String strXml = xstream.toXML(this);

		//Create a textfile to hold the Xml String.
		String fileName = notificationName + "Files.txt";
		FileOutputStream outputStream;
		try {
			// MODE_PRIVATE overwrites any existing file.
			outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			outputStream.write(strXml.getBytes());
			outputStream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Never returns null. Any read or parse failure yields an empty MediaXml.
	 */
	public static MediaXml ReadXml(Context context, String notificationName) {
		//Create an Xstream Object with a DomDriver
		MediaXml mediaXml;
		try {
			XStream xstream = new XStream(new DomDriver());
			// Only the types this class writes are allowed besides XStream's default types.
			xstream.allowTypes(new Class[]{MediaXml.class, Media.class});
			//Read xml string from the previously created text file
			String xmlText = ReadFile(notificationName + "Files.txt", context);
			//Tell Xstream Object what to expect when readding the xml
			xstream.alias("FileXml", MediaXml.class);
			//Create a MediaXml object from the xml
			mediaXml = (MediaXml) xstream.fromXML(xmlText);
		} catch (Exception e) {
			mediaXml = new MediaXml();
		}
		return mediaXml;
	}

	//Used to read the files from internalmemory
	private static String ReadFile(String fileName, Context context) {
		try (FileInputStream fIn = context.openFileInput(fileName)) {
			InputStreamReader isr = new InputStreamReader(fIn, "UTF-8");
			BufferedReader bufferedReader = new BufferedReader(isr);
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				// Line breaks are normalized to "\n", which XML parsing tolerates.
				sb.append(line).append("\n");
			}
			return sb.toString();
		} catch (IOException e) {
			// A missing file returns "", which then fails parsing and falls back to an empty
			// instance.
			return "";
		}
	}

	public ArrayList<Media> _Files = new ArrayList<Media>();
}
