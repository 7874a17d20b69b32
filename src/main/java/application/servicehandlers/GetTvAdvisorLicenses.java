/*
 * Requests the TV advisor license list for a user name and password from the cloud SOAP service
 * and passes the response to TvAdvisorLicensePage. This handler has no local-server route. The
 * credentials come from the constructor, and a key from TvAdvisorHelper is added to the request
 * alongside the Environment string. A failed SOAP call or parse gives a synthetic response with
 * Result "FAILED" and an empty license list instead of null.
 */
package application.servicehandlers;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;

import application.classlib.Apps.TvAdvisor.GetTvAdvisorLicensesRequest;
import application.classlib.Apps.TvAdvisor.GetTvAdvisorLicensesResponse;
import application.productmedev.R;
import application.productmedev.TvAdvisorLicensePage;
import application.tvadvisor.TvAdvisorHelper;

import com.google.gson.Gson;

import java.util.ArrayList;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Progress is Void, so no progress updates are published.
 */
public class GetTvAdvisorLicenses extends AsyncTask<String, Void, GetTvAdvisorLicensesResponse> {
    Context context;
    TvAdvisorLicensePage myPage;
    /**
     * Set once in the constructor and copied into the request in doInBackground.
     */
    String UserName, Password;

    public GetTvAdvisorLicenses(Context ctx, String userName, String password, TvAdvisorLicensePage page) {
        context = ctx;
        UserName = userName;
        Password = password;
        myPage = page;
    }

    protected GetTvAdvisorLicensesResponse doInBackground(String... credentials) {

        Resources res = context.getResources();
        String serverurl = res.getString(R.string.ServerUrlShared);

        String serverUrl = serverurl + "ClientService.asmx";
        String serviceNameSpace = "http://service.example/";
        String serviceName = "GetTvAdvisorLicenses";
        String serviceAction = "http://service.example/GetTvAdvisorLicenses";

        String result = "";
        SoapObject rpc = new SoapObject(serviceNameSpace, serviceName);

        // Computed before the try, so an exception here is not turned into a FAILED response.
        String key = TvAdvisorHelper.GetKeyForTvAdvisorLicense(context);

        rpc.addProperty("data", new GetTvAdvisorLicensesRequest(String.valueOf(0), UserName, Password, key, res.getString(R.string.Environment)).getJson());

        SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(
                SoapEnvelope.VER11);
        soapEnvelope.dotNet = true;
        soapEnvelope.setOutputSoapObject(rpc);

        HttpTransportSE ht = new HttpTransportSE(serverUrl);

        try {
            ht.call(serviceAction, soapEnvelope);
            SoapObject sodata = (SoapObject) soapEnvelope.bodyIn;
            result = sodata.getProperty(0).toString();
            return new Gson().fromJson(result, GetTvAdvisorLicensesResponse.class);

        } catch (Exception e) {

            // Any exception in the call, the cast or the parse is reported to the page as a FAILED
            // result.
            return getFailedResponse();
        }
    }


    /**
     * Builds a fresh object each time with an empty LicenseList, so a consumer iterating the list
     * finds it empty rather than null.
     */
    private GetTvAdvisorLicensesResponse getFailedResponse() {
        GetTvAdvisorLicensesResponse failRes = new GetTvAdvisorLicensesResponse();
        failRes.Result = "FAILED";
        failRes.LicenseList = new ArrayList<>();
        return failRes;
    }


    /**
     * If the page's handler throws, it is called once more with a FAILED response. An exception
     * from that second call is not caught.
     */
    @Override
    protected void onPostExecute(GetTvAdvisorLicensesResponse result) {

        try {
            myPage.getAvailableLicenseRes(result);
        } catch (Exception e) {
            myPage.getAvailableLicenseRes(getFailedResponse());
        }
    }
}
