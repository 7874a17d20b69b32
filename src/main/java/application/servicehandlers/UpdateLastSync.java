/*
 * Sends an update-last-synced-timestamp request on a background thread and reports whether the
 * server answered "true". doInBackground asks ServerLib which server to use. It then either posts
 * the request's JSON under the key "data" to the local server's address, or wraps the same JSON in
 * a SOAP 1.1 call to the shared cloud service. Both routes build the same request from the first
 * three execute arguments and the Environment string resource. Failures inside each route become
 * false, and onPostExecute ignores the result.
 */
package application.servicehandlers;

import RalvoNor.UpdateLastSyncedTimestampRequest;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;

import application.productmedev.R;
import application.services.ProductMeService;

import java.util.HashMap;

import networking.ServerLib;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class UpdateLastSync extends AsyncTask<String, Integer, Boolean> {

	Context context;
	String Url;

	public UpdateLastSync(Context _context) {
		this.context = _context;
	}

	@Override
	protected Boolean doInBackground(String... params) {

		try {

			// A true result from checkBestServer selects the local route. An exception thrown
			// outside the routes' own try blocks, such as fewer than three params reaching
			// callCloud, lands in the catch below and yields null rather than false.
			return ServerLib.checkBestServer() ? callLocal(params)
					: callCloud(params);

		} catch (Exception e) {
		}

		return null;
	}

	private boolean callLocal(String... params) {

		try {

			Resources resources = context.getResources();

			String environment = String.format(resources.getString(R.string.Environment));

			String soapAction = "/updateLastSyncedTimestamp";

			// call and parameters
			HashMap<String, String> HmServerCallingPram = new HashMap<String, String>();

			// The first constructor argument is fixed at "0". params needs at least three values;
			// otherwise the index throws inside this try and the route returns false.
			UpdateLastSyncedTimestampRequest req = new UpdateLastSyncedTimestampRequest(String.valueOf(0), params[0], params[1], params[2], environment);
			HmServerCallingPram.put("data", req.getJson());

			String url = ProductMeService.bestServerAddress.ip + soapAction;

			String res = ServerLib.callWebService(url, HmServerCallingPram, true);

			if (res != null && !res.equals("") && res.equals("true")){
				return true;
			}
		} catch (Exception e) {
		}

		return false;
	}
	
	private boolean callCloud(String... params) {
		
		SoapObject soapRequest = null;
		SoapSerializationEnvelope envelope = null;
		
		Resources resources = context.getResources();

		String serverUrlShared = String.format(resources.getString(R.string.ServerUrlShared));
		String environment = String.format(resources.getString(R.string.Environment));
		String url = serverUrlShared + "ClientService.asmx";
		String soapAction = "http://soapservice.example/UpdateLastSyncedTimestamp";
		String soapMethod = "UpdateLastSyncedTimestamp";

		soapRequest = new SoapObject("http://soapservice.example/",
				soapMethod);
		
		UpdateLastSyncedTimestampRequest req = new UpdateLastSyncedTimestampRequest(String.valueOf(0), params[0], params[1], params[2], environment);
		soapRequest.addProperty("data", req.getJson());

		envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		// dotNet makes ksoap2 write the envelope in the form .NET ASMX services expect.
		envelope.dotNet = true;

		envelope.setOutputSoapObject(soapRequest);

		HttpTransportSE androidHttpTransport = new HttpTransportSE(url);

		try {
			// As on the local route, only a response of exactly "true" counts as success.
			androidHttpTransport.call(soapAction, envelope);

			// String.valueOf turns a null response into "null", so a missing response counts as
			// failure instead of throwing.
			return "true".equals(String.valueOf(envelope.getResponse()));
			
		} catch (Exception e) {
			
		}

		return false;
	}

	@Override
	protected void onPostExecute(Boolean result) {
	}

}
