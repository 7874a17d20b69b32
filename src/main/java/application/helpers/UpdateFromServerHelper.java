/*
 * Chooses whether an app update should come from a local server or from the cloud.
 * canDownloadApkFromServer finds the best server through UdpDiscovery and stores it in the shared
 * ProductMeService.bestServerAddress. It then asks that server through versionState and passes the
 * result to handleUpdateNextAction, which applies the UPDATE_POLICY preference. UPDATE_LOCAL_TRIES
 * counts consecutive failed local answers across calls.
 */
package application.helpers;

import RalvoNor.CheckUpdatesResponse;

import android.content.Context;

import application.helpers.SyncWithServerHelper.RequestedMediaState;
import application.helpers.SyncWithServerHelper.SyncNextAction;
import application.helpers.SyncWithServerHelper.SyncPolicy;
import application.services.ProductMeService;

import com.google.gson.Gson;

import java.util.HashMap;

import networking.ServerLib;
import networking.UdpDiscovery;

public class UpdateFromServerHelper {
	public static SyncNextAction canDownloadApkFromServer(CheckUpdatesResponse checkUpdateResponse, Context context) {
		SyncNextAction action = SyncNextAction.CONTINUE_CLOUD;
		try {
			UdpDiscovery discovery = UdpDiscovery.getInstance(context);
			ProductMeService.bestServerAddress = discovery.getBestServerAddress();
			if (ProductMeService.bestServerAddress != null && 
				ProductMeService.bestServerAddress.ip != null &&
				!ProductMeService.bestServerAddress.ip.equals("")) {
				// nextAction catches its own exceptions, so the catch below sees only discovery
				// failures and then filters CONTINUE_CLOUD.
				action = nextAction(checkUpdateResponse, ProductMeService.bestServerAddress.ip);
			}
			else {
				action = SyncNextAction.CONTINUE_CLOUD;
			}
			return handleUpdateNextAction(action);
		} catch (Exception ex) {
			return handleUpdateNextAction(action);
		}
	}
	
	/**
	 * Same decision as SyncWithServerHelper.nextAction, but counting in UPDATE_LOCAL_TRIES.
	 */
	public static SyncNextAction nextAction(CheckUpdatesResponse checkUpdateResponse, String bestIp) {
		try {
			if (bestIp != null) {
				RequestedMediaState s = versionState(bestIp, checkUpdateResponse);
				if (s == RequestedMediaState.FILES_EXIST) {
					Prefs.setPref(PDec.UPDATE_LOCAL_TRIES, 0);
					return SyncNextAction.CONTINUE_LOCALLY;
				}
				else if (s == RequestedMediaState.IS_IN_DOWNLOAD_QUEUE) {
					Prefs.setPref(PDec.UPDATE_LOCAL_TRIES, 0);
					return SyncNextAction.WAIT_UNTIL_NEXT_INTERVAL;
				}
				else {
					int tries = Prefs.getInt(PDec.UPDATE_LOCAL_TRIES, 0);
					tries++;
					Prefs.setPref(PDec.UPDATE_LOCAL_TRIES, tries);
					return SyncNextAction.WAIT_UNTIL_NEXT_INTERVAL;	
				}
			}
			else {
				Prefs.setPref(PDec.UPDATE_LOCAL_TRIES, 0);
				return SyncNextAction.CONTINUE_CLOUD;
			}
		} catch (Exception ex) {
			Prefs.setPref(PDec.UPDATE_LOCAL_TRIES, 0);
			return SyncNextAction.CONTINUE_CLOUD;
		}
	}
	
	public static RequestedMediaState versionState(String bestIp, CheckUpdatesResponse checkUpdateResponse) {
		try {
			Gson gson = new Gson();
			String checkUpdateJson = gson.toJson(checkUpdateResponse);
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("_CheckUpdateResponse", checkUpdateJson);
			// Posts the whole CheckUpdatesResponse as JSON; an empty reply or an exception gives
			// RETRY_2_TIMES.
			params.put("_Application", "0");
			String url = bestIp + "/getVersionState";	
			String serverResponse = ServerLib.callWebService(url, params, true);
			if (serverResponse != null && !serverResponse.equals("")) {
				return gson.fromJson(serverResponse, RequestedMediaState.class);
			}
			else {
				return RequestedMediaState.RETRY_2_TIMES;
			}
		} catch (Exception ex) {}
		
		return RequestedMediaState.RETRY_2_TIMES;
	}
	
	/**
	 * Returns null when the proposed action is not allowed and no substitute applies, so callers
	 * must handle null. The policy defaults to 0, which is SyncPolicy.ONLY_CLOUD.
	 */
	public static SyncNextAction handleUpdateNextAction(SyncNextAction action) {
		String updatePolicyPref = Prefs.getString(PDec.UPDATE_POLICY, "0");
		SyncNextAction validAction = null;
		
		switch(action) {
			case CONTINUE_LOCALLY:
				if (updatePolicyPref.equals(SyncPolicy.ONLY_LOCAL.value) ||
					updatePolicyPref.equals(SyncPolicy.LOCAL_AND_CLOUD.value)) {
					validAction = SyncNextAction.CONTINUE_LOCALLY;
				}
				else {
					validAction = SyncNextAction.CONTINUE_CLOUD;
				}
				break;
			case CONTINUE_CLOUD:
				// Under ONLY_LOCAL a cloud action becomes null rather than being redirected.
				if (updatePolicyPref.equals(SyncPolicy.ONLY_CLOUD.value) ||
					updatePolicyPref.equals(SyncPolicy.LOCAL_AND_CLOUD.value)) {
					validAction = SyncNextAction.CONTINUE_CLOUD;
				}
				break;
			case WAIT_UNTIL_NEXT_INTERVAL:
				if (updatePolicyPref.equals(SyncPolicy.ONLY_LOCAL.value) ||
					updatePolicyPref.equals(SyncPolicy.LOCAL_AND_CLOUD.value)) {
					int tries = Prefs.getInt(PDec.UPDATE_LOCAL_TRIES, 0);
					// Example: under policy 1, three failed local replies in a row raise the
					// counter to 1, 2 and 3. The first two calls return null, and the third resets
					// the counter and returns CONTINUE_LOCALLY.
					if (tries == 3) {
						Prefs.setPref(PDec.UPDATE_LOCAL_TRIES, 0);
						validAction = SyncNextAction.CONTINUE_LOCALLY;
					}
				}
				else {
					validAction = SyncNextAction.CONTINUE_CLOUD;
				}
				break;
		}
		return validAction;
	}
}
