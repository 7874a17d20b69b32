/*
 * Describes one device with string fields, a display name, a position number and an isNew flag.
 * The copy constructor and cloneList produce copies whose fields can be reassigned without
 * touching the source. ReadXml builds a device from the private file Device.txt with XStream, and
 * returns null when that file does not exist.
 */
package application.classlib;

import android.content.Context;

import application.helpers.PmHelper;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class Device {
    public String _ID;
    public String _OsID;
    public String _BrandID;
    public String _Name;
    public String _Active;
    public String _Code;
    public String _Description;
    public String _Price;
    public String _SpotName;
    public String _DisplayName;

    /**
     * Returns only _DisplayName, not _Name, and returns null when no display name is set.
     */
    public String toString(){
        return _DisplayName;
    }

    public boolean isNew;
    public int _PositionNo;

    public Device () {}

    /**
     * Copy constructor. It copies every field; strings are immutable, so the copies are
     * independent.
     */
    public Device (Device device) {
        _ID = device._ID;
        _Name = device._Name;
        _OsID = device._OsID;
        _BrandID = device._BrandID;
        _Active = device._Active;
        _Code = device._Code;
        _Description = device._Description;
        _Price = device._Price;
        _SpotName = device._SpotName;
        _PositionNo = device._PositionNo;
        isNew = device.isNew;
        _DisplayName = device._DisplayName;
    }

    /**
     * Creates a list with the source size as capacity and fills it with copy-constructed devices
     * in the same order. A null list, or a null element, throws NullPointerException.
     */
    public static ArrayList<Device> cloneList (ArrayList<Device> list) {
        ArrayList<Device> clone = new ArrayList<Device>(list.size());
        for (Device item : list) {
            clone.add(new Device(item));
        }
        return clone;
    }

    public static Device ReadXml(Context context){
        // Checking first means a missing file returns null instead of feeding an empty string to
        // the XML parser.
        boolean fileExists = PmHelper.FileExist("Device.txt", context);
        if(fileExists) {
            XStream xstream = new XStream(new DomDriver());
            // Only this class is allowed besides XStream's default types, so the file cannot make
            // XStream build any other class.
            xstream.allowTypes(new Class[]{Device.class});
            String xml = ReadFile("Device.txt", context);

            // The alias maps a root element named Device to this class, and must be registered
            // before fromXML runs.
            xstream.alias("Device", Device.class);

            // Parse and conversion exceptions from fromXML are not caught here and propagate to
            // the caller.
            return (Device) xstream.fromXML(xml);
        }
        else{
            return null;
        }
    }

    /**
     * Returns the file text with a newline after each line, or an empty string on any I/O error,
     * including a missing file.
     */
    private static String ReadFile(String file, Context context) {
        String ret = "";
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

}
