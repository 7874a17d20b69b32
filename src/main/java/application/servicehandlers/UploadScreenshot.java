/*
 * Uploads the screenshot.jpeg file from the app's private storage to the shared client SOAP
 * service on a background thread. doInBackground Base64-encodes the file and sends it as JSON. The
 * request also carries the file's last-modified time, the user's branch and company IDs, the
 * device ID, the environment and a name read from preferences. The task returns the empty string
 * once the call completes and the response body has been read. It returns null when anything
 * throws, such as a missing screenshot file, and onPostExecute ignores the result.
 */
package application.servicehandlers;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;

import application.classlib.FileObj;
import application.classlib.UploadScreenshotRequest;
import application.helpers.PDec;
import application.helpers.Prefs;
import application.productmedev.MyApplication;
import application.productmedev.R;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.kobjects.base64.Base64;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class UploadScreenshot extends AsyncTask<String, Integer, String> {

	Context context;
	
	public UploadScreenshot(Context _context) {
		context = _context;
	}


	@Override
	protected String doInBackground(String... params) {

		Resources resources = context.getResources();

		String serverUrlShared = String.format(resources.getString(R.string.ServerUrlShared));
		String environment = String.format(resources.getString(R.string.Environment));
		String Url = serverUrlShared + "ClientService.asmx";
		String soapAction = "http://soapservice.example/UploadScreenshot";
		String soapMethod = "UploadScreenshot";

		SoapObject soapRequest = new SoapObject("http://soapservice.example/", soapMethod);

		try {
			
			String screenshotPath = context.getFilesDir() + "/" + "screenshot.jpeg";
			
			File screenShotFile = new File(screenshotPath);
			
			// Falls back to an empty name when the preference has not been set.
			String cntName = Prefs.getString(PDec.SCREENSHOT_CNTNAME, "");
			
			UploadScreenshotRequest uploadRequest = new UploadScreenshotRequest();
			FileObj fob = new FileObj();
			fob.Base64ByteArray = fileToBase64(screenshotPath);
			
			fob.Name = screenShotFile.getName();
			uploadRequest.File = fob;
			// lastModified gives milliseconds since the epoch, or 0 when the file does not exist
			// or cannot be read.
			uploadRequest.Timestamp = screenShotFile.lastModified();
			uploadRequest.BranchID = MyApplication.getPmUser()._BranchID;
			uploadRequest.DeviceID = MyApplication.getDevice()._ID;
			uploadRequest.CompanyID = MyApplication.getPmUser()._CompanyID;
			uploadRequest.Environment = environment;
			uploadRequest.CntName = cntName;
			
			soapRequest.addProperty("data", new Gson().toJson(uploadRequest));
	
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(soapRequest);
			HttpTransportSE androidHttpTransport = new HttpTransportSE(Url);
	
			androidHttpTransport.call(soapAction, envelope);
	
			((SoapObject)envelope.bodyIn).getProperty(0).toString();
			
			return "";

		} catch (Exception e) {
		}

		return null;
	}
	
	public static String fileToBase64(String path) throws IOException {
		return Base64.encode(fileToByteArray(path));
	}

	/**
	 * Allocates an array sized by File.length() and fills it with a single read call.
	 */
	public static byte[] fileToByteArray(String path) throws IOException {
		File file = new File(path);

		int size = (int) file.length();
		byte[] bytes = new byte[size];
		FileInputStream fin = new FileInputStream(file);
		fin.read(bytes);
		fin.close();
		return bytes;
	}
	
	/**
	 * Recursively appends the absolute path of each regular file under directoryName to files. A
	 * missing directory is created first with permissions opened to all users.
	 */
	public void listf(String directoryName, ArrayList<String> files) {
		File directory = new File(directoryName);

		if (!directory.exists()) {
			directory.mkdirs();
			directory.setReadable(true, false);
			directory.setWritable(true, false);
			directory.setExecutable(true, false);
		}

		// get all the files from a directory
		File[] fList = directory.listFiles();
		for (File file : fList) {
			if (file.isFile()) {
				files.add(file.getAbsolutePath());
			} else if (file.isDirectory()) {
				listf(file.getAbsolutePath(), files);
			}
		}
	}

	@Override
	protected void onPostExecute(String result) {
	}
}
