/*
 * Uploads every file under a per-folder directory in the app's private storage to a SOAP web
 * service, and deletes each file the server reports as stored. doInBackground builds the directory
 * path and lets listf gather all files in it and its subdirectories. It then calls UploadFile once
 * per file. UploadFile reads the file, Base64-encodes it, and wraps it in a JSON request with the
 * user's branch, the folder name and the environment before sending. A file whose upload fails
 * stays on disk, so a later run lists and sends it again.
 */
package application.servicehandlers;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;

import application.classlib.FileObj;
import application.classlib.FilesUploadRequest;
import application.classlib.FilesUploadResponse;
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

public class UploadFilesHandlerAsync extends AsyncTask<String, Integer, String> {

	Context context;
	String FolderName;
	public static String CAMERA_HTML_IMAGES_FOLDER_NAME = "CameraHtmlImgs";

	Gson gson;
	
	public UploadFilesHandlerAsync(Context _context, String folderName) {
		context = _context;
		FolderName = folderName;
	}


	@Override
	protected String doInBackground(String... params) {

		try {

			
			gson = new Gson();
			
			// For FolderName "abc" the directory is filesDir/CameraHtmlImgs/abc_FINAL.
			String DIR = context.getFilesDir() + "/" + CAMERA_HTML_IMAGES_FOLDER_NAME + "/" + FolderName + "_FINAL";
			
			
			ArrayList<String> filesArray = new ArrayList<String>();
			
			listf(DIR, filesArray);
			
			// Uploads run one after another on this background thread. An empty directory sends
			// nothing and still returns the empty string.
			if(filesArray.size() > 0){
				for(String file : filesArray){
					UploadFile(file, FolderName);
				}
			}
			
			
			return "";

		} catch (Exception e) {
		}

		return null;
	}
	
	
	
	public void UploadFile(String file, String folderName) {

		Resources resources = context.getResources();
		String environment = String.format(resources.getString(R.string.Environment));
		// Unlike the other handlers, this method posts to this fixed base address rather than the
		// ServerUrlShared resource.
		String serverUrlShared = "http://jobs-service.example/webservices/jobs/";

		String Url = serverUrlShared + "CommonServices.asmx";
		String soapAction = "http://soapservice.example/UploadFiles";
		String soapMethod = "UploadFiles";

		SoapObject soapRequest = new SoapObject("http://soapservice.example/", soapMethod);
		gson = new Gson();

		try {
			
			FilesUploadRequest uploadRequest = new FilesUploadRequest();
			FileObj fob = new FileObj();
			// The whole file is read into memory and encoded before sending, so memory use grows
			// with file size; Base64 adds about a third.
			fob.Base64ByteArray = fileToBase64(file);
			fob.Name = new File(file).getName();
			uploadRequest.File = fob;
			uploadRequest.BranchID = MyApplication.getPmUser()._BranchID;
			uploadRequest.FolderName = folderName;
			uploadRequest.Environment = environment;
			
			
			
			soapRequest.addProperty("data", gson.toJson(uploadRequest));
	
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(soapRequest);
			HttpTransportSE androidHttpTransport = new HttpTransportSE(Url);
	
			try {
				androidHttpTransport.call(soapAction, envelope);
				String result;
	
				// The first property of the response body is a JSON string, parsed below as
				// FilesUploadResponse.
				result = ((SoapObject)envelope.bodyIn).getProperty(0).toString();
	
				if (result != null) {
	
					FilesUploadResponse r = gson.fromJson(result, FilesUploadResponse.class);
					// Only a response whose Succedded flag is true deletes the local file. On any
					// other answer, or on an exception, the file is kept for the next run.
					if(r.Succedded){
						deleteFile(file);
					}
					
				}
	
			} catch (Exception e) {
	
			}
	
		} catch (Exception e) {
	
		}
	}
	
	
	public void deleteFile(String path) {
		File file = new File(path);
		if (file.exists())
			file.delete();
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
	 * Recursively appends the absolute path of each regular file under directoryName to files,
	 * depth-first. A missing directory is first created with read, write and execute opened to all
	 * users, so its listing adds nothing.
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
