/*
 * Runs one device synchronization as an Android AsyncTask. doInBackground gets a DeviceData
 * description from a local server when ServerLib reports one, and otherwise from a SOAP call to
 * the cloud service. It then brings local storage in line with that description. Default content
 * templates, quest style files, content and campaign media, button icons, app packets and overlays
 * are each compared with what the previous run saved, so unchanged files can be skipped; files no
 * longer listed are queued in filestodelete and removed by DeleteOldFiles at the end. Download and
 * unpack failures do not stop the run: they clear the shared syncSuccedded flag. onPostExecute
 * then shows an error or no-media dialog, or calls SynchronizeCompleted, which swaps freshly
 * unpacked Temp folders into place and reports the sync timestamp only while that flag is still
 * true.
 */
package application.servicehandlers;

import RalvoNor.SynchronizeDataRequest;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.StrictMode;
import android.util.Base64;
import android.util.Log;

import application.classlib.Apps.AppsJson;
import application.classlib.Apps.PmApp;
import application.classlib.Apps.PmAppFile;
import application.classlib.ButtonIcon;
import application.classlib.ButtonIconsJson;
import application.classlib.Campaign;
import application.classlib.CampaignJson;
import application.classlib.Content;
import application.classlib.ContentSettings;
import application.classlib.DatabaseHandler;
import application.classlib.Device;
import application.classlib.DeviceData;
import application.classlib.Files2Delete;
import application.classlib.Media;
import application.classlib.MediaXml;
import application.classlib.PairedDevice;
import application.classlib.PmUser;
import application.classlib.QuestStyle;
import application.classlib.QuestStyleFile;
import application.classlib.Questionnaire;
import application.classlib.QuestionnarieXml;
import application.classlib.UiSettings;
import application.defaultcontent.DefaultContent;
import application.defaultcontent.TemplateFile;
import application.helpers.AppsHelper;
import application.helpers.HandleMessages;
import application.helpers.PDec;
import application.helpers.PlayMeHelper;
import application.helpers.PmHelper;
import application.helpers.Prefs;
import application.overlay.CntOverlay;
import application.overlay.DeleteOverlayFileRequest;
import application.overlay.DeviceOverlayFile;
import application.overlay.GetOverlayFileRequest;
import application.overlay.GetOverlayFileResponse;
import application.productmedev.MainActivity;
import application.productmedev.R;
import application.services.ProductMeService;
import application.tvadvisor.TvAdvisorHelper;

import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import networking.ServerLib;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Takes at least three String arguments, which doInBackground forwards in order into the sync
 * request. Delivers the content media list to onPostExecute, or null when the server gave no data
 * or the run threw. One instance carries the state of one run: filestodelete, syncSuccedded and
 * the flags are fields filled during doInBackground and read afterwards.
 */
public class Synchronize extends AsyncTask<String, Integer, ArrayList<Media>> {

    // Parent Activities
    MainActivity ma = null;
    /**
     * The constructor sets at most one of the activity and service references, chosen by the
     * runtime type of its last argument. Dialogs in onPostExecute need the activity. The show-mode
     * message and downloadFileWithoutContinue use the activity if it is set, otherwise the
     * service.
     */
    ProductMeService pmservice = null;

    /**
     * Directory tags that getLocalServerPath looks for inside a server URL; the part from the tag
     * up to the timeout query is re-rooted on the local server. Media keeps its %20 because
     * indexOf matches it literally against the URL text.
     */
    public class MediaType {

        public static final String Media = "My%20Library";
        public static final String ButtonIcons = "ButtonIcons";
        public static final String DefaultContentTemplate = "DefaultContentTemplate";
        public static final String QuestStyle = "QuestStyle";

    }

    // Webservice parameters
    String Url;
    DeviceData dd;
    /**
     * Set during doInBackground from the result of GetDefaultContent and read in onPostExecute,
     * where it lets an empty media list still count as a completed sync.
     */
    boolean hasDefaultContent = false;

    Context context;

    // Various
    String VersionCode = "";
    Device device;
    PmUser pmuser;
    /**
     * Deletion queue for one run. It is created fresh once the server answered, and the default
     * content, quest style, media, campaign and app steps add to it. DeleteOldFiles drains it only
     * after those steps, so removals happen after the downloads of the same run.
     */
    ArrayList<Files2Delete> filestodelete;

    /**
     * Starts true and is only ever cleared, by failed downloads, unpacks, saves, server calls and
     * app steps. SynchronizeCompleted reads it to decide whether the new sync timestamp is
     * committed and reported.
     */
    boolean syncSuccedded = true;
    /**
     * Copied from the SYNC_LOCALLY preference at the start of each run. When true, file URLs are
     * rebuilt to point at ProductMeService.bestServerAddress instead of the paths the server sent.
     */
    boolean syncLocal = false;

    /**
     * Keeps the context, user and device for the request and for later calls, and reads the app's
     * versionCode. A failed package lookup leaves VersionCode empty and marks the run as not
     * succeeded from the start.
     */
    public Synchronize(Context ctx, PmUser user, Device dev, Object parentActivity) {

        if (parentActivity instanceof MainActivity) {
            ma = (MainActivity) parentActivity;
        } else if (parentActivity instanceof ProductMeService) {
            pmservice = (ProductMeService) parentActivity;
        }

        this.context = ctx;
        this.device = dev;
        this.pmuser = user;

        try {

            // Get current android version code
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            // versionCode goes into every SynchronizeDataRequest this task builds, in both
            // callLocal and callCloud.
            VersionCode = String.valueOf(pInfo.versionCode);

        } catch (PackageManager.NameNotFoundException e) {

            // If there is an error, just set that we have failed in order
            // to recheck and sync data in the next attempt.
            syncSuccedded = false;
            e.printStackTrace();
        }
    }

    /**
     * Runs on the background thread. Any exception in the steps below is caught at the end: it
     * clears syncSuccedded and makes the task return null, which onPostExecute treats as a server
     * error. A normal run returns the content media list, whose names by then carry the Content_
     * prefix.
     */
    @Override
    protected ArrayList<Media> doInBackground(String... params) {

        try {

            // Get device data from webservice
            // Checks if there is local server accessible or not
            DeviceData deviceData = null;
            // A true result sends the request to the local server's JSON endpoint, false to the
            // SOAP cloud service. Both helpers return null on failure, which leads to the
            // not-succeeded branch below.
            if (ServerLib.checkBestServer()) {
                deviceData = callLocal(params);
            } else {
                deviceData = callCloud(params);
            }

            if (deviceData != null) {

                // A new queue for each run. The steps below only add to it, and DeleteOldFiles
                // consumes it after the media, app and overlay work is done.
                filestodelete = new ArrayList<Files2Delete>();

                // Read once here, so every step of this run uses the same URL scheme even if the
                // preference changes meanwhile.
                syncLocal = Prefs.getBoolean(PDec.SYNC_LOCALLY, false);

                // Get new video wall tile
                if (deviceData._VideoWallTile != null) {
                    // The tile object is stored as its JSON text in preferences. A null tile
                    // leaves the previous value in place.
                    String videoWallTile = new Gson().toJson(deviceData._VideoWallTile);
                    if (videoWallTile != null && videoWallTile != "") {
                        Prefs.setPref(PDec.VIDEO_WALL_TILE, videoWallTile);
                    }
                }

                //---------------------- DEFAULT CONTENT -----------------------//// DEFAULT CONTENT ////
                // Check if there is Default Content
                DefaultContent defContent = deviceData._DefaultContent;
                // Default content is fetched only when the server sends both template files and
                // JsData. Otherwise hasDefaultContent becomes false, but the files from earlier
                // runs stay on disk, because nothing is queued for deletion here.
                if (defContent._TemplateFiles != null && !defContent._TemplateFiles.isEmpty() && defContent._JsData != null && !defContent._JsData.isEmpty()) {
                    hasDefaultContent = GetDefaultContent(defContent);
                } else {
                    hasDefaultContent = false;
                }
                // -------------- END OF DEFAULT CONTENT -------------//// DEFAULT CONTENT ////


                // ------------ QUEST STYLES ----------- ///// QUEST STYLES ////
                QuestStyle availableQuestStyles = deviceData._QuestStyle;

                // GetQuestStyle also reports failure through syncSuccedded, so its return value is
                // not used. A null style clears the saved style and queues the old files for
                // deletion.
                GetQuestStyle(availableQuestStyles);

                // --------------- END OF QUEST STYLES ---------- ///// QUEST STYLES ////


                // ----------CONTENTS ---------- ///// CONTENT ////
                Content content = deviceData._Content;

                MediaXml mediaXml = new MediaXml();
                ArrayList<Media> medialist = content._Media;
                mediaXml._Files = medialist;//save the media list into the media class

                // Names are prefixed before HandleMedia so they line up with the prefixed names
                // saved in Content_Files.txt by the previous run. For example, a.mp4 becomes
                // Content_a.mp4 in the files directory.
                for (Media m : mediaXml._Files) {

                    m._Name = "Content_" + m._Name;

                }

                // Downloads, unpacks and records the content media. Html archives are extracted
                // into Content_Temp, which SynchronizeCompleted later moves over Content_.
                HandleMedia(mediaXml, "Content_");

                //save questionnaire files to xml
                ArrayList<Questionnaire> questionnarie = content._Questionnaires;
                // Each of the three settings files is written when the server sends it and deleted
                // when it does not. This way a file from an earlier sync does not stay after the
                // server drops it.
                if (questionnarie != null && questionnarie.size() > 0) {
                    QuestionnarieXml questionnarieXml = new QuestionnarieXml();
                    questionnarieXml.Questionnaries = questionnarie;
                    questionnarieXml.SaveXml(context, "Content_");
                } else {
                    File file = new File(context.getFilesDir(), "Content_" + "QuestionnarieXml.txt");
                    if (file.exists()) file.delete();
                }

                //save the uisettings if there are any
                UiSettings uiSettings = content._UiSettings;
                if (uiSettings != null) {
                    uiSettings.SaveXml(context, "Content_");
                } else {
                    File file = new File(context.getFilesDir(), "Content_" + "UiSettings.txt");
                    if (file.exists()) file.delete();
                }

                //save content settings from cms
                ContentSettings contentSettings = content._ContentSettings;
                if (contentSettings != null) {
                    // The content name is copied into the settings before saving, so the saved
                    // JSON records which content it belongs to.
                    contentSettings._ContentName = content._Name;
                    contentSettings.SaveJson(context, "Content_");
                } else {
                    File file = new File(context.getFilesDir(), "Content_" + "ContentSettings.txt");
                    if (file.exists()) file.delete();
                }
                //----------- END OF CONTENT ---------- ///// CONTENT ////


                // ----------BUTTON ICONS ---------- ///// BUTTON ICONS ////
                ButtonIconsJson buttonicons = new ButtonIconsJson();
                // The server list goes through HandleButtonIcons, which compares it with
                // ButtonIcons.txt from the previous run.
                buttonicons._ButtonIcons = deviceData._ButtonIcons;
                HandleButtonIcons(buttonicons);
                //---------- END OF BUTTON ICONS ---------- ///// BUTTON ICONS ////


                // ----------CAMPAIGNS ---------- ///// CAMPAIGNS ////
                ArrayList<Campaign> campaigns = deviceData._Campaigns;

                // A non-empty campaign list is mirrored locally. A null or empty one removes every
                // saved campaign in the else branch.
                if (campaigns != null && campaigns.size() > 0) {

                    // Get the local campaigns
                    CampaignJson localCampaignJson = CampaignJson.ReadJson(context);
                    // Campaigns are matched by name only. A local campaign whose name is absent
                    // from the server list is queued, and DeleteOldFiles then removes its folder
                    // and the top-level files starting with its name and an underscore.
                    if (localCampaignJson != null && localCampaignJson._Campaigns != null && localCampaignJson._Campaigns.size() > 0) {
                        // Check if there is a local campaign that wasn't found on server, it should be deleted
                        for (Campaign localCampaign : localCampaignJson._Campaigns) {
                            boolean found = false;
                            for (Campaign campaign : campaigns) {
                                if (localCampaign._Name.equals(campaign._Name)) {
                                    found = true;
                                }
                            }
                            if (!found) {
                                // Deleting the campaign that wasn't found on server
                                Files2Delete files2delete = new Files2Delete(null, null, null, null, localCampaign, null);
                                filestodelete.add(files2delete);
                            }
                        }
                    }

                    for (Campaign campaign : campaigns) {

                        ArrayList<Media> campaignmedialist = campaign._Media;
                        MediaXml campaignmediaXml = new MediaXml();

                        campaignmediaXml._Files = campaignmedialist;

                        // Campaign media get the campaign name and an underscore as prefix. For
                        // example, campaign Spring with clip.mp4 gives Spring_clip.mp4, the same
                        // prefix that HandleMedia and the settings files use for that campaign.
                        for (Media m : campaignmediaXml._Files) {

                            m._Name = campaign._Name + "_" + m._Name;

                        }

                        HandleMedia(campaignmediaXml, campaign._Name + "_");
                        //save questionnaire files to xml

                        ArrayList<Questionnaire> campaignquestionnarie = campaign._Questionnaires;
                        if (campaignquestionnarie != null && campaignquestionnarie.size() > 0) {
                            QuestionnarieXml campaignquestionnarieXml = new QuestionnarieXml();
                            campaignquestionnarieXml.Questionnaries = campaignquestionnarie;
                            campaignquestionnarieXml.SaveXml(context, campaign._Name + "_");
                        } else {
                            File file = new File(context.getFilesDir(), campaign._Name + "_" + "QuestionnarieXml.txt");
                            if (file.exists()) file.delete();
                        }
                        //save the uisettings if there are any

                        UiSettings campaignUiSettings = campaign._UiSettings;
                        if (campaignUiSettings != null) {
                            campaignUiSettings.SaveXml(context, campaign._Name + "_");
                        } else {
                            File file = new File(context.getFilesDir(), campaign._Name + "_" + "UiSettings.txt");
                            if (file.exists()) file.delete();
                        }


                        ContentSettings CMScontentSettings = campaign._CampaignSettings;
                        if (CMScontentSettings != null) {
                            CMScontentSettings._ContentName = campaign._Name;
                            CMScontentSettings.SaveJson(context, campaign._Name + "_");
                        } else {
                            File file = new File(context.getFilesDir(), campaign._Name + "_" + "ContentSettings.txt");
                            if (file.exists()) file.delete();
                        }

                        // The start page is stored under a preference key made of the campaign
                        // name and an underscore. A null start page leaves the earlier value in
                        // place.
                        if (campaign._HtmlStartPage != null && campaign._HtmlStartPage != "") {
                            Prefs.setPref(campaign._Name + "_", campaign._HtmlStartPage);
                        }


                        // App records are kept per campaign, in a file named with the campaign
                        // name, an underscore and AppsJson.AppsJsonFilename.
                        GetPmApps(campaign._Apps, campaign._Name);

                    }


                    // SynchronizeCompleted later reads this saved list to find campaign Temp
                    // folders, and the next run compares against it. It is written only after
                    // every campaign in the loop was processed.
                    CampaignJson CJ = new CampaignJson();
                    CJ._Campaigns = campaigns;
                    CJ.SaveJson(context);

                } else {

                    // No campaigns from the server: each campaign saved by the previous run is
                    // queued for removal, and the campaign list file is deleted.
                    CampaignJson CJ = CampaignJson.ReadJson(context);
                    if (CJ != null && CJ._Campaigns != null && CJ._Campaigns.size() > 0) {
                        for (Campaign campaign : CJ._Campaigns) {

                            Files2Delete files2delete = new Files2Delete(null, null, null, null, campaign, null);
                            filestodelete.add(files2delete);

                        }
                    }

                    File file = new File(context.getFilesDir(), "CampaignJson.txt");
                    if (file.exists()) file.delete();
                }


                if (content._HtmlStartPage != null && content._HtmlStartPage != "") {
                    // Same key pattern as the campaigns, with Content_ as the key.
                    Prefs.setPref("Content_", content._HtmlStartPage);
                }

                // Passing Content makes the apps record file Content_ followed by
                // AppsJson.AppsJsonFilename, beside the other content files.
                GetPmApps(content._Apps, "Content");

                //---------- END OF CAMPAIGNS ---------- ///// CAMPAIGNS ////

                //---------- GET DEVICE OVERLAYS ---------- ///// DEVICE OVERLAYS ////
                boolean overlaysUpdated = GetOverlays(deviceData);
                // A failed overlay step only marks the run as not succeeded. Deleting the queued
                // files and old overlays still follows, and the media list is still returned.
                if (!overlaysUpdated) {
                    syncSuccedded = false;
                }
                //---------- END OF GET DEVICE OVERLAYS---------- ///// DEVICE OVERLAYS ////

                //----------DELETE THE OLD FILES---------- ///// DELETE FILES ////
                DeleteOldFiles(deviceData);
                //----------- END OF DELETING ---------- ///// DELETE FILES ////

                return medialist;

            } else {
                // No usable answer from the server: nothing on disk was changed, and null goes to
                // onPostExecute.
                syncSuccedded = false;
            }

        } catch (Exception e) {
            syncSuccedded = false;
        }

        return null;
    }

    /**
     * Posts the sync request as JSON under the data key to synchronizeData on the best local
     * server, then parses the reply into DeviceData. An empty reply gives null. Any exception,
     * including fewer than three task arguments, also gives null.
     */
    private DeviceData callLocal(String... params) {

        try {
            // Getting the environment as a string
            String environment = String.format(context.getResources().getString(R.string.Environment));

            HashMap props = new HashMap<>();

            boolean productSelected = Prefs.getBoolean(PDec.PRODUCT_SELECTED, false);

            String pairedDeviceID = PairedDevice.getPairedDeviceID();
            // Argument order follows the constructor: 0, the first two task arguments, the paired
            // device id, the product-selected flag, the third task argument, the version code, the
            // environment string, the current time in milliseconds, the TV box flag and the
            // license key. callCloud builds the same request.
            SynchronizeDataRequest data = new SynchronizeDataRequest(String.valueOf(0), params[0], params[1], pairedDeviceID, productSelected, params[2], VersionCode, environment, PmHelper.GetTimeInMillisNow(), Prefs.getBoolean(PDec.PM_TV_BOX, false),
                    TvAdvisorHelper.GetKeyForTvAdvisorLicense(context));
            props.put("data", data.getJson());

            String result = ServerLib.callWebService(ProductMeService.bestServerAddress.ip + "/synchronizeData", props, true);

            DeviceData deviceData = null;
            if (result != null && !result.equals("")) {
                // Getting sync result
                deviceData = new Gson().fromJson(result, DeviceData.class);
            }

            return deviceData;

        } catch (Exception e) {

            return null;

        }
    }

    /**
     * Sends the same request through the SOAP SynchronizeData method of ClientService.asmx under
     * the shared server URL. The JSON answer is read from the first property of the response body.
     * Any exception, including a timeout, returns null.
     */
    private DeviceData callCloud(String... params) {

        try {

            // Reading URL from resources, and creating soap object
            Resources res = context.getResources();
            String ServerUrlShared = String.format(res.getString(R.string.ServerUrlShared));

            // Getting the environment as a string
            String environment = String.format(res.getString(R.string.Environment));
            // Generating clientService URL

            String url = ServerUrlShared + "ClientService.asmx"; // webservice URL
            // The namespace and method name here must match the SOAP action passed to call below,
            // or the service will not recognise the request.
            SoapObject request = new SoapObject("http://clientservice.example/", "SynchronizeData"); // creating request with method SynchronizeData

            boolean productSelected = Prefs.getBoolean(PDec.PRODUCT_SELECTED, false);
            String pairedDeviceID = PairedDevice.getPairedDeviceID();

            request.addProperty("data", new SynchronizeDataRequest(String.valueOf(0), params[0], params[1], pairedDeviceID, productSelected, params[2], VersionCode,
                    environment, PmHelper.GetTimeInMillisNow(), Prefs.getBoolean(PDec.PM_TV_BOX, false),
                    TvAdvisorHelper.GetKeyForTvAdvisorLicense(context)).getJson());


            // Create envelope
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);

            // 300000 ms, so the call waits up to five minutes for the sync answer.
            HttpTransportSE httpTransport = new HttpTransportSE(url, 300000);

            httpTransport.call("http://clientservice.example/SynchronizeData", envelope);
            SoapObject result=(SoapObject) envelope.bodyIn;
            // The service returns its JSON as a single string property, so property 0 is read and
            // handed to Gson.
            Object data=result.getProperty(0);
            String ResultString=data.toString();

            return new Gson().fromJson(ResultString, DeviceData.class);

        } catch (Exception ex) {

            return null;

        }

    }

    /**
     * Deletes a file, or a directory after its children, depth first. Failures are ignored, so a
     * child that cannot be removed also leaves its parent in place.
     */
    void DeleteRecursive(File fileOrDirectory) {

        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles()) {

                DeleteRecursive(child);

            }
        fileOrDirectory.delete();
    }

    /**
     * Runs on the UI thread once doInBackground returns, and sends both broadcasts for every
     * outcome. null means the server gave nothing or the run threw. An empty list counts as
     * complete only when default content exists. Any other list completes the sync.
     */
    @Override
    protected void onPostExecute(ArrayList<Media> medialist) {

        // Stop music playback and enable sync button from UI
        PmHelper.SendBroadcast("MusicAction", "STOP", "MUSIC_SERVICE_NOTIFICATION", context);
        PmHelper.SendBroadcast("Notification", "SyncUiEnable", "MAIN_ACTIVITY_NOTIFICATION", context);

        // Only the activity can show dialogs, so a run started from the service shows nothing
        // here.
        if (medialist == null) {
            if (ma != null)
                ma.CreateServerErrorDialog();

        } else if (medialist.isEmpty()) {

            // With no media, the sync still completes when default content was fetched. Otherwise
            // the activity, if set, shows the no-media dialog.
            if (hasDefaultContent) {

                SynchronizeCompleted(hasDefaultContent);

            } else {

                if (ma != null)
                    ma.CreateNoMediaDialog();

            }

        } else {

            SynchronizeCompleted(hasDefaultContent);

        }
    }

    //---------------------------------------------------------//
    //----------------SYNCHRONIZE COMPLETED--------------------//
    //---------------------------------------------------------//
    public void SynchronizeCompleted(boolean hasDefaultContent) {

        // Finishes a sync. It moves each freshly unpacked Temp folder over its live folder, clears
        // the video error flag and saves the default content flag. When syncSuccedded is still
        // true, it also commits and reports the timestamp. The campaign list comes from the file
        // doInBackground saved, so only campaigns of this run are swapped.
        CampaignJson localCampaignJson = CampaignJson.ReadJson(context);
        if (localCampaignJson != null && localCampaignJson._Campaigns != null) {
            for (Campaign campaign : localCampaignJson._Campaigns) {

                File dir = new File(context.getFilesDir() + "/" + campaign._Name + "_");
                // Move the extracted Temp folder into place, over the one it replaces
                File currentDir = new File(context.getFilesDir() + "/" + campaign._Name + "_" + "Temp");
                // A Temp folder exists only when an Html archive was unpacked; for example,
                // Spring_Temp replaces Spring_. Without one, the live folder stays as it is. The
                // old folder is deleted first so that the rename target is free.
                if (currentDir.exists()) {
                    DeleteRecursive(dir);
                    currentDir.renameTo(dir);
                }

            }
        }

        File contentDir = new File(context.getFilesDir() + "/" + "Content_");
        // Move the extracted Temp folder into place, over the one it replaces
        File currentDir = new File(context.getFilesDir() + "/" + "Content_" + "Temp");
        if (currentDir.exists()) {
            DeleteRecursive(contentDir);
            currentDir.renameTo(contentDir);
        }

        // Disable black screen and reset errors
        Prefs.setPref(PDec.VIDEO_ERROR_NOTIF, false);

        //set whether the synchronization can detect default content or not
        Prefs.setPref(PDec.HAS_DEFAULT_CONTENT, hasDefaultContent);

        //if synchronization succeeded, update the server with the lastsynctimestamp.
        if (syncSuccedded) {
            // The temporary timestamp is copied into LAST_SYNC_TIMESTAMP only when the run
            // succeeded, so a failed run leaves the committed timestamp unchanged. A missing value
            // becomes 0.
            String lastSyncTimestamp = Prefs.getString(PDec.LAST_SYNC_TIMESTAMP_TEMP, "0");
            Prefs.setPref(PDec.LAST_SYNC_TIMESTAMP, lastSyncTimestamp);
            // UpdateLastSync is started with the branch id, the device id and the timestamp just
            // committed.
            new UpdateLastSync(context).execute(pmuser._BranchID, device._ID, lastSyncTimestamp);
        }

        //Change mode because if the exit alarmmode button is displayed, it means
        // that the synchronize button was disabled and we need to stop the sound from the sound player
        String mode = Prefs.getString("Mode", "");
        Boolean alarming = Prefs.getBoolean("Alarming", false);

        // The mode view is refreshed only when no alarm is active and the mode is not Protection.
        // The message goes to the activity if set, otherwise to the service.
        if (!alarming && !mode.equals("Protection")) {

            if (ma != null) {
                HandleMessages.ExecuteMsg(HandleMessages.TAG_SHOW_MODE, ma);
            } else if (pmservice != null) {
                HandleMessages.ExecuteMsg(HandleMessages.TAG_SHOW_MODE, pmservice);
            }

        }

    }

    //---------------------------------------------------------//
    //----------------DELETE OLD FILES-------------------------//
    //---------------------------------------------------------//
    public void DeleteOldFiles(DeviceData deviceData) {

        // Drains the queue built during doInBackground. Each entry is handled by its first
        // non-null slot, in the order template files, quest style files, campaign, media files,
        // app files, so an entry is expected to fill one slot. Afterwards, old overlays are
        // removed and the temp overlays are moved into place.
        for (Files2Delete f2d : filestodelete) {

            if (f2d._DefContentFiles != null) {

                for (TemplateFile tf : f2d._DefContentFiles) {

                    // _SubFolder already ends with a slash, so the template name is appended
                    // directly.
                    File file = new File(f2d._SubFolder + tf._Name);
                    file.delete();

                }

            } else if (f2d._QuestStyleFiles != null) {

                for (QuestStyleFile qf : f2d._QuestStyleFiles) {
                    new File(f2d._SubFolder + qf._Name).delete();
                }

            } else if (f2d._Campaign != null) {

                // The campaign's extracted folder goes first. Then each top-level entry in the
                // files directory whose name starts with the campaign name and an underscore is
                // deleted, which covers its media, its settings files and its apps record.
                String path = context.getFilesDir() + "/" + f2d._Campaign._Name + "_";
                File file = new File(path);

                DeleteRecursive(file);

                File myDir = new File(String.valueOf(context.getFilesDir()));
                File[] files = myDir.listFiles();

                for (File fil : files) {
                    if (fil.getName().startsWith(f2d._Campaign._Name + "_")) {
                        fil.delete();
                    }
                }

            } else if (f2d._Files != null) {

                for (Media media : f2d._Files) {
                    // Plain media live directly in the files directory under their prefixed names.
                    // For an Html item, the whole extracted folder named by the prefix, such as
                    // Content_, is removed, then the path made by joining the prefix and the item
                    // name.
                    if (!media._Type.equals("Html")) {
                        File file = new File(context.getFilesDir() + "/" + media._Name);
                        file.delete();
                    } else {
                        //delete all the files in folder
                        File dir = new File(context.getFilesDir().getAbsolutePath() + "/" + f2d._SubFolder);
                        DeleteRecursive(dir);
                        File currentDir = new File(context.getFilesDir().getAbsolutePath() + "/" + f2d._SubFolder + media._Name);
                        currentDir.delete();
                    }

                }

            } else if (f2d._AppFiles != null) {
                // App files are addressed by their _LocalPath under the files directory. After a
                // file is removed, emptied folders are pruned upward, stopping at the app's root
                // folder for this file group.
                for (PmAppFile file : f2d._AppFiles) {
                    String filePath = context.getFilesDir() + "/" + file._LocalPath;
                    File appFile = new File(filePath);
                    if (appFile.exists()) {
                        appFile.delete();
                        // Removing the file name from the local path leaves its folder. For
                        // example, Apps/Pkg/img/logo.png with name logo.png gives Apps/Pkg/img/.
                        String parentFolder = context.getFilesDir() + "/" + file._LocalPath.replace(file._Name, "");
                        String rootFolder = AppsHelper.getAppPacketPath(f2d._PmAppOfAppFiles) + f2d._AppFilesRootFolder;
                        deleteAppFileEmptyParentFolders(parentFolder, rootFolder);
                    }
                }
            }
        }

        // Overlay cleanup needs the server overlay list, so it runs only with device data.
        if (deviceData != null) {
            //Deleting old overlays directories
            deleteOldOverlays(deviceData._Overlays);

        }

    }

    /**
     * Brings the app packets of one content or campaign in line with the server list. With server
     * apps, local apps whose PacketID is not on the server lose their packet folders, each server
     * app gets its JSON saved and its files synced, and the apps record file is rewritten. With no
     * server apps, every app in the saved record is deleted along with the record. Save failures
     * clear syncSuccedded without stopping the loop.
     */
    public void GetPmApps(ArrayList<PmApp> Apps, String campaignname) {
        AppsJson appJson = new AppsJson();
        appJson.Apps = Apps;
        // Check if there are any apps records in server
        if (Apps != null && !Apps.isEmpty()) {
            // Check if there are any apps records locally
            if (PmHelper.FileExist(campaignname + "_" + AppsJson.AppsJsonFilename, context)) {
                // Read apps json records locally
                AppsJson localAppJson = AppsJson.ReadJson(context, campaignname + "_");
                // A record file that reads as null, or has no app list, is treated like no record,
                // so each app is downloaded in full.
                if (localAppJson != null && localAppJson.Apps != null) {
                    // Check if there is a local app that wasn't found on server, it should be deleted
                    for (PmApp localApp : localAppJson.Apps) {
                        // appExistsInList returns the matching app or null, so null means the
                        // local app is gone from the server.
                        if (AppsHelper.appExistsInList(Apps, localApp.PacketID) == null) {
                            // Deleting the app that wasn't found on server folders recursively
                            deleteDir(new File(AppsHelper.getAppPacketPath(localApp)));
                        }
                    }
                    // Check if there is a server app that needs to be updated, and if not found create it
                    for (PmApp app : Apps) {
                        // Read local app json record
                        boolean appJsonWasModified = false;
                        String prevAppJson = AppsHelper.ReadAppJson(context, app);
                        // The packet JSON is compared as text, so any textual difference marks the
                        // app as modified. That flag can force the PlayMe upload later in
                        // downloadAppFiles.
                        if (prevAppJson.compareTo(app.AppPacketJson) != 0) appJsonWasModified = true;

                        // Save app json
                        if (!AppsHelper.saveAppJson(app)) {
                            syncSuccedded = false;
                        }
                        // Download app files
                        downloadAppFiles(localAppJson.Apps, app, appJsonWasModified);
                    }
                    // Deleting apps json record
                    deleteFile(campaignname + "_" + AppsJson.AppsJsonFilename);
                    // Create new json file with server modified data
                    if (!appJson.SaveJson(context, campaignname)) {
                        syncSuccedded = false;
                    }
                } else {
                    // If there is no local app json records create them
                    for (PmApp app : Apps) {
                        if (!AppsHelper.saveAppJson(app)) {
                            syncSuccedded = false;
                        }
                        // Download app files
                        downloadAppFiles(new ArrayList<PmApp>(), app, true);
                    }
                    // Create new apps json record
                    if (!appJson.SaveJson(context, campaignname)) {
                        syncSuccedded = false;
                    }
                }
            } else {
                // If there are no local app json records create them
                for (PmApp app : Apps) {
                    if (!AppsHelper.saveAppJson(app)) {
                        syncSuccedded = false;
                    }
                    // Download app files
                    downloadAppFiles(new ArrayList<PmApp>(), app, true);
                }
                // Create new apps json record
                if (!appJson.SaveJson(context, campaignname)) {
                    syncSuccedded = false;
                }
            }
        }
        // There is no server app records
        else {
            // Check if there are any apps records locally
            if (PmHelper.FileExist(campaignname + "_" + AppsJson.AppsJsonFilename, context)) {
                // Read apps json records locally
                AppsJson localAppJson = AppsJson.ReadJson(context, campaignname + "_");
                // Deleting apps packets
                for (PmApp localApp : localAppJson.Apps) {
                    // Deleting the app that wasn't found on server folders recursively
                    deleteDir(new File(AppsHelper.getAppPacketPath(localApp)));
                }
                // Deleting apps json record
                deleteFile(campaignname + "_" + AppsJson.AppsJsonFilename);
            }
        }
    }

    /**
     * Syncs the three file groups of one app: template files, packet files and packet objects. If
     * the previous record has an app with the same PacketID, only the files CompareAppsLists
     * reports as new or changed are fetched, and files it reports as gone are queued for deletion.
     * Otherwise every file of the app is fetched. The button icon follows, and PlayMe apps may
     * then have their files sent on through PlayMeHelper.
     */
    public void downloadAppFiles(ArrayList<PmApp> prevApps, PmApp app, boolean appJsonWasModified) {
        // Check if an equivalent app already exists
        PmApp prevApp = AppsHelper.appExistsInList(prevApps, app.PacketID);
        // The absolute files directory becomes the _SubFolder of each queued app group.
        // DeleteOldFiles rebuilds the file paths itself from _LocalPath.
        File contextFolder = new File(context.getFilesDir(), "");
        // If an equivalent app already exists
        if (prevApp != null) {
            // Apps Templates root folder
            // Create types of files lists with the new files as first element
            // and deprecated files as second element.
            ArrayList<ArrayList<PmAppFile>> AppTemplateFilesLists = CompareAppsLists(prevApp.AppTemplateFiles, app.AppTemplateFiles);
            ArrayList<PmAppFile> AppTemplateFilesToDownload = AppTemplateFilesLists.get(0);
            // Adding deprecated files to deleting list
            Files2Delete AppTemplateFilesToDelete = new Files2Delete(null, null, null, AppTemplateFilesLists.get(1), null, contextFolder.getAbsolutePath());
            // Filtering files which does not exists in new files list and path
            // removing potential files that already exist
            ArrayList<PmAppFile> realDeprecatedFiles = new ArrayList<>();
            // Anything that also appears in the download list with the same path and name is kept
            // off the deletion queue. This stops a file that is about to be replaced from being
            // removed after its new copy arrives.
            for (PmAppFile file : AppTemplateFilesToDelete._AppFiles) {
                PmAppFile foundFile = AppTemplateFilesToDownload.stream()
                        .filter(f -> f._LocalPath.equals(file._LocalPath) && f._Name.equals(file._Name))
                        .findFirst()
                        .orElse(null);
                if (foundFile == null) realDeprecatedFiles.add(file);
            }
            // The template group is queued only when something remains to delete. The packet and
            // object groups below are queued even when empty, which leaves DeleteOldFiles with
            // nothing to do for them.
            if (realDeprecatedFiles.size() > 0) {
                AppTemplateFilesToDelete._AppFiles = realDeprecatedFiles;
                AppTemplateFilesToDelete._PmAppOfAppFiles = prevApp;
                AppTemplateFilesToDelete._AppFilesRootFolder = AppsHelper.AppTemplateFiles;
                // Adding root folder of packet's files
                filestodelete.add(AppTemplateFilesToDelete);
            }

            boolean anyFileWasDownloaded = false;
            // Set when a group has files to fetch or to delete. It later decides whether the
            // PlayMe upload must run.
            if ((AppTemplateFilesToDownload != null && AppTemplateFilesToDownload.size() > 0) || AppTemplateFilesToDelete._AppFiles != null && AppTemplateFilesToDelete._AppFiles.size() > 0) anyFileWasDownloaded = true;
            // Downloading app files needed to sync
            for (PmAppFile file : AppTemplateFilesToDownload) {
                // Entries with isFile false are not downloaded; folders come into being from the
                // paths of the files.
                if (file.isFile) {
                    String downloadUrl = file._Value;// download url
                    if (syncLocal) {// if Sync Locally is enabled
                        // With local sync, the URL is rebuilt from the local server address, a
                        // slash and the file's local path, with spaces encoded. For example,
                        // Apps/My App/a.js becomes the address followed by /Apps/My%20App/a.js.
                        downloadUrl = ProductMeService.bestServerAddress.ip + "/" + file._LocalPath;// download url path
                        downloadUrl = downloadUrl.replace(" ", "%20");
                    }
                    String filePath = file._LocalPath;// default path to store file locally
                    String parentFolder = filePath.replace(file._Name, "");// remove file name from local folder store path
                    // The folder is created first because downloadFile writes the target directly.
                    // Passing true as continueDownload makes downloadFile delete any existing
                    // copy, so changed files are fetched whole rather than resumed.
                    File folder = new File(context.getFilesDir() + "/" + parentFolder);
                    if (!folder.exists()) {
                        folder.mkdirs();
                    }
                    // Download the file
                    downloadFile(downloadUrl, filePath, "", true, false, false);
                }
            }
            // Apps packets folders
            // Create types of files lists with the new files as first element
            // and deprecated files as second element.
            ArrayList<ArrayList<PmAppFile>> AppsPacketFoldersFilesLists = CompareAppsLists(prevApp.AppPacketFiles, app.AppPacketFiles);
            ArrayList<PmAppFile> AppPacketFilesToDownload = AppsPacketFoldersFilesLists.get(0);
            // Adding deprecated files to deleting list
            Files2Delete AppPacketFilesToDelete = new Files2Delete(null, null, null, AppsPacketFoldersFilesLists.get(1), null, contextFolder.getAbsolutePath());
            // Deletion for this group is rooted at the previous app's packet path joined with the
            // group's folder name, which is where pruning of empty folders stops.
            AppPacketFilesToDelete._PmAppOfAppFiles = prevApp;
            AppPacketFilesToDelete._AppFilesRootFolder = AppsHelper.AppPacketFiles;
            // Adding root folder of packet's files
            filestodelete.add(AppPacketFilesToDelete);

            if ((AppPacketFilesToDownload != null && AppPacketFilesToDownload.size() > 0) || AppPacketFilesToDelete._AppFiles != null && AppPacketFilesToDelete._AppFiles.size() > 0) anyFileWasDownloaded = true;
            // Downloading app files needed
            for (PmAppFile file : AppPacketFilesToDownload) {
                if (file.isFile) {
                    String downloadUrl = file._Value;// download url
                    if (syncLocal) {// if Sync Locally is enabled
                        downloadUrl = ProductMeService.bestServerAddress.ip + "/" + file._LocalPath;// download url path
                        downloadUrl = downloadUrl.replace(" ", "%20");
                    }
                    String filePath = file._LocalPath;// default path to store file locally
                    String parentFolder = filePath.replace(file._Name, "");// remove file name from local folder store path
                    File folder = new File(context.getFilesDir() + "/" + parentFolder);
                    if (!folder.exists()) {
                        folder.mkdirs();
                    }
                    // Download the file
                    downloadFile(downloadUrl, filePath, "", true, false, false);
                }
            }
            // Apps data objects folder
            // Create types of files lists with the new files as first element
            // and deprecated files as second element.
            ArrayList<ArrayList<PmAppFile>> AppsDataObjectsFilesLists = CompareAppsLists(prevApp.AppPacketObjects, app.AppPacketObjects);
            ArrayList<PmAppFile> AppDataObjectsFilesToDownload = AppsDataObjectsFilesLists.get(0);
            // Adding deprecated files to deleting list
            Files2Delete AppDataObjectsFilesToDelete = new Files2Delete(null, null, null, AppsDataObjectsFilesLists.get(1), null, contextFolder.getAbsolutePath());
            AppDataObjectsFilesToDelete._PmAppOfAppFiles = prevApp;
            AppDataObjectsFilesToDelete._AppFilesRootFolder = AppsHelper.AppDataObjectFiles;
            // Adding root folder of packet's files
            filestodelete.add(AppDataObjectsFilesToDelete);

            if ((AppDataObjectsFilesToDownload != null && AppDataObjectsFilesToDownload.size() > 0) || AppDataObjectsFilesToDelete._AppFiles != null && AppDataObjectsFilesToDelete._AppFiles.size() > 0) anyFileWasDownloaded = true;
            // Downloading app files needed
            for (PmAppFile file : AppDataObjectsFilesToDownload) {
                if (file.isFile) {
                    String downloadUrl = file._Value;// download url
                    if (syncLocal) {// if Sync Locally is enabled
                        downloadUrl = ProductMeService.bestServerAddress.ip + "/" + file._LocalPath;// download url path
                        downloadUrl = downloadUrl.replace(" ", "%20");
                    }
                    String filePath = file._LocalPath;// default path to store file locally
                    String parentFolder = filePath.replace(file._Name, "");// remove file name from local folder store path
                    File folder = new File(context.getFilesDir() + "/" + parentFolder);
                    if (!folder.exists()) {
                        folder.mkdirs();
                    }
                    // Download the file
                    downloadFile(downloadUrl, filePath, "", true, false, false);
                }
            }

            // Download pm app button icon
            DownloadAppButtonIcon(prevApp, app);

            // Get App TvAdvisor
            TvAdvisorHelper.GetTvAdvisor(app, null, this);

            // The upload runs for PlayMe apps unless PLAYME_MODE (default j) is b or x. It also
            // runs only if files changed, the packet JSON changed, or PLAYME_FILES_SEND records
            // that the last upload did not succeed.
            if (app.isPlayMe() && !(Prefs.getString(PDec.PLAYME_MODE, "j").equals("b")) && !(Prefs.getString(PDec.PLAYME_MODE, "j").equals("x")) && app.isPlayMe()) {
                // At the end upload the zip file to raspberry
                if (anyFileWasDownloaded || appJsonWasModified || !Prefs.getBoolean(PDec.PLAYME_FILES_SEND, false)) {
                    // The outcome is saved in PLAYME_FILES_SEND, so a failed upload is repeated by
                    // the next sync even when nothing else changed.
                    if (!PlayMeHelper.sendFiles2Raspberry(app, context)) {
                        syncSuccedded = false;
                        Prefs.setPref(PDec.PLAYME_FILES_SEND, false);
                    } else {
                        Prefs.setPref(PDec.PLAYME_FILES_SEND, true);
                    }
                }
            }

        }
        // Any equivalent app exists
        else {
            // Download app files needed
            // Apps Templates root folder
            for (PmAppFile file : app.AppTemplateFiles) {
                // New app: each file is fetched with continueDownload false. A partial file left
                // by an interrupted earlier run is therefore resumed through a Range request.
                if (file.isFile) {
                    String downloadUrl = file._Value;// download url
                    if (syncLocal) {// if Sync Locally is enabled
                        downloadUrl = ProductMeService.bestServerAddress.ip + "/" + file._LocalPath;// download url path
                        downloadUrl = downloadUrl.replace(" ", "%20");
                    }
                    String filePath = file._LocalPath;// default path to store file locally
                    String parentFolder = filePath.replace(file._Name, "");// remove file name from local folder store path
                    File folder = new File(context.getFilesDir() + "/" + parentFolder);
                    if (!folder.exists()) {
                        folder.mkdirs();
                    }
                    // Download the file
                    downloadFile(downloadUrl, filePath, "", false, false, false);
                }
            }
            // Apps packet folder
            for (PmAppFile file : app.AppPacketFiles) {
                if (file.isFile) {
                    String downloadUrl = file._Value;// download url
                    if (syncLocal) {// if Sync Locally is enabled
                        downloadUrl = ProductMeService.bestServerAddress.ip + "/" + file._LocalPath;// download url path
                        downloadUrl = downloadUrl.replace(" ", "%20");
                    }
                    String filePath = file._LocalPath;// default path to store file locally
                    String parentFolder = filePath.replace(file._Name, "");// remove file name from local folder store path
                    File folder = new File(context.getFilesDir() + "/" + parentFolder);
                    if (!folder.exists()) {
                        folder.mkdirs();
                    }
                    // Download the file
                    downloadFile(downloadUrl, filePath, "", false, false, false);
                }
            }
            // Apps data objects folder
            for (PmAppFile file : app.AppPacketObjects) {
                if (file.isFile) {
                    String downloadUrl = file._Value;// download url
                    if (syncLocal) {// if Sync Locally is enabled
                        downloadUrl = ProductMeService.bestServerAddress.ip + "/" + file._LocalPath;// download url path
                        downloadUrl = downloadUrl.replace(" ", "%20");
                    }
                    String filePath = file._LocalPath;// default path to store file locally
                    String parentFolder = filePath.replace(file._Name, "");// remove file name from local folder store path
                    File folder = new File(context.getFilesDir() + "/" + parentFolder);
                    if (!folder.exists()) {
                        folder.mkdirs();
                    }
                    // Download the file
                    downloadFile(downloadUrl, filePath, "", false, false, false);
                }
            }

            // Download pm app button icon
            DownloadAppButtonIcon(prevApp, app);

            // Get App TvAdvisor
            TvAdvisorHelper.GetTvAdvisor(app, null, this);

            // A new PlayMe app is uploaded whenever PLAYME_MODE is not b. Unlike the branch above,
            // mode x is not excluded and no change check applies.
            if (app.isPlayMe() && !(Prefs.getString(PDec.PLAYME_MODE, "j").equals("b")) && app.isPlayMe()) {
                // At the end upload the zip file to raspberry
                if (!PlayMeHelper.sendFiles2Raspberry(app, context)) {
                    syncSuccedded = false;
                    Prefs.setPref(PDec.PLAYME_FILES_SEND, false);
                } else {
                    Prefs.setPref(PDec.PLAYME_FILES_SEND, true);
                }
            }

            app.isYamaha();

        }
    }

    /**
     * Keeps the app's button icon file current. With no previous icon, the new one is downloaded.
     * With a previous one, a different recorded hash replaces the file; an equal hash still
     * re-downloads when the file on disk is missing or hashes differently. A null new icon changes
     * nothing. Exceptions clear syncSuccedded.
     */
    private void DownloadAppButtonIcon(PmApp prevApp, PmApp app) {
        try {
            if (prevApp == null || prevApp.ButtonIcon == null) {
                // Download new changed pm app button icon
                if (app.ButtonIcon != null) {
                    // The files-directory prefix is cut off the icon path to get the relative path
                    // downloadFile expects. With local sync, the same relative part is appended to
                    // the server address.
                    String filePath = app.getButtonIconPath().replace(context.getFilesDir().getAbsolutePath(), "");// default path to store file locally
                    String downloadUrl = app.ButtonIcon._Path;
                    if(syncLocal) {
                        downloadUrl = ProductMeService.bestServerAddress.ip + filePath;
                        downloadUrl = downloadUrl.replace(" ", "%20");
                    }
                    downloadFile(downloadUrl, filePath, "", false, false, false);
                }
            } else if (app.ButtonIcon != null) {
                // A changed hash in the record replaces the icon without looking at the file: the
                // previous path is deleted, then the new one is downloaded.
                if (!prevApp.ButtonIcon._Hash.equals(app.ButtonIcon._Hash)) {
                    // Replace with new button icon
                    File prevButtonIcon = new File(prevApp.getButtonIconPath());
                    if (prevButtonIcon.exists()) {
                        prevButtonIcon.delete();
                    }
                    String filePath = app.getButtonIconPath().replace(context.getFilesDir().getAbsolutePath(), "");// default path to store file locally
                    String downloadUrl = app.ButtonIcon._Path;
                    if(syncLocal) {
                        downloadUrl = ProductMeService.bestServerAddress.ip + filePath;
                        downloadUrl = downloadUrl.replace(" ", "%20");
                    }
                    downloadFile(downloadUrl, filePath, "", false, false, false);
                } else {
                    File prevButtonIcon = new File(prevApp.getButtonIconPath());
                    if (prevButtonIcon.exists()) {
                        // Same recorded hash: the file on disk is hashed too, so a corrupt or
                        // partly written icon is still replaced.
                        String prevButtonIconHash = PmHelper.getFileHash(prevButtonIcon);
                        if (!(prevButtonIconHash.equals(app.ButtonIcon._Hash))) {
                            // Replace with new button icon
                            prevButtonIcon.delete();
                            String filePath = app.getButtonIconPath().replace(context.getFilesDir().getAbsolutePath(), "");// default path to store file locally
                            String downloadUrl = app.ButtonIcon._Path;
                            if(syncLocal) {
                                downloadUrl = ProductMeService.bestServerAddress.ip + filePath;
                                downloadUrl = downloadUrl.replace(" ", "%20");
                            }
                            downloadFile(downloadUrl, filePath, "", false, false, false);
                        }
                    } else {
                        // Replace with new button icon
                        String filePath = app.getButtonIconPath().replace(context.getFilesDir().getAbsolutePath(), "");// default path to store file locally
                        String downloadUrl = app.ButtonIcon._Path;
                        if(syncLocal) {
                            downloadUrl = ProductMeService.bestServerAddress.ip + filePath;
                            downloadUrl = downloadUrl.replace(" ", "%20");
                        }
                        downloadFile(downloadUrl, filePath, "", false, false, false);
                    }
                }
            }
        } catch (Exception ex) {
            syncSuccedded = false;
        }
    }

    /**
     * Returns two lists for one file group: index 0 holds new files to download, index 1 previous
     * files to delete. A previous file is deprecated only when no new file has the same name and
     * local path. A new file is skipped only when a previous file matches it by hash, name and
     * path and the copy on disk has that same hash. Example: a.js kept with a new hash is
     * downloaded but not deprecated; b.js dropped by the server is deprecated.
     */
    private ArrayList<ArrayList<PmAppFile>> CompareAppsLists(ArrayList<PmAppFile> prevAppfiles, ArrayList<PmAppFile> appFiles) {
        // Working copies, so removing entries does not change the lists passed in.
        ArrayList<PmAppFile> deprecatedFiles = new ArrayList<PmAppFile>(prevAppfiles);

        // old files list with deprecated files: a file that a new one replaces under the same path
        // and name is not deprecated, as its download takes its place
        for (PmAppFile prevFile : prevAppfiles) {
            for (PmAppFile newFile : appFiles) {
                if (prevFile._Name.equals(newFile._Name) && prevFile._LocalPath.equals(newFile._LocalPath)) {
                    deprecatedFiles.remove(prevFile);
                    break;
                }
            }
        }

        ArrayList<PmAppFile> filesToDownload = new ArrayList<PmAppFile>(appFiles);
        // new files without already downloaded files
        for (PmAppFile newFile : appFiles) {
            for (PmAppFile prevFile : prevAppfiles) {
                if (newFile._Hash.equals(prevFile._Hash) && newFile._Name.equals(prevFile._Name) && newFile._LocalPath.equals(prevFile._LocalPath)) {
                    // Hash, name and path are equal, so the local file decides: a missing file, or
                    // a file whose hash differs, stays in the download list.
                    File curFile = new File(context.getFilesDir(), newFile._LocalPath);
                    // Keep the file out of the download list only if the local copy is valid
                    if (curFile.exists() && PmHelper.getFileHash(curFile).equals(newFile._Hash)) {
                        filesToDownload.remove(newFile);
                        break;
                    }
                }
            }
        }

        ArrayList<ArrayList<PmAppFile>> appsLists = new ArrayList<ArrayList<PmAppFile>>();
        appsLists.add(filesToDownload);
        appsLists.add(deprecatedFiles);

        return appsLists;
    }

    /**
     * Deletes a file directly under the files directory if it is present.
     */
    public void deleteFile(String fileName) {
        File file = new File(context.getFilesDir(), fileName);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Walks upward from a folder, deleting each empty directory. It stops at the first non-empty
     * one, at a path that is not a directory, or at a path whose string equals appFolderRootPath.
     * The comparison is on exact strings, so both paths must be written the same way for the root
     * to stop the walk; a non-empty folder stops it regardless.
     */
    private static void deleteAppFileEmptyParentFolders(String fileLocalPath, String appFolderRootPath) {
        if (!fileLocalPath.equals(appFolderRootPath)) {
            File folder = new File(fileLocalPath);
            if (folder.isDirectory() && folder.exists()) {
                File[] files = folder.listFiles();
                if (files.length == 0) {
                    try {
                        // Delete current parent folder as it's empty
                        folder.delete();
                        // Check if its parent folder is empty, if yes delete it and its parent
                        deleteAppFileEmptyParentFolders(folder.getParentFile().getAbsolutePath(), appFolderRootPath);
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    //This method handles the medialist depending on the prefix
    private void HandleMedia(MediaXml mediaXml, String prefix) {

        // Three cases per prefix. A new list with an earlier Files.txt is diffed against it. A new
        // list without one is downloaded in full. An empty list removes the listed files, the list
        // file and the three settings files of that prefix.
        if (!mediaXml._Files.isEmpty()) {

            if (PmHelper.FileExist(prefix + "Files.txt", context)) {

                MediaXml previousMediaXml = MediaXml.ReadXml(context, prefix); // Read previous Media xml
                // CompareLists returns the download list at index 0 and the deletion list at index
                // 1. It may also set _ForceDownload on entries that reuse a deleted name.
                ArrayList<ArrayList<Media>> medialists = CompareLists(previousMediaXml._Files, mediaXml._Files, prefix); // compare current medialist with new medialist
                ArrayList<Media> medialistdown = medialists.get(0); // first list defines the media that will be downloaded
                ArrayList<Media> medialistdel = medialists.get(1); // second list defines media existing on device that will be deleted

                // Delete the old files
                Files2Delete files2delete = new Files2Delete(medialistdel, null, null, null, null, prefix);
                // The media deletion entry keeps the prefix as _SubFolder; DeleteOldFiles uses it
                // to find the extracted folder of Html items.
                filestodelete.add(files2delete);

                // Download the new files
                for (Media media : medialistdown) {

                    // UrlMedia items are only recorded in the list file, not downloaded.
                    if (!media._Type.equals("UrlMedia")) {

                        String downloadUrl = media._Path;
                        if (syncLocal) {
                            // With local sync, the URL is cut at the My%20Library tag and
                            // re-rooted on the local server.
                            downloadUrl = getLocalServerPath(media._Path, media._Name, MediaType.Media);
                        }
                        // CompareLists sets _ForceDownload when the name matches a deleted entry.
                        // It makes downloadFile delete the old copy and fetch the whole file.
                        downloadFile(downloadUrl, media._Name, prefix, false, false, media._ForceDownload);

                        //Unpack HTML zip file
                        if (media._Type.equals("Html")) {
                            // Html items are zip archives. They are extracted into the prefix's
                            // Temp folder, and the archive is deleted whether or not extraction
                            // worked. This is why CompareLists skips unchanged Html items without
                            // checking a local file.
                            boolean success = unpackZip(context.getFilesDir().getAbsolutePath() + "/", media._Name, prefix);
                            if (success) {
                                File zipFile = new File(context.getFilesDir().getAbsolutePath(), media._Name);
                                zipFile.delete();
                            } else {
                                File zipFile = new File(context.getFilesDir().getAbsolutePath(), media._Name);
                                zipFile.delete();
                                syncSuccedded = false;
                            }
                        }
                    }
                }

                // Delete the old xml
                File mediaXmlFile = new File(context.getFilesDir(), prefix + "Files.txt");
                // The list file is replaced only after the downloads. It then holds this run's
                // server list and is the baseline for the next comparison.
                if (mediaXmlFile.exists()) {
                    mediaXmlFile.delete();
                }

                // Save the new xml
                try {
                    mediaXml.SaveXml(context, prefix);
                } catch (IOException e) {
                    syncSuccedded = false;
                    e.printStackTrace();
                }

            } else {

                // No earlier list file: every non-UrlMedia item is downloaded, with the same Html
                // extraction, and nothing is queued for deletion.
                for (Media media : mediaXml._Files) {

                    if (!media._Type.equals("UrlMedia")) {
                        String downloadUrl = media._Path;
                        if(syncLocal) {
                            downloadUrl = getLocalServerPath(media._Path, media._Name, MediaType.Media);
                        }
                        downloadFile(downloadUrl, media._Name, prefix, false, false, media._ForceDownload);

                        if (media._Type.equals("Html")) {
                            boolean success = unpackZip(context.getFilesDir().getAbsolutePath() + "/", media._Name, prefix);
                            if (success) {
                                File zipFile = new File(context.getFilesDir().getAbsolutePath(), media._Name);
                                zipFile.delete();
                            } else {
                                File zipFile = new File(context.getFilesDir().getAbsolutePath(), media._Name);
                                zipFile.delete();
                                syncSuccedded = false;
                            }
                        }
                    }
                }

                File mediaXmlFile = new File(context.getFilesDir(), prefix + "Files.txt");
                if (mediaXmlFile.exists()) {
                    mediaXmlFile.delete();
                }

                try {
                    mediaXml.SaveXml(context, prefix);
                } catch (IOException e) {
                    syncSuccedded = false;
                    e.printStackTrace();
                }


            }

        } else {

            // Empty server list: files named in the earlier list are deleted at once, not through
            // the queue.
            if (PmHelper.FileExist(prefix + "Files.txt", context)) {

                MediaXml previousMediaXml = MediaXml.ReadXml(context, prefix); // Read previous Media xml

                for (Media media : previousMediaXml._Files) {

                    File mediaFile = new File(context.getFilesDir(), media._Name);
                    if (mediaFile.exists()) {
                        mediaFile.delete();
                    }

                }

                File mediaXmlFile = new File(context.getFilesDir(), prefix + "Files.txt");
                if (mediaXmlFile.exists()) {
                    mediaXmlFile.delete();
                }

            }

            //delete the settings files as well
            File contentSettingsFile = new File(context.getFilesDir(), prefix + "ContentSettings.txt");
            // The settings files of the prefix are removed too, even when no list file existed.
            if (contentSettingsFile.exists()) {
                contentSettingsFile.delete();
            }

            File uiSettingsFile = new File(context.getFilesDir(), prefix + "UiSettings.txt");
            if (uiSettingsFile.exists()) {
                uiSettingsFile.delete();
            }

            File questionnaireFile = new File(context.getFilesDir(), prefix + "QuestionnarieXml.txt");
            if (questionnaireFile.exists()) {
                questionnaireFile.delete();
            }

        }
    }


    // Extracts the zip into a "<prefix>Temp" folder
    private boolean unpackZip(String path, String zipname, String prefix) {
        // Every archive of one prefix is extracted into the same folder, for example Content_Temp
        // for prefix Content_, which is created before the first entry is read.
        // SynchronizeCompleted later moves it over Content_.
        String foldername = prefix + "Temp";
        InputStream is;
        ZipInputStream zis;
        _dirChecker("", path + foldername);
        try {
            is = new FileInputStream(path + zipname);
            zis = new ZipInputStream(is);
            ZipEntry ze;
            byte[] buffer = new byte[1024];
            int count;

            // Errors inside one entry are caught per entry: they clear syncSuccedded and are
            // logged, and extraction continues with the next entry. True can therefore be returned
            // with some entries missing.
            while ((ze = zis.getNextEntry()) != null) {

                try {

                    Log.v("Decompress", "Unzipping " + ze.getName());
                    // Entries whose canonical path would leave the Temp folder, such as ../x, are
                    // refused before anything is written.
                    if (!isInsideFolder(new File(path + foldername), ze.getName())) {
                        throw new IOException("Zip entry outside of target folder: " + ze.getName());
                    }
                    if (ze.isDirectory()) {
                        _dirChecker(ze.getName(), path + foldername);
                    } else {
                        // Parent folders of a file entry are created when missing, since a zip
                        // archive need not contain separate directory entries.
                        String outputpath = path + foldername + "/" + ze.getName();
                        String outputdir;

                        if (outputpath.contains("/")) {
                            outputdir = outputpath.substring(0, outputpath.lastIndexOf('/')) + "/";
                        } else {
                            outputdir = "";
                        }

                        File newdir = new File(outputdir);

                        if (!newdir.exists()) {
                            _dirChecker(outputdir, "");
                        }

                        FileOutputStream fout = new FileOutputStream(path + foldername + "/" + ze.getName());
                        BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fout);

                        // read the zip entry and write it out
                        while ((count = zis.read(buffer)) != -1) {

                            bufferedOutputStream.write(buffer, 0, count);


                        }

                        // Close all streams
                        zis.closeEntry();
                        bufferedOutputStream.close();
                        fout.close();

                    }

                } catch (Exception e) {
                    syncSuccedded = false;
                    Log.v("Decompress", "Unzipping " + ze.getName());

                }


            }

            zis.close();

            // Reached once every entry was tried, even if some failed. Only errors outside the
            // entry loop, such as a missing archive, return false.
            return true;

        } catch (Exception e) {
            syncSuccedded = false;
            Log.e("Decompress", "unzip", e);
            return false;

        }

    }

    /**
     * Resolves both paths canonically, so . and .. segments and symbolic links are taken into
     * account. The entry is inside when it is the folder itself or lies below it. Requiring the
     * separator keeps a sibling such as Content_TempX from passing as inside Content_Temp.
     */
    private static boolean isInsideFolder(File folder, String entryName) throws IOException {
        String base = folder.getCanonicalPath();
        String target = new File(folder, entryName).getCanonicalPath();
        return target.equals(base) || target.startsWith(base + File.separator);
    }

    /**
     * Creates path/dir, with any missing parents, when it is not yet a directory. With an empty
     * dir, this is the path folder itself.
     */
    private void _dirChecker(String dir, String path) {

        File f = new File(path + "/" + dir);

        if (!f.isDirectory()) {
            f.mkdirs();
        }

    }

    // Legacy
    public static String getFileHash(String filePath) {
        // Returns the Base64 form, without line breaks, of the file's SHA-1 digest, or an empty
        // string on any error such as a missing file.
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            InputStream is = new FileInputStream(filePath);
            byte[] dataBytes = new byte[8192];
            int bRead = 0;
            while (bRead != -1) {
                bRead = is.read(dataBytes);
                if (bRead > 0)
                    sha1.update(dataBytes, 0, bRead);
            }
            byte[] shaReturn = sha1.digest();
            return Base64.encodeToString(shaReturn, Base64.NO_WRAP);
        } catch (Exception ex) {
            return "";
        }
    }


    /**
     * Downloads Url to filename under the files directory, or to filename itself when
     * withAbsolutePath is true. continueDownload or forceAlways delete any existing file first.
     * Otherwise, an existing file is treated as a partial download and resumed with a Range
     * request. Errors clear syncSuccedded and are not thrown, so callers get no result from this
     * method.
     */
    public void downloadFile(String Url, String filename, String prefix, boolean continueDownload, boolean withAbsolutePath, boolean forceAlways) {

        InputStream in = null;
        RandomAccessFile out = null;
        HttpURLConnection urlConnection = null;

        try {

            File localFile = new File(context.getFilesDir() + "/" + filename);

            if (withAbsolutePath) {
                localFile = new File(filename);
            }

            if (forceAlways || continueDownload) {
                if (localFile.exists()) {
                    localFile.delete();
                }
            }

            // Replaces this thread's StrictMode policy with one that permits all operations.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            // Encoded backslashes become path separators. String.replace is case-sensitive, so
            // only the lowercase %5c form is changed.
            Url = Url.replace("%5c", "/");
            URL url = new URL(Url);

            urlConnection = (HttpURLConnection) url.openConnection();

            // Resume a partial download if the file already exists
            if (localFile.exists()) {
                urlConnection.setAllowUserInteraction(true);
                // Example: a local file of 4096 bytes sends Range: bytes=4096-, asking only for
                // the rest.
                urlConnection.setRequestProperty("Range", "bytes=" + localFile.length() + "-");
            }

            // Only a read timeout of 30 seconds is set; the connect uses the default.
            urlConnection.setReadTimeout(30000);
            urlConnection.connect();

            long downloadedBytes = 0;

            // A Content-Range header means the server answered with a range. With no header, the
            // full body is coming, so the local file is deleted and writing starts at offset 0.
            String contentRange = urlConnection.getHeaderField("content-range");
            if (contentRange != null) {
                try {
                    // The start offset is parsed from a value of the form bytes start-end/total by
                    // skipping the six characters of "bytes ". For example, bytes 4096-9999/10000
                    // gives 4096.
                    downloadedBytes = Long.valueOf(contentRange.substring(6).split("-")[0]);
                    // A start of 0 leaves nothing to keep, so the connection is reopened without a
                    // Range header and the file is started over.
                    if (!PmHelper.isNumeric(String.valueOf(downloadedBytes)) || downloadedBytes == 0) {

                        // Not resumable: download the whole file again
                        urlConnection.disconnect();
                        urlConnection = (HttpURLConnection) url.openConnection();

                        urlConnection.setReadTimeout(30000);
                        urlConnection.connect();

                        downloadedBytes = 0;

                        if (localFile.exists()) {
                            localFile.delete();
                        }
                    }
                } catch (Exception ex) {
                    // An unparsable header is handled the same way: fresh connection, offset 0,
                    // old file removed.
                    urlConnection.disconnect();
                    urlConnection = (HttpURLConnection) url.openConnection();

                    urlConnection.setReadTimeout(30000);
                    urlConnection.connect();

                    downloadedBytes = 0;

                    if (localFile.exists()) {
                        localFile.delete();
                    }
                }
            } else {

                if (localFile.exists()) {
                    localFile.delete();
                }
            }

            in = new BufferedInputStream(urlConnection.getInputStream());
            // RandomAccessFile in rw mode creates the file when missing and writes from
            // downloadedBytes, appending after the kept part when resuming.
            out = new RandomAccessFile(localFile, "rw");
            out.seek(downloadedBytes);

            byte[] buff = new byte[1024];
            int bufferLength = 0;

            while ((bufferLength = in.read(buff, 0, buff.length)) != -1) {
                out.write(buff, 0, bufferLength);
            }


        } catch (Exception e) {
            // Errors only clear syncSuccedded; a partly written file stays on disk.
            syncSuccedded = false;
        } finally {

            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    syncSuccedded = false;
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    syncSuccedded = false;
                }
            }
            if (urlConnection != null) {
                try {
                    urlConnection.getInputStream().close();
                } catch (Exception e) {
                    syncSuccedded = false;
                }
                try {

                    urlConnection.disconnect();

                } catch (Exception e) {
                    syncSuccedded = false;
                }
            }
        }
    }

    /**
     * Downloads a whole file in one pass into the app's private storage, using openFileOutput of
     * the activity or, if it is not set, of the service, and overwrites any earlier file. I/O
     * errors clear syncSuccedded and delete the partial file. HandleButtonIcons uses it for the
     * icon files.
     */
    public void downloadFileWithoutContinue(String Url, String filename, String prefix) {

        BufferedInputStream in = null;
        FileOutputStream fos = null;

        try {

            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            Url = Url.replace("%5c", "/");
            URL url = new URL(Url);

            in = new BufferedInputStream(url.openStream());

            if (ma != null)
                fos = ma.openFileOutput(filename, Context.MODE_PRIVATE);
            else if (pmservice != null)
                fos = pmservice.openFileOutput(filename, Context.MODE_PRIVATE);

            byte[] data = new byte[1024];
            int count;
            while ((count = in.read(data, 0, 1024)) != -1) {
                Log.d("downloading", "asdsadsadasdsad");
                fos.write(data, 0, count);
            }


        } catch (FileNotFoundException fileNotFoundException) {
            // FileNotFoundException and UnsupportedEncodingException are both IOExceptions, and
            // all three handlers do the same thing.
            syncSuccedded = false;
            if (PmHelper.FileExist(filename, context)) {
                File delfile = new File(context.getFilesDir() + "/" + filename);
                delfile.delete();
            }
            fileNotFoundException.printStackTrace();
        } catch (UnsupportedEncodingException exception) {
            syncSuccedded = false;
            if (PmHelper.FileExist(filename, context)) {
                File delfile = new File(context.getFilesDir() + "/" + filename);
                delfile.delete();
            }
            exception.printStackTrace();
        } catch (IOException ioException) {
            syncSuccedded = false;
            if (PmHelper.FileExist(filename, context)) {
                File delfile = new File(context.getFilesDir() + "/" + filename);
                delfile.delete();
            }
            ioException.printStackTrace();
        } finally {
            try {
                if (in != null)
                    in.close();
            } catch (IOException ioException) {
                syncSuccedded = false;
                if (PmHelper.FileExist(filename, context)) {
                    File delfile = new File(context.getFilesDir() + "/" + filename);
                    delfile.delete();
                }
                ioException.printStackTrace();
            }
            try {
                if (fos != null)
                    fos.close();
            } catch (IOException ioException) {
                syncSuccedded = false;
                if (PmHelper.FileExist(filename, context)) {
                    File delfile = new File(context.getFilesDir() + "/" + filename);
                    delfile.delete();
                }
                ioException.printStackTrace();
            }
        }
    }

    /**
     * Downloads Url in one pass to the absolute path filename, overwriting the file. The folder
     * must already exist; GetDefaultContent and GetQuestStyle create it before calling. On an
     * IOException, the partial file is deleted and syncSuccedded is cleared. Errors while closing
     * are ignored.
     */
    public void downloadFileDefaultCnt(String Url, String filename, String prefix) {

        InputStream is = null;
        FileOutputStream fos = null;

        try {

            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            Url = Url.replace("%5c", "/");
            URL mUrl = new URL(Url);

            fos = new FileOutputStream(filename);
            is = mUrl.openConnection().getInputStream();
            // 23 * 1024 = 23552 bytes, used both for the buffered stream and for the copy buffer.
            int bufferSize = 23 * 1024;
            BufferedInputStream bis = new BufferedInputStream(is, bufferSize);
            byte[] buffer = new byte[bufferSize];
            int len = 0;

            while ((len = bis.read(buffer, 0, buffer.length)) != -1) {
                fos.write(buffer, 0, len);
            }

        } catch (IOException e) {
            syncSuccedded = false;
            if (new File(filename).exists()) {
                File delfile = new File(filename);
                delfile.delete();
            }

        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {

                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * Mirrors the server's button icons as files named by the icon name plus Icon.png; for
     * example, Offer gives OfferIcon.png. The list is recorded in ButtonIcons.txt. A non-empty
     * list downloads either the icons CompareIconLists reports or all of them. An empty list
     * removes the icons of the saved list or, when there is no saved list, a fixed set of icon
     * files.
     */
    public void HandleButtonIcons(ButtonIconsJson buttonIconsJson) {

        if (!buttonIconsJson._ButtonIcons.isEmpty()) {

            if (PmHelper.FileExist("ButtonIcons.txt", context)) {

                ButtonIconsJson prevButtonIconsJson = ButtonIconsJson.ReadJson(context);
                // CompareIconLists already deletes icons that changed or vanished, so only
                // downloads remain here.
                ArrayList<ButtonIcon> difflist = CompareIconLists(prevButtonIconsJson._ButtonIcons, buttonIconsJson._ButtonIcons);

                for (ButtonIcon bi : difflist) {

                    String downloadUrl = bi._Path;
                    if(syncLocal) {
                        downloadUrl = getLocalServerPath(bi._Path, bi._Name, MediaType.ButtonIcons);
                    }
                    // Icons are always fetched whole, without resume.
                    downloadFileWithoutContinue(downloadUrl, bi._Name + "Icon.png", "");

                }

                File buttonIconsFile = new File(context.getFilesDir(), "ButtonIcons.txt");
                if (buttonIconsFile.exists()) {
                    buttonIconsFile.delete();
                }

                buttonIconsJson.SaveJson(context);

            } else {

                for (ButtonIcon bi : buttonIconsJson._ButtonIcons) {

                    String downloadUrl = bi._Path;
                    if(syncLocal) {
                        downloadUrl = getLocalServerPath(bi._Path, bi._Name, MediaType.ButtonIcons);
                    }
                    downloadFileWithoutContinue(downloadUrl, bi._Name + "Icon.png", "");

                }

                File buttonIconsFile = new File(context.getFilesDir(), "ButtonIcons.txt");
                if (buttonIconsFile.exists()) {
                    buttonIconsFile.delete();
                }

                buttonIconsJson.SaveJson(context);

            }

        } else {

            File buttonIconsFile = new File(context.getFilesDir(), "ButtonIcons.txt");

            if (buttonIconsFile.exists()) {

                ButtonIconsJson buttonIconsJsonObj = ButtonIconsJson.ReadJson(context);

                if (buttonIconsJsonObj != null && buttonIconsJsonObj._ButtonIcons != null && buttonIconsJsonObj._ButtonIcons.size() > 0) {

                    for (ButtonIcon buttonIcon : buttonIconsJsonObj._ButtonIcons) {

                        File image = new File(context.getFilesDir(), (buttonIcon._Name + "Icon.png"));

                        if (image.exists()) {

                            image.delete();

                        }

                    }

                }

                buttonIconsFile.delete();

            } else {

                //delete previous icons
                File labelIcon = new File(context.getFilesDir(), "LabelIcon.png");
                // No saved list exists, so the icon names are not known; this fixed set of file
                // names is removed instead.
                if (labelIcon.exists()) {
                    labelIcon.delete();
                }

                File offerIcon = new File(context.getFilesDir(), "OfferIcon.png");
                if (offerIcon.exists()) {
                    offerIcon.delete();
                }

                File videoIcon = new File(context.getFilesDir(), "VideoIcon.png");
                if (videoIcon.exists()) {
                    videoIcon.delete();
                }

                File questIcon = new File(context.getFilesDir(), "QuestIcon.png");
                if (questIcon.exists()) {
                    questIcon.delete();
                }


                File socialMediaIcon = new File(context.getFilesDir(), "SocialMediaIcon.png");
                if (socialMediaIcon.exists()) {
                    socialMediaIcon.delete();
                }

                File tryMeIcon = new File(context.getFilesDir(), "TryMeIcon.png");
                if (tryMeIcon.exists()) {
                    tryMeIcon.delete();
                }


                File defaultContentIcon = new File(context.getFilesDir(), "DefaultContentIcon.png");
                if (defaultContentIcon.exists()) {
                    defaultContentIcon.delete();
                }

                File htmlIcon = new File(context.getFilesDir(), "HtmlIcon.png");
                if (htmlIcon.exists()) {
                    htmlIcon.delete();
                }

                File callAssistantIcon = new File(context.getFilesDir(), "CallAssistantIcon.png");
                if (callAssistantIcon.exists()) {
                    callAssistantIcon.delete();
                }

            }

        }
    }

    /**
     * Returns the icons to download. As a side effect, it deletes the files of previous icons that
     * have no new icon with the same hash and name. A new icon is left out of the download list
     * only when a previous icon matches it by hash and name and its file exists. Example: Offer
     * with a new hash is deleted here and then downloaded by the caller.
     */
    public ArrayList<ButtonIcon> CompareIconLists(ArrayList<ButtonIcon> prevlist, ArrayList<ButtonIcon> newlist) {

        ArrayList<ButtonIcon> deletelist = new ArrayList<ButtonIcon>(prevlist);

        for (ButtonIcon prevIcon : prevlist) {

            for (ButtonIcon newIcon : newlist) {
                if (prevIcon._Hash.equals(newIcon._Hash) && prevIcon._Name.equals(newIcon._Name)) {

                    deletelist.remove(prevIcon);
                    break;

                }
            }
        }

        // Deleted at once, not through the queue, before HandleButtonIcons starts its downloads.
        for (ButtonIcon deletedIcon : deletelist) {

            File fl = new File(context.getFilesDir() + "/" + deletedIcon._Name + "Icon.png");
            fl.delete();

        }

        ArrayList<ButtonIcon> downloadlist = new ArrayList<ButtonIcon>(newlist);

        for (ButtonIcon newIcon : newlist) {

            for (ButtonIcon prevIcon : prevlist) {
                if (newIcon._Hash.equals(prevIcon._Hash) && newIcon._Name.equals(prevIcon._Name)) {

                    // The icon file is checked by existence only, not by hash.
                    File iconFile = new File(context.getFilesDir() + "/" + prevIcon._Name + "Icon.png");
                    if (iconFile.exists()) {
                        downloadlist.remove(newIcon);
                        break;
                    }
                }
            }
        }

        return downloadlist;
    }

    //Compare two lists and return the download list and the deletion list. Only new, changed or missing files
    //are downloaded
    private ArrayList<ArrayList<Media>> CompareLists(ArrayList<Media> prevlist, ArrayList<Media> newlist, String prefix) {

        //DELETE PORTION
        ArrayList<Media> deletion = new ArrayList<Media>(prevlist);

        // Deletion list: a previous item stays queued unless a new item has the same hash and
        // name. A previous item with a null hash always stays queued. A previous Alarm item with
        // the same hash but another name is also kept off the queue.
        for (Media prevMedia : prevlist) {

            for (Media newMedia : newlist) {

                // Null hash: nothing can match, so the item remains in the deletion list.
                if (prevMedia._Hash == null) {

                    Log.d("", "");

                } else if (prevMedia._Hash.equals(newMedia._Hash)) {

                    if (prevMedia._Name.equals(newMedia._Name)) {

                        deletion.remove(prevMedia);
                        break;

                    } else if (prevMedia._Type.equals("Alarm")) {

                        // There is no break here, so later new items are still compared against
                        // this Alarm item; removing it again changes nothing.
                        deletion.remove(prevMedia);

                    }
                }
            }
        }

        //DOWNLOAD PORTION
        ArrayList<Media> downloadlist = new ArrayList<Media>(newlist);

        for (Media newMedia : newlist) {

            for (Media prevMedia : prevlist) {

                // Download list: a new item is dropped only when a previous item has the same hash
                // and name and, for non-Html items, the file on disk hashes to that value.
                if (newMedia._Hash != null && newMedia._Hash.equals(prevMedia._Hash)) {

                    if (newMedia._Name.equals(prevMedia._Name)) {

                        if (!newMedia._Type.equals("Html")) {

                            File localFile = new File(context.getFilesDir().getAbsolutePath() + "/" + newMedia._Name);

                            if (localFile.exists()) {

                                // Check the hash of the local file
                                String curFileHash = PmHelper.getFileHash(localFile);
                                if (curFileHash.equals(newMedia._Hash)) {

                                    downloadlist.remove(newMedia);
                                    break;
                                }

                            }
                        } else {

                            // Html archives are deleted after extraction, so there is no local
                            // file to hash; an equal hash and name is taken as unchanged.
                            downloadlist.remove(newMedia);
                            break;

                        }
                    }
                }
            }
        }

        // A name present in both lists means a changed file under the same name. Example:
        // Content_a.mp4 with hash X before and Y now is in both lists. It is marked for forced
        // download and dropped from deletion, because DeleteOldFiles runs after the download and
        // would otherwise remove the new copy.
        ArrayList<Media> forcedownload = new ArrayList<Media>();

        for (Media downloadMedia : downloadlist) {

            for (Media deletedMedia : deletion) {

                if (downloadMedia._Name.equals(deletedMedia._Name)) {

                    downloadMedia._ForceDownload = true; //matches the file name to be deleted in deletion list.
                    forcedownload.add(deletedMedia);

                }

            }

        }

        // Removal happens after the loops, so neither list is changed while it is being iterated.
        for (Media media : forcedownload) { //do not delete files to be downloaded with the same name

            deletion.remove(media);

        }

        //pass the data to the caller class
        ArrayList<ArrayList<Media>> passlist = new ArrayList<ArrayList<Media>>();
        passlist.add(downloadlist);
        passlist.add(deletion);


        return passlist;
    }

    /**
     * Deletes a directory tree depth first. It stops at the first child that cannot be deleted,
     * returning false and leaving the rest in place; otherwise it returns the result of the final
     * delete.
     */
    public static boolean deleteDir(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }

        // The directory is now empty so delete it
        return dir.delete();
    }

    /**
     * Syncs template files into DefaultContent/ under the files directory. Without a saved
     * previous record, every template is downloaded. With one, a file missing on disk is
     * downloaded, and a present file is re-downloaded only when the previous record has the same
     * name with another _Version. Previous templates no longer named are queued for deletion, and
     * the new record is then saved. Download errors only clear syncSuccedded; true is returned
     * unless an exception escapes.
     */
    public boolean GetDefaultContent(DefaultContent newDefaultContent) {

        try {

            // File path
            String folderpath = context.getFilesDir().getAbsolutePath() + "/" + "DefaultContent" + "/";
            File folder = new File(folderpath);

            // Create folder for Default Content
            if (!folder.exists() || !folder.isDirectory()) {
                // This will create only if it doesn't exist, or if its not a folder
                folder.mkdir();
            }

            // Read the previous Default Content
            DefaultContent prevDefaultContent = DefaultContent.ReadJson(context);

            if (prevDefaultContent != null) {

                // Check every template files list of the new Default Content, if the files already exists do nothing, if not
                // download the missing files. If the file already exists check the version of new Default Content file against the
                // previous one, if version is different redownload
                for (TemplateFile newTemplateFile : newDefaultContent._TemplateFiles) {

                    // A file on disk with no entry of the same name in the previous record is left
                    // as it is.
                    boolean fileExists = (new File(folderpath + newTemplateFile._Name).exists());
                    if (fileExists) {

                        // Compare with the previous Default Content if the new file already exists
                        for (TemplateFile prevTemplateFile : prevDefaultContent._TemplateFiles) {
                            if (prevTemplateFile._Name.equals(newTemplateFile._Name)) {
                                // Only a version change triggers a re-download; the file content
                                // is not hashed.
                                if (!prevTemplateFile._Version.equals(newTemplateFile._Version)) {
                                    String downloadUrl = newTemplateFile._Path;
                                    if (syncLocal) {
                                        downloadUrl = getLocalServerPath(newTemplateFile._Path, newTemplateFile._Name, MediaType.DefaultContentTemplate);
                                    }
                                    downloadFileDefaultCnt(downloadUrl, context.getFilesDir().getAbsolutePath() + "/" + "DefaultContent" + "/" + newTemplateFile._Name, "");
                                }
                            }
                        }

                    } else {

                        // Download new file
                        String downloadUrl = newTemplateFile._Path;
                        if (syncLocal) {
                            downloadUrl = getLocalServerPath(newTemplateFile._Path, newTemplateFile._Name, MediaType.DefaultContentTemplate);
                        }
                        downloadFileDefaultCnt(downloadUrl, context.getFilesDir().getAbsolutePath() + "/" + "DefaultContent" + "/" + newTemplateFile._Name, "");
                    }
                }

                // Collect the previous files missing from newDefaultContent in filestodelete to delete later
                ArrayList<TemplateFile> templateFilesToDelete = new ArrayList<TemplateFile>(prevDefaultContent._TemplateFiles);
                for (TemplateFile prevTemplateFile : prevDefaultContent._TemplateFiles) {
                    for (TemplateFile newTemplateFile : newDefaultContent._TemplateFiles) {
                        if (newTemplateFile._Name.equals(prevTemplateFile._Name)) {
                            templateFilesToDelete.remove(prevTemplateFile);
                            break;
                        }
                    }
                }
                // The folder path with its trailing slash becomes the _SubFolder, and
                // DeleteOldFiles appends each template name to it.
                Files2Delete f2d = new Files2Delete(null, templateFilesToDelete, null, null, null, context.getFilesDir().getAbsolutePath() + "/" + "DefaultContent" + "/");
                filestodelete.add(f2d);
            } else {

                // If there is no previous Default Content, download all files
                for (TemplateFile newTemplateFile : newDefaultContent._TemplateFiles) {
                    String downloadUrl = newTemplateFile._Path;
                    if (syncLocal) {
                        downloadUrl = getLocalServerPath(newTemplateFile._Path, newTemplateFile._Name, MediaType.DefaultContentTemplate);
                    }
                    downloadFileDefaultCnt(downloadUrl, context.getFilesDir().getAbsolutePath() + "/" + "DefaultContent" + "/" + newTemplateFile._Name, "");
                }
            }

            //Save new DefaultContent in .txt
            newDefaultContent.SaveJson(context);
            return true;

        } catch (Exception e) {

            syncSuccedded = false;
            return false;

        }
    }

    /**
     * Works like GetDefaultContent for the QuestStyle/ folder, but compares _Hash instead of
     * _Version. A null style queues each file of the previous style for deletion and sets the
     * _QuestStyle preference to an empty string. A non-null style is saved with setQuestStyle
     * after its files are handled.
     */
    public boolean GetQuestStyle(QuestStyle newQuestStyle) {

        try {

            // File path
            String folderpath = context.getFilesDir().getAbsolutePath() + "/" + "QuestStyle" + "/";
            File folder = new File(folderpath);

            // Create folder for Quest Style
            if (!folder.exists() || !folder.isDirectory()) {
                // This will create only if it doesn't exist, or if its not a folder
                folder.mkdir();
            }

            if (newQuestStyle != null) {

                // Read the previous Quest Style
                QuestStyle prevQuestStyle = QuestStyle.getQuestStyle(context);

                if (prevQuestStyle != null) {

                    // Check every file of the new Quest Style, if the files already exists do nothing, if not
                    // download the missing files. If the file already exists check the hash of new Quest Style file against the
                    // previous one, if hash is different redownload
                    for (QuestStyleFile newQuestStyleFile : newQuestStyle._Files) {

                        boolean fileExists = (new File(folderpath + newQuestStyleFile._Name).exists());
                        if (fileExists) {

                            // Compare with the previous Quest Style if the new file already exists
                            for (QuestStyleFile prevQuestStyleFile : prevQuestStyle._Files) {
                                if (prevQuestStyleFile._Name.equals(newQuestStyleFile._Name)) {
                                    // Re-download happens only on a hash change in the record; the
                                    // file on disk is not hashed.
                                    if (!prevQuestStyleFile._Hash.equals(newQuestStyleFile._Hash)) {
                                        String downloadUrl = newQuestStyleFile._Path;
                                        if (syncLocal) {
                                            downloadUrl = getLocalServerPath(newQuestStyleFile._Path, newQuestStyleFile._Name, MediaType.QuestStyle);
                                        }
                                        downloadFileDefaultCnt(downloadUrl, context.getFilesDir().getAbsolutePath() + "/" + "QuestStyle" + "/" + newQuestStyleFile._Name, "");
                                    }
                                }
                            }

                        } else {

                            // Download new file
                            String downloadUrl = newQuestStyleFile._Path;
                            if (syncLocal) {
                                downloadUrl = getLocalServerPath(newQuestStyleFile._Path, newQuestStyleFile._Name, MediaType.QuestStyle);
                            }
                            downloadFileDefaultCnt(downloadUrl, context.getFilesDir().getAbsolutePath() + "/"  + "QuestStyle" + "/" + newQuestStyleFile._Name, "");
                        }
                    }

                    // Collect the previous files missing from newQuestStyle in filestodelete to delete later
                    ArrayList<QuestStyleFile> questStyleFilesToDelete = new ArrayList<QuestStyleFile>(prevQuestStyle._Files);
                    for (QuestStyleFile prevQuestStyleFile : prevQuestStyle._Files) {
                        for (QuestStyleFile newQuestStyleFile : newQuestStyle._Files) {
                            if (newQuestStyleFile._Name.equals(prevQuestStyleFile._Name)) {
                                questStyleFilesToDelete.remove(prevQuestStyleFile);
                                break;
                            }
                        }
                    }
                    Files2Delete f2d = new Files2Delete(null, null, questStyleFilesToDelete, null, null, context.getFilesDir().getAbsolutePath() + "/" + "QuestStyle" + "/");
                    filestodelete.add(f2d);
                } else {

                    // If there is no previous Quest Style, download all files
                    for (QuestStyleFile newQuestStyleFile : newQuestStyle._Files) {
                        String downloadUrl = newQuestStyleFile._Path;
                        if (syncLocal) {
                            downloadUrl = getLocalServerPath(newQuestStyleFile._Path, newQuestStyleFile._Name, MediaType.QuestStyle);
                        }
                        downloadFileDefaultCnt(downloadUrl, context.getFilesDir().getAbsolutePath() + "/" + "QuestStyle" + "/" + newQuestStyleFile._Name, "");
                    }
                }
                QuestStyle.setQuestStyle(context, newQuestStyle);
            } else {
                QuestStyle prevQuestStyle = QuestStyle.getQuestStyle(context);
                if (prevQuestStyle != null) {
                    // If there are files in the folder, delete them
                    ArrayList<QuestStyleFile> questStyleFilesToDelete = new ArrayList<QuestStyleFile>(prevQuestStyle._Files);
                    Files2Delete f2d = new Files2Delete(null, null, questStyleFilesToDelete, null, null, context.getFilesDir().getAbsolutePath() + "/" + "QuestStyle" + "/");
                    filestodelete.add(f2d);
                }
                Prefs.setPref("_QuestStyle", "");
            }
            return true;

        } catch (Exception e) {

            syncSuccedded = false;
            return false;

        }
    }


    /**
     * Cuts the server URL from the first occurrence of directoryTag up to ?timeout= and puts the
     * local server address and a slash in front. For example, a URL ending in
     * /My%20Library/Content/a.mp4?timeout=60 with tag My%20Library gives the address followed by
     * /My%20Library/Content/a.mp4. If either marker is missing, substring throws.
     */
    private String getLocalServerPath(String url, String fileName, String directoryTag) {

        String ip = "";

        ip = ProductMeService.bestServerAddress.ip + "/";
        String refUrl = url.substring(url.indexOf(directoryTag), url.indexOf("?timeout="));
        refUrl = ip + refUrl;

        return refUrl;

    }

    /**
     * Same cut without the fileName argument; GetOverlays uses it for image overlay paths.
     */
    public String getLocalServerPath(String url, String directoryTag) {
        return ProductMeService.bestServerAddress.ip + "/" + url.substring(url.indexOf(directoryTag), url.indexOf("?timeout="));
    }


    /**
     * Fetches the overlays that mustGetOverlay selects. Image overlays are downloaded at once.
     * Html overlays are collected into one request for the server to render, sized in pixels from
     * the screen and the display percentages. Downloads land in TempOverlays/ and are moved into
     * Overlays/ later by moveTempOverlayFolder, called from deleteOldOverlays. Returns false on
     * any exception.
     */
    public boolean GetOverlays(DeviceData deviceData) {

        try {

            ArrayList<Integer> screenDimensions = PmHelper.MeasureDimensions(context);

            File overlaysFolder = new File(context.getFilesDir() + "/" + OVERLAYS_FOLDER);

            // Create folder for Overlays
            if (!overlaysFolder.exists()) {
                overlaysFolder.mkdirs();
            }

            // Create folder for Temp Overlays
            File tempOverlaysFolder = new File(context.getFilesDir() + "/" + TEMP_OVERLAYS_FOLDER);

            if (!tempOverlaysFolder.exists()) {
                tempOverlaysFolder.mkdirs();
            }

            GetOverlayFileRequest request = new GetOverlayFileRequest();
            request.overlays = new ArrayList<DeviceOverlayFile>();

            // Cleared by a failed image download. If Html overlays are requested, the result of
            // that request replaces this value.
            boolean overlaysDownloaded = true;

            for (CntOverlay cntOverlay : deviceData._Overlays) {
                if (mustGetOverlay(cntOverlay)) {
                    // Type is parsed as a number and compared with the Image type's value; any
                    // other type goes the Html route.
                    if (Integer.valueOf(cntOverlay.Type) == CntOverlay.OverlayType.Image.getValue()) {
                        String downloadUrl = cntOverlay.Path;
                        if (syncLocal) {
                            downloadUrl = getLocalServerPath(cntOverlay.Path, MediaType.Media);
                        }
                        if (!downloadOverlayImg(
                                deviceData,
                                cntOverlay.ContentName,
                                downloadUrl,
                                CntOverlay.OverlayType.Image,
                                "")) {
                            overlaysDownloaded = false;
                        }
                    } else {
                        // Html overlays are rendered by the server, request them later
                        DeviceOverlayFile file = new DeviceOverlayFile();
                        file.ContentName = cntOverlay.ContentName;
                        file.Path = cntOverlay.Path;
                        file.HtmlStartPage = cntOverlay.HtmlStartPage;

                        // Percentages turn into pixels; for example, 25 percent of a 1920 pixel
                        // wide screen gives 1920 * 25 / 100 = 480. Integer division drops any
                        // fraction.
                        int Width = Integer.parseInt(cntOverlay.DisplayPercentageWidth);
                        int Height = Integer.parseInt(cntOverlay.DisplayPercentageHeight);

                        int OverlayImgWidth = screenDimensions.get(0) * Width / 100;
                        int OverlayImgHeight = screenDimensions.get(1) * Height / 100;

                        file.Width = String.valueOf(OverlayImgWidth);
                        file.Height = String.valueOf(OverlayImgHeight);

                        request.overlays.add(file);
                    }
                }
            }

            // The server is asked only when at least one Html overlay needs rendering.
            if (request.overlays.size() > 0) {
                String environment = String.format(context.getResources().getString(R.string.Environment));
                request.CompanyID = pmuser._CompanyID;
                request.CountryName = pmuser._CountryName;
                request.BranchID = pmuser._BranchID;
                request.DeviceID = device._ID;
                request.JsData = deviceData._DefaultContent._JsData;
                request.Environment = environment;
                request.ApplicationCode = String.valueOf(0);

                if (syncLocal) { // local
                    // callOverlay downloads each rendered image with this device's id, which
                    // downloadOverlayImg then stores as OVERLAY_DEVICEID.
                    overlaysDownloaded = callOverlay(deviceData, request, true, request.DeviceID);

                    // The local server's deleteOverlays endpoint gets the same overlay list
                    // afterwards; its answer is not checked.
                    DeleteOverlayFileRequest deleteOverlayFileRequest = new DeleteOverlayFileRequest(
                            request.overlays,
                            pmuser._CompanyID,
                            pmuser._CountryName,
                            pmuser._BranchID,
                            device._ID,
                            environment
                    );

                    HashMap props = new HashMap<>();
                    props.put("data", new Gson().toJson(deleteOverlayFileRequest));
                    ServerLib.callWebService(ProductMeService.bestServerAddress.ip + "/deleteOverlays", props, true);
                    props.clear();
                } else { // cloud
                    overlaysDownloaded = callOverlay(deviceData, request, false, request.DeviceID);
                    new DeleteOverlaysFromStorage(request.overlays, context).execute(); // delete overlays
                }
            }

            return overlaysDownloaded;

        } catch (Exception e) {

            return false;

        }
    }

    /**
     * Decides whether an overlay must be fetched again. The database is trusted only when
     * OVERLAY_DEVICEID equals this device's id. Otherwise, or with no stored row for the content
     * name, or with a different type, the overlay is fetched. Image overlays are also fetched on a
     * different hash or a newer ChangeTimestamp; Html overlays only on a newer ChangeTimestamp.
     * Parse or database errors return false and clear syncSuccedded.
     */
    private boolean mustGetOverlay(CntOverlay cntOverlay) {

        boolean mustGet = false;

        try {
            // Check if the current device id is the same with the deviceId
            // that have downloaded previous overlays
            if (Prefs.getString(PDec.OVERLAY_DEVICEID, "").equals(device._ID)) {
                CntOverlay dbOverlay = DatabaseHandler.getInstance(context)
                        .findOverlayByContentName(cntOverlay.ContentName);
                // The incoming type is compared as text against the stored row's type.
                if (dbOverlay != null&&cntOverlay.Type.toString().equals(dbOverlay.Type)) {
                    if (Integer.valueOf(cntOverlay.Type) == CntOverlay.OverlayType.Image.getValue()) {
                        if (!cntOverlay.Hash.equals(dbOverlay.Hash)
                                || Long.parseLong(cntOverlay.ChangeTimestamp) > Long.parseLong(dbOverlay.ChangeTimestamp)) {
                            mustGet = true;
                        }
                    } else {
                        if (Long.parseLong(cntOverlay.ChangeTimestamp) > Long.parseLong(dbOverlay.ChangeTimestamp)) {
                            mustGet = true;
                        }
                    }
                } else {
                    mustGet = true;
                }
            } else {
                mustGet = true;
            }
            return mustGet;
        } catch (Exception ex) {
            syncSuccedded = false;
            return false;
        }
    }

    /**
     * Asks the local or cloud service to render the Html overlays, then downloads each returned
     * path. Once one download fails, or if the service reported success false, the remaining paths
     * are not downloaded. Returns false for a null response or any exception.
     */
    private boolean callOverlay(DeviceData deviceData, GetOverlayFileRequest request, boolean synclocal, String deviceID){

        boolean overlaysDownloaded = false;

        try {

            GetOverlayFileResponse result = null;

            if (synclocal) {

                result = callLocalOverlay(request);

            } else {

                result = callCloudOverlay(request);

            }

            if (result != null) {


                boolean success = result.success;
                for (DeviceOverlayFile file : result.overlayPaths) {
                    if (success) {
                        if (!downloadOverlayImg(
                                deviceData,
                                file.ContentName,
                                file.Path,
                                CntOverlay.OverlayType.Html,
                                deviceID)) {
                            success = false;
                        }
                    }
                }
                overlaysDownloaded = success;

            }

        } catch (Exception e) {

        }

        return overlaysDownloaded;

    }


    /**
     * SOAP call of GetOverlayFile with the request JSON under data, read back as JSON from
     * property 0. It uses the transport's default timeout, unlike the sync call. Returns null on
     * any failure.
     */
    private GetOverlayFileResponse callCloudOverlay(GetOverlayFileRequest request) {

        try {

            Resources res = context.getResources();
            String ServerUrlShared = String.format(res.getString(R.string.ServerUrlShared));

            // Generating clientService URL
            String url = ServerUrlShared + "ClientService.asmx"; // webservice URL
            SoapObject getOverlaysObj = new SoapObject("http://clientservice.example/", "GetOverlayFile"); // creating request with method GetOverlayFile

            getOverlaysObj.addProperty("data", request.getJson());

            // Create envelope
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(getOverlaysObj);

            HttpTransportSE httpTransport = new HttpTransportSE(url);

            httpTransport.call("http://clientservice.example/GetOverlayFile", envelope);
            SoapObject result=(SoapObject) envelope.bodyIn;
            Object data=result.getProperty(0);
            String ResultString=data.toString();

            return new Gson().fromJson(ResultString, GetOverlayFileResponse.class);

        } catch (Exception ex) {

            return null;

        }

    }

    /**
     * Posts the request JSON to getHtmlOverlay on the local server. Returns null when the reply is
     * null or any exception occurs.
     */
    private GetOverlayFileResponse callLocalOverlay(GetOverlayFileRequest request) {

        GetOverlayFileResponse response = null;

        try {

            HashMap props = new HashMap<>();
            props.put("data", request.getJson());
            String resultStr = ServerLib.callWebService(ProductMeService.bestServerAddress.ip + "/getHtmlOverlay", props, true);
            props.clear();

            if (resultStr != null && resultStr != "") {
                response = new Gson().fromJson(resultStr, GetOverlayFileResponse.class);
            }

        } catch (Exception e) {

        }

        return response;
    }

    /**
     * Rebuilds a URL with its path percent-encoded while keeping its slashes. The leading and
     * trailing slash are stripped and URLEncoder encodes the path; then + becomes %20, %2F turns
     * back into /, and a doubly encoded %255C turns back into %5C. Example: path /Overlays/My
     * File%5Cov.png gives Overlays/My%20File%5Cov.png after the port. Query and fragment are
     * dropped. On a malformed URL, the input is returned unchanged.
     */
    private String GetEncodedOverlayHtmlPathForLocalServer(String filePath) {
        try {
            URL url = new URL(filePath);

            return url.getProtocol() + "://" +
                    url.getHost() + ":" +
                    String.valueOf(url.getPort()) + "/" +
                    URLEncoder.encode(url.getPath().replaceAll("(^/|/$)", ""), "UTF-8")
                            .replace("+", "%20")
                            .replace("%2F", "/")
                            .replace(" ", "%20")
                            .replace("%255C", "%5C");

        } catch (Exception e) {
            return filePath;
        }
    }

    /**
     * Downloads one overlay into TempOverlays/<contentName>/overlay.png after clearing that
     * folder. It then updates the matching CntOverlay from deviceData with display defaults, its
     * final path in Overlays/, the screen size and its pixel size, adjusts its opacity and
     * replaces its database row. Returns false when the download fails or anything throws,
     * including when deviceData has no overlay with that content name.
     */
    private boolean downloadOverlayImg(DeviceData deviceData,
                                       String contentName,
                                       String filePath,
                                       CntOverlay.OverlayType type,
                                       String deviceID) {
        try {

            // local
            if (syncLocal && type.equals(CntOverlay.OverlayType.Html)) {
                // Local Html paths from the render service are joined to the local server address,
                // and the result is then encoded.
                filePath = GetEncodedOverlayHtmlPathForLocalServer(ProductMeService.bestServerAddress.ip + "/" + filePath);
            }

            ArrayList<Integer> screenDimensions = PmHelper.MeasureDimensions(context);

            // Create folder for TempOverlays
            File tempOverlayFolder = new File(context.getFilesDir() + "/" + TEMP_OVERLAYS_FOLDER + contentName + "/");
            // Clearing first means a stale image from a previous run cannot be moved into place
            // when this download fails.
            if (tempOverlayFolder.exists()) {
                DeleteRecursive(tempOverlayFolder);
            }
            tempOverlayFolder.mkdirs();

            // Download the overlay into the temp folder of its content
            boolean downloaded = downloadOverlayFile(filePath, TEMP_OVERLAYS_FOLDER + contentName, "overlay.png");
            if (downloaded) {

                // Getting the overlay using the contentName
                CntOverlay cntOverlay = null;
                for (CntOverlay item : deviceData._Overlays) {
                    if (item.ContentName.equals(contentName)) {
                        cntOverlay = item;
                        break;
                    }
                }

                cntOverlay.bgColor = "0x0000";
                cntOverlay.display = "0";
                cntOverlay.layer = "1";//default value

                // The stored path already points at the Overlays folder, where
                // moveTempOverlayFolder puts the image at the end of the sync.
                cntOverlay.filePath = context.getFilesDir() + "/" + OVERLAYS_FOLDER + contentName + "/overlay.png";

                cntOverlay.screenWidth = screenDimensions.get(0);
                cntOverlay.screenHeight = screenDimensions.get(1);

                // Overlay size width
                int Width = Integer.parseInt(cntOverlay.DisplayPercentageWidth);
                // Example: a 1080 pixel high screen and a height percentage of 50 give 540 pixels.
                cntOverlay.imgWidth = cntOverlay.screenWidth * Width / 100;

                // Overlay size height
                int Height = Integer.parseInt(cntOverlay.DisplayPercentageHeight);
                cntOverlay.imgHeight = cntOverlay.screenHeight * Height / 100;

                // Image overlays also get the aspect-fit size, unless fitImageAndOpacity fails and
                // returns null. Html overlays keep the percentage size and only have their opacity
                // changed.
                if (Integer.valueOf(cntOverlay.Type) == CntOverlay.OverlayType.Image.getValue()) {
                    // Resize image & change opacity
                    ArrayList<Integer> resultSize = fitImageAndOpacity(context.getFilesDir() + "/" + TEMP_OVERLAYS_FOLDER + contentName + "/overlay.png", cntOverlay);
                    if (resultSize != null) {
                        cntOverlay.imgWidth = resultSize.get(0);
                        cntOverlay.imgHeight = resultSize.get(1);
                    }
                } else {
                    changeImageOpacity(context.getFilesDir() + "/" + TEMP_OVERLAYS_FOLDER + contentName + "/overlay.png", cntOverlay.Transparency);
                }

                // save the overlay to db here
                Prefs.setPref(PDec.OVERLAY_DEVICEID, deviceID);
                //delete old value via contentname
                CntOverlay existingCntOverlay = DatabaseHandler.getInstance(context).findOverlayByContentName(contentName);
                // Rows are keyed by content name here: an existing row is deleted before the new
                // one is inserted.
                if (existingCntOverlay != null) {
                    DatabaseHandler.getInstance(context).deleteOverlay(existingCntOverlay);
                    DatabaseHandler.getInstance(context).insertOverlay(cntOverlay);

                } else {
                    DatabaseHandler.getInstance(context).insertOverlay(cntOverlay);
                }
            } else {
                return false;
            }
        } catch (Exception ex) {
            return false;
        }

        return true;

    }

    /**
     * Downloads link to fileName inside path under the files directory, creating the folders
     * first. Returns true only when the copy finished and both streams closed. Each failure also
     * clears syncSuccedded.
     */
    public boolean downloadOverlayFile(String link, String path, String fileName) {
        URL url; //recreate url

        boolean downloadSuccess;
        InputStream in = null;
        FileOutputStream fos = null;

        try {

            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            // Same lowercase %5c to slash rewrite as in downloadFile.
            link = link.replace("%5c", "/");

            url = new URL(link);
            in = new BufferedInputStream(url.openStream());
            File rootFile = new File(context.getFilesDir(), path);
            rootFile.mkdirs();
            fos = new FileOutputStream(new File(rootFile, fileName));
            byte[] data = new byte[1024];
            int count;
            while ((count = in.read(data, 0, 1024)) != -1) {
                fos.write(data, 0, count);
            }

            downloadSuccess = true;
            try {
                in.close();
            } catch (IOException e) {
                syncSuccedded = false;
                e.printStackTrace();
                downloadSuccess = false; //can't download unless in stream is properly closed!
            }
            try {
                fos.close();
            } catch (IOException e) {
                syncSuccedded = false;
                e.printStackTrace();
                downloadSuccess = false; //can't download unless the fout stream is properly closed
            }

        } catch (Exception ex) {
            syncSuccedded = false;
            downloadSuccess = false;
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    syncSuccedded = false;
                    e.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    syncSuccedded = false;
                    e.printStackTrace();
                }
            }
        }

        return downloadSuccess;
    }

    /**
     * Applies the overlay's opacity to the image file in place. Returns the pixel size at which
     * the image fits the target box while keeping its aspect ratio; the bitmap itself is not
     * scaled. Returns null on any failure.
     */
    private ArrayList<Integer> fitImageAndOpacity(String imagePath, CntOverlay cntOverlay) {

        ArrayList<Integer> sizeList;
        Bitmap source = null;
        Bitmap des = null;
        FileOutputStream out = null;

        try {
            sizeList = new ArrayList<Integer>();
            source = BitmapFactory.decodeFile(imagePath);

            double imgWidth = source.getWidth();
            double imgHeight = source.getHeight();
            double widthReverseProp = imgWidth / imgHeight;
            double heightReverseProp = imgHeight / imgWidth;
            double newWidth;
            double newHeight;
            int resultWidth = 0;
            int resultHeight = 0;

            // newWidth works out to imgHeight * targetWidth / imgWidth, the height after scaling
            // to the target width; newHeight is the width after scaling to the target height.
            // Example: an 800 by 400 image and a 480 by 300 box give 240 and 600. Since 240 fits
            // under 300, the result is 480 by 240.
            newWidth = imgHeight + (cntOverlay.imgWidth - imgWidth) / widthReverseProp;
            newHeight = imgWidth + (cntOverlay.imgHeight - imgHeight) / heightReverseProp;

            // Fitting to the width is tried first. If the resulting height would exceed the box,
            // fitting to the height is used. If neither holds, both sizes stay 0.
            if (newWidth <= cntOverlay.imgHeight) {
                resultWidth = cntOverlay.imgWidth;
                resultHeight = (int) newWidth;
            } else if (newHeight <= cntOverlay.imgWidth) {
                resultWidth = (int) newHeight;
                resultHeight = cntOverlay.imgHeight;
            }

            des = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(des);
            Paint paint = new Paint();
            // Transparency is read as an opacity percentage: 40 gives alpha (int)(0.40 * 255) =
            // 102, and 100 keeps full opacity.
            paint.setAlpha((int) ((Double.parseDouble(cntOverlay.Transparency) / 100.0) * 255.00));
            canvas.drawBitmap(source, 0f, 0f, paint);

            out = new FileOutputStream(new File(imagePath));

            // PNG is a lossless format, the compression factor (100) is ignored
            des.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();

            source.recycle();
            des.recycle();

            sizeList.add(resultWidth);
            sizeList.add(resultHeight);

            return sizeList;

        } catch (Exception ex) {

            try {
                if (out != null)
                    out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (source != null)
                source.recycle();
            if (des != null)
                des.recycle();

            return null;

        }
    }


    /**
     * Rewrites the image at imagePath with the same percentage-based alpha as fitImageAndOpacity,
     * without any size computation. Failures are swallowed after the stream is closed and the
     * bitmaps are released.
     */
    public void changeImageOpacity(String imagePath, String transparencyS) {
        Bitmap source = null;
        Bitmap des = null;
        FileOutputStream out = null;

        try {
            source = BitmapFactory.decodeFile(imagePath);
            des = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(des);
            Paint paint = new Paint();
            paint.setAlpha((int) ((Double.parseDouble(transparencyS) / 100.0) * 255.00));
            canvas.drawBitmap(source, 0f, 0f, paint);

            out = new FileOutputStream(new File(imagePath));
            des.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            source.recycle();
            des.recycle();


        } catch (Exception e) {

            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            if (source != null) {
                source.recycle();

            }

            if (des != null) {
                des.recycle();
            }
        }
    }

    /**
     * Overlays are identified by ContentName only.
     */
    public boolean itemContainedInList(CntOverlay cntOverlay, ArrayList<CntOverlay> devicesOverlays) {

        for (CntOverlay item : devicesOverlays) {
            if (item.ContentName.equals(cntOverlay.ContentName)) {
                return true;
            }
        }

        return false;

    }

    /**
     * Deletes the folder and the database row of each stored overlay whose content name the server
     * no longer lists, then moves the temp overlays into place. Returns true only if every row
     * deletion and the move succeeded. An exception, such as one from a null list, returns false.
     */
    public boolean deleteOldOverlays(ArrayList<CntOverlay> deviceOverlays) {

        boolean notRemovedAll = false;

        try {

            boolean removedAll = true;
            ArrayList<CntOverlay> localOverlays = DatabaseHandler.getInstance(context).getAllOverlays();
            ArrayList<CntOverlay> oldOverlays = new ArrayList<CntOverlay>();

            for (CntOverlay item : localOverlays) {

                if (!itemContainedInList(item, deviceOverlays)) {
                    oldOverlays.add(item);
                }

            }

            for (CntOverlay item : oldOverlays) {
                File delDir = new File(context.getFilesDir() + "/" + OVERLAYS_FOLDER + item.ContentName + "/");
                if (delDir.exists()) {
                    DeleteRecursive(delDir);
                }
                try {
                    DatabaseHandler.getInstance(context).deleteOverlay(item);
                } catch (Exception ex) {
                    removedAll = false;
                }
            }

            // The move runs here, at the end of DeleteOldFiles, so new overlay images replace the
            // old ones only after the rest of the sync.
            if (moveTempOverlayFolder()) {
                return removedAll;
            } else {
                return false;
            }

        } catch (Exception e) {
            return notRemovedAll;
        }
    }

    /**
     * For each non-empty folder in TempOverlays/, replaces Overlays/<name>/overlay.png with the
     * temp image by rename, then deletes the temp folder. Empty temp folders, which a failed
     * download leaves behind, are skipped and kept. Returns false only when something throws, such
     * as listFiles returning null.
     */
    public boolean moveTempOverlayFolder() {

        try {
            File tempOverlayFolder = new File(context.getFilesDir() + "/" + TEMP_OVERLAYS_FOLDER);
            File overlaysFolder = new File(context.getFilesDir() + "/" + OVERLAYS_FOLDER);
            if (tempOverlayFolder.exists() && overlaysFolder.exists()) {
                File[] directories = tempOverlayFolder.listFiles(); // get folders list
                for (File curDir : directories) {
                    // Only overlay.png is moved; any other file in the temp folder is deleted
                    // along with it.
                    if (curDir.listFiles().length > 0) { // check if there is an overlay image inside the current overlay directory
                        String fileFolderName = curDir.getName();

                        File overlayFileToReplace = new File(context.getFilesDir() + "/" + OVERLAYS_FOLDER + fileFolderName + "/overlay.png");
                        if (overlayFileToReplace.exists()) overlayFileToReplace.delete();

                        File overlaysNewFolder = new File(context.getFilesDir() + "/" + OVERLAYS_FOLDER + fileFolderName);
                        if (!overlaysNewFolder.exists()) {
                            overlaysNewFolder.mkdirs();
                        }

                        File file = new File(context.getFilesDir() + "/" + TEMP_OVERLAYS_FOLDER + fileFolderName + "/overlay.png");
                        file.renameTo(new File(context.getFilesDir() + "/" + OVERLAYS_FOLDER + fileFolderName + "/overlay.png"));

                        File tobedeleted = new File(context.getFilesDir() + "/" + TEMP_OVERLAYS_FOLDER + fileFolderName);
                        if (tobedeleted.exists()) {
                            DeleteRecursive(tobedeleted);
                        }
                    }
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Both folder names end with a slash, so a content name is appended directly; for example,
     * Overlays/ plus Promo gives Overlays/Promo.
     */
    public static String OVERLAYS_FOLDER = "Overlays/";
    public static String TEMP_OVERLAYS_FOLDER = "TempOverlays/";

}
