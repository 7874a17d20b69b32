/*
 * Asks a local server at bestIp whether the requested media is available and turns the answer into
 * the next sync step. nextAction calls mediaState, which posts the paths as JSON to getMediaState
 * and maps the reply onto RequestedMediaState. A failed or empty reply counts as RETRY_2_TIMES.
 * SYNC_LOCAL_TRIES counts consecutive retries and is reset on any other outcome.
 */
package application.helpers;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;

import networking.ServerLib;
import networking.ServerStatusResponse;

public class SyncWithServerHelper {
	/**
	 * No address, or any exception, sends the sync to the cloud; only the retry branch raises the
	 * counter.
	 */
	public static SyncNextAction nextAction(ArrayList<String> paths, String bestIp) {
		try {
			if (bestIp != null) {
				RequestedMediaState s = mediaState(bestIp, paths);
				if (s == RequestedMediaState.FILES_EXIST) {
					Prefs.setPref(PDec.SYNC_LOCAL_TRIES, 0);
					return SyncNextAction.CONTINUE_LOCALLY;
				}
				else if (s == RequestedMediaState.IS_IN_DOWNLOAD_QUEUE) {
					Prefs.setPref(PDec.SYNC_LOCAL_TRIES, 0);
					return SyncNextAction.WAIT_UNTIL_NEXT_INTERVAL;
				}
				else {
					int tries = Prefs.getInt(PDec.SYNC_LOCAL_TRIES, 0);
					tries++;
					Prefs.setPref(PDec.SYNC_LOCAL_TRIES, tries);
					return SyncNextAction.WAIT_UNTIL_NEXT_INTERVAL;	
				}
			}
			else {
				Prefs.setPref(PDec.SYNC_LOCAL_TRIES, 0);
				return SyncNextAction.CONTINUE_CLOUD;
			}
		} catch (Exception ex) {
			Prefs.setPref(PDec.SYNC_LOCAL_TRIES, 0);
			return SyncNextAction.CONTINUE_CLOUD;
		}
	}
	
	public static RequestedMediaState mediaState(String bestIp, ArrayList<String> paths) {
		try {
			Gson gson = new Gson();
			String mediaJson = gson.toJson(paths);
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("_MediaPathsJson", mediaJson);
			String url = bestIp + "/getMediaState";	
			String serverResponse = ServerLib.callWebService(url, params, true);
			if (serverResponse != null && !serverResponse.equals("")) {
				// Gson maps the reply onto the enum by constant name.
				return gson.fromJson(serverResponse, RequestedMediaState.class);
			}
			else {
				return RequestedMediaState.RETRY_2_TIMES;
			}
		} catch (Exception ex) {}
		
		return RequestedMediaState.RETRY_2_TIMES;
	}
	
	/**
	 * Returns null when the call or the parsing throws.
	 */
	public static ServerStatusResponse getServerStatus(String bestIp) {
		try {
			String url = bestIp + "/getServerStatus";
			HashMap<String, String> params = new HashMap<String, String>();
			String result = ServerLib.callWebService(url, params, true);
			Gson gson = new Gson();
			return gson.fromJson(result, ServerStatusResponse.class);
		} catch (Exception ex) {
			return null;
		}
	}
	
	public static enum RequestedMediaState {
		FILES_EXIST,
		IS_IN_DOWNLOAD_QUEUE,
		RETRY_2_TIMES,
	}
	
	public static enum SyncNextAction {
		CONTINUE_LOCALLY,
		WAIT_UNTIL_NEXT_INTERVAL,
		CONTINUE_CLOUD,
	}
	
	public static enum SyncActionMsg {
		START("1"),
		NO_SERVER("0"),
		SERVER_DOWNLOADING("2"),
		NULL("3");
		
		public String value;
		private SyncActionMsg(String value) {
			this.value = value;
		}
	}
	
	/**
	 * String codes compared with stored preference strings, for example UPDATE_POLICY against
	 * these values.
	 */
	public static enum SyncPolicy {
		ONLY_LOCAL("1"),
		ONLY_CLOUD("0"),
		LOCAL_AND_CLOUD("2");
		
		public String value;
		private SyncPolicy(String value) {
			this.value = value;
		}
	}
}
