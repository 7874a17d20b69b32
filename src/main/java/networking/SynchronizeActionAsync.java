/*
 * Decides the next sync step off the main thread. doInBackground asks ServerLib.checkBestServer
 * for a LAN server, then passes SyncWithServerHelper.nextAction the media paths and that server's
 * ip. onPostExecute hands the resulting action to the service's handleNextAction on the main
 * thread.
 */
package networking;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import application.helpers.SyncWithServerHelper;
import application.helpers.SyncWithServerHelper.SyncNextAction;
import application.services.ProductMeService;

import java.util.ArrayList;

/**
 * Asks the LAN server whether it holds the media to sync and hands the answer to the service.
 */
public class SynchronizeActionAsync extends AsyncTask<Void, Void, SyncNextAction>
{
    ProductMeService service;
    ArrayList<String> mediaPaths;

    public SynchronizeActionAsync(Context context, ProductMeService service, Activity activity, ArrayList<String> mediaPaths)
    {
        this.service = service;
        this.mediaPaths = mediaPaths;
    }

    @Override
    protected SyncNextAction doInBackground(Void... params)
    {
        // bestIp stays null when checkBestServer returns false, which covers the cloud-only and
        // ignore-local prefs and a server with no ip; bestServerAddress is read only after a true
        // result, so it is non-null here.
        String bestIp = ServerLib.checkBestServer() ? ProductMeService.bestServerAddress.ip : null;
        return SyncWithServerHelper.nextAction(mediaPaths, bestIp);
    }

    @Override
    protected void onPostExecute(SyncNextAction next)
    {
        service.handleNextAction(next);
    }
}
