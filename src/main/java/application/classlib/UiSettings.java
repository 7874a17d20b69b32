/*
 * Serializes this object to XML with XStream and writes it to app-private storage as the given
 * prefix plus "UiSettings.txt", replacing any earlier file.
 */
package application.classlib;

import android.content.Context;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.security.AnyTypePermission;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Look-and-feel settings of a content or campaign, persisted as XML in "<prefix>UiSettings.txt".
 */
public class UiSettings {

	public void SaveXml(Context context, String notificationName) {
		XStream xstream = new XStream(new DomDriver());
		xstream.addPermission(AnyTypePermission.ANY);
		// The alias gives the root element the short name UiSettings rather than the full class
		// name, so a reader needs the same alias.
		xstream.alias("UiSettings", UiSettings.class);
		String strXml = xstream.toXML(this);

		String fileName = notificationName + "UiSettings.txt";
		try {
			FileOutputStream outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			outputStream.write(strXml.getBytes());
			outputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
