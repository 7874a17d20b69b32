/*
 * Asks the shared client SOAP service to activate a TV advisor license, then reports the outcome
 * to the license page. The constructor captures the context, the license ID and the page.
 * doInBackground builds the request and makes the blocking network call off the UI thread.
 * onPostExecute then delivers a single Boolean to the page on the UI thread.
 */
package application.servicehandlers;

import android.content.Context;
import android.os.AsyncTask;

import application.classlib.Apps.TvAdvisor.ActivateTvAdvisorLicenseRequest;
import application.productmedev.R;
import application.productmedev.TvAdvisorLicensePage;
import application.tvadvisor.TvAdvisorHelper;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class ActivateTvAdvisorLicense extends AsyncTask<String, Void, Boolean> {

    Context context;
    String LicenseID;
    TvAdvisorLicensePage myPage;

    public ActivateTvAdvisorLicense(Context ctx, String licenseID, TvAdvisorLicensePage page) {
        context = ctx;
        LicenseID = licenseID;
        myPage = page;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        // The endpoint is the shared-server base string resource with the service file name
        // appended directly, so no separator is added here.
        String url = context.getResources().getString(R.string.ServerUrlShared) + "ClientService.asmx";
        SoapObject soapObject = new SoapObject("http://soapservice.example/", "ActivateTvAdvisorLicense");
        // REQUEST MODEL
        ActivateTvAdvisorLicenseRequest req = new ActivateTvAdvisorLicenseRequest();
        req.Environment = context.getResources().getString(R.string.Environment);
        req.LicenseID = LicenseID;
        // The license key is not passed in by the caller; TvAdvisorHelper derives it from the
        // context at call time.
        req.LicenseKey = TvAdvisorHelper.GetKeyForTvAdvisorLicense(context);
        // The whole request travels as one JSON string in the single "data" SOAP parameter, not as
        // separate SOAP fields.
        soapObject.addProperty("data", req.getJson());
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(soapObject);
        try {
            HttpTransportSE transportSE = new HttpTransportSE(url);
            transportSE.call("http://soapservice.example/ActivateTvAdvisorLicense", envelope);
            SoapObject resSoap = (SoapObject) envelope.bodyIn;
            // Boolean.parseBoolean gives true only for the text "true", in any letter case; any
            // other reply, such as "1" or "OK", becomes false.
            Boolean res = Boolean.parseBoolean(resSoap.getProperty(0).toString());
            return res;
        } catch (Exception e) {
            // A transport error, a failed cast or a null body all end up here and report false
            // instead of propagating.
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        try {
            myPage.activateLicenseRes(result);
        } catch (Exception e) {
            // If the page callback itself throws, it is called a second time with false.
            myPage.activateLicenseRes(false);
        }
    }
}
