/*
 * Drives MediaActivity under Robolectric through whole scenarios and checks what it shows and
 * sends. Content reaches the activity in one of two ways: a real sync against StubServer through
 * HandleMessages, or files written directly with MediaXml, CampaignJson, ContentSettings and
 * AppsJson. The activity is then fed timers, touches, TCP lines, UDP packets, broadcasts and
 * JavaScript-interface calls. Every test starts the activity through start(), which keeps the
 * controller so tearDown can close it. Several statics are shared between tests
 * (MediaActivity.mVideoView, UpnpHelper fields, RtkHDMIRxManager.plugged, Prefs,
 * HandleMessages.sync), so tests set them before starting or reset them after use. Work from other
 * threads arrives on the main looper as posted messages, which is why the helpers idle the looper
 * or poll with waitFor.
 */
package application.productmedev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import application.classlib.Apps.AppsJson;
import application.classlib.Apps.PickUp.PickUpHelper;
import application.classlib.Apps.PmApp;
import application.classlib.Apps.PmAppFile;
import application.classlib.ButtonIcon;
import application.classlib.Apps.TvAdvisor.BltMsg;
import application.classlib.Apps.TvAdvisor.TvAdvisorCommand;
import application.classlib.Apps.TvAdvisor.TvAdvisorMessage;
import application.classlib.Campaign;
import application.classlib.CampaignJson;
import application.classlib.ContentSettings;
import application.classlib.Device;
import application.classlib.Media;
import application.classlib.MediaXml;
import application.classlib.PmUser;
import application.controllers.LockDeviceController;
import application.helpers.AppsHelper;
import application.helpers.EncryptionUtility;
import application.helpers.HandleMessages;
import application.helpers.PDec;
import application.helpers.PmHelper;
import application.helpers.Prefs;
import application.helpers.RxBus;
import application.helpers.Session;
import application.receivers.CampaignOnAlarmReceiver;
import application.services.ProductMeService;
import com.google.gson.Gson;
import com.realtek.hardware.RtkHDMIRxManager;
import networking.NetworkConfig;
import networking.UdpDiscovery;
import rx.Subscription;
import stubserver.StubServer;
import upnp.UpnpHelper;
import upnp.droidupnp.controller.cling.Factory;
import upnp.droidupnp.controller.cling.RendererCommand;
import upnp.droidupnp.controller.cling.RendererState;
import upnp.droidupnp.model.cling.didl.ClingDIDLItem;
import upnp.droidupnp.model.upnp.IRendererCommand;
import upnp.droidupnp.model.upnp.didl.IDIDLItem;
import upnp.droidupnp.model.upnp.IUpnpDevice;

/**
 * The show of content synced from the server stand-in, or of content files written the way
 * Synchronize writes them (MediaXml, the campaigns file).
 */
@RunWith(RobolectricTestRunner.class)
public class MediaActivityTest {

    /**
     * The application context; the show reads its content from files under its getFilesDir, where
     * the helpers below also write.
     */
    Context context;
    /**
     * Set only by start(); JUnit makes a new instance per test, so it is null in any test that
     * never starts the activity.
     */
    ActivityController<MediaActivity> controller;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    /** Ends the show as leaving the screen does, so its listeners don't outlive the test. */
    @After
    public void tearDown() {
        // The lifecycle calls must run in this order, pause before stop before destroy, as the
        // controller requires.
        if (controller != null) controller.pause().stop().destroy();
        // Called after every test, including tests that never started the server.
        StubServer.stop();
    }

    @Test
    public void syncedContentShowsFirstImageStepsByTimerAndSwipeAndOpensItsHtml() throws Exception {
        // The server's content for D1 holds photo1.png and photo2.png. photo2 is replaced by a
        // 10x40 tall image so that the two images differ in shape and isWide can tell them apart.
        StubServer server = StubServer.start();
        server.removeMedia("D1", null, "photo2.png");
        server.putFile("My Library/tall.png", png(10, 40));
        server.putMedia("D1", null, "tall.png", "Label", "My Library/tall.png");
        // Sets Corners to 1 on the first overlay; the margins asserted below expect that value to
        // put the overlay in the upper right corner.
        server.content("D1").getAsJsonArray("_Overlays").get(0).getAsJsonObject().addProperty("Corners", "1");
        // Writes the synced files under files/ before the activity exists, so the show finds them
        // when it starts.
        sync();
        MediaActivity show = start();

        assertTrue(isWide(show.imageView.getDrawable())); // photo1.png, number 1
        FrameLayout.LayoutParams overlay = (FrameLayout.LayoutParams) show.overlayImg.getLayoutParams();
        // Upper right: left margin equals the measured width minus the overlay width, and the top
        // margin is 0.
        assertEquals(show.Measuredwidth - overlay.width, overlay.leftMargin); // the upper right corner
        assertEquals(0, overlay.topMargin);
        // Moving the looper clock forward by the rotation interval fires the timer that steps to
        // item 2, the tall image.
        idleFor(MediaActivity.ROTATE_IMAGES_TIME);
        assertTrue(!isWide(show.imageView.getDrawable()));
        // The finger moves from x 300 to x 10, 290 px leftward. With two items, the item after the
        // second is the first again.
        swipe(show, 300, 10); // to the left: next image, wrapping round to the first
        assertTrue(isWide(show.imageView.getDrawable()));

        // The button loads the index.html that the sync left under files/Content_.
        show.HtmlBtn.performClick();
        String page = shadowOf(show.webView).getLastLoadedUrl();
        assertEquals("file://" + context.getFilesDir().getAbsolutePath() + "/Content_/index.html", page);
        // Checks that the file exists on disk, not only that a URL was built.
        assertTrue(new File(page.substring("file://".length())).exists());
        assertEquals(View.VISIBLE, show.webViewLayout.getVisibility());
    }

    @Test
    public void syncedContentButtonsOpenQuestionnaireAndCallTheAssistant() throws Exception {
        StubServer server = StubServer.start();
        sync();
        MediaActivity show = start();

        // The questionnaire gets the show's language and the folder of its content as extras. "en"
        // and "Content_" both come from the synced data.
        show.QuestionnarieButton.performClick();
        Intent started = shadowOf(show).getNextStartedActivity();
        assertEquals(QuestionnarieActivityM.class.getName(), started.getComponent().getClassName());
        assertEquals("en", started.getStringExtra("SelectedLanguage"));
        assertEquals("Content_", started.getStringExtra("subfolder"));

        show.CallAssistantButton.performClick();
        // The call leaves the main thread, so await polls the server for up to 20 s for one
        // CallAssistant call. Its ids are the D1 and B1 set in sync().
        StubServer.Call call = server.await("CallAssistant", 1, 20000);
        assertNotNull(call);
        assertEquals("D1", call.params.get("DeviceID"));
        assertEquals("B1", call.params.get("BranchID"));
    }

    @Test
    public void videoItemPlaysInVideoViewAndStepsOnWhenDone() throws Exception {
        // Width 0 makes media() create an empty file instead of a png, which is all the video item
        // needs. The wide image comes second, so the step after the clip can be recognised.
        saveContent("Content_", media("1", "Content_clip.mp4", "Video", 0, 0), media("2", "Content_wide.png", "Label", 40, 10));
        MediaActivity show = start();

        // mVideoView is a static of MediaActivity, so it is read from the class, not from the
        // instance.
        ShadowVideoView video = shadowOf(MediaActivity.mVideoView);
        assertEquals(View.VISIBLE, MediaActivity.mVideoView.getVisibility());
        assertTrue(video.getVideoURIString().endsWith("/Content_clip.mp4"));
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

        // Invokes the completion listener as the end of playback would. The show then hides the
        // video and moves to item 2, the wide image.
        video.getOnCompletionListener().onCompletion(null);
        assertEquals(View.GONE, MediaActivity.mVideoView.getVisibility());
        assertTrue(isWide(show.imageView.getDrawable()));
    }

    @Test
    public void campaignRunningNowIsShownAndItsEndReloadsTheShow() throws Exception {
        saveContent("Content_", media("1", "Content_wide.png", "Label", 40, 10));
        saveContent("Spring_", media("1", "Spring_tall.png", "Offer", 10, 40));
        Calendar now = Calendar.getInstance();
        Campaign campaign = new Campaign();
        campaign._Name = "Spring";
        campaign._Consecutive = true;
        // The window runs from 1/1/2000 0:00 to today at 23:59, written as month/day/year and
        // hour/minute, so the campaign is running whatever day the test runs on.
        campaign._StartDay = "1/1/2000";
        campaign._StartTime = "0/0";
        // Calendar.MONTH counts from 0, hence the +1 to get the month as written in the other
        // dates.
        campaign._FinishDay = (now.get(Calendar.MONTH) + 1) + "/" + now.get(Calendar.DATE) + "/" + now.get(Calendar.YEAR);
        campaign._FinishTime = "23/59";
        CampaignJson campaignJson = new CampaignJson();
        campaignJson._Campaigns.add(campaign);
        // Writes CampaignJson.txt in files/, the file that is deleted further down.
        campaignJson.SaveJson(context);
        MediaActivity show = start();

        // The tall Spring_ image shows instead of the wide Content_ one, so the running campaign's
        // content replaced the default content.
        assertTrue(!isWide(show.imageView.getDrawable()));
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The show scheduled an alarm for the campaign's end. The intent saved in its
        // PendingIntent addresses CampaignOnAlarmReceiver.
        Intent alarm = shadowOf(shadowOf(alarmManager).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(CampaignOnAlarmReceiver.class.getName(), alarm.getComponent().getClassName());

        // the campaign is over: its alarm's restart message brings the content back
        new File(context.getFilesDir(), "CampaignJson.txt").delete();
        // With the campaigns file gone, delivering that same intent makes the show reload with
        // Content_ only.
        new CampaignOnAlarmReceiver().onReceive(context, alarm);
        // The receiver's restart message is only handled once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(isWide(show.imageView.getDrawable()));
    }

    @Test
    public void unlockWithRightPasswordOpensMainMenuAndWrongOneDoesNot() throws Exception {
        saveContent("Content_", media("1", "Content_wide.png", "Label", 40, 10));
        PmUser user = new PmUser();
        user._UserName = "shop";
        // Stored encrypted with EncryptionUtility.key; the unlock check must decrypt it to compare
        // it with the typed text.
        user._Password = EncryptionUtility.encrypt("1234", EncryptionUtility.key);
        MyApplication.setPmUser(user);
        // Set before start() so that the activity finds a controller on the service's static
        // field.
        ProductMeService.lockDeviceController = new LockDeviceController();
        MediaActivity show = start();

        // A down event with no following up: holding it for LONG_PRESS_TIME counts as a long press
        // and opens the unlock layout.
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0);
        show.main_framelayout.dispatchTouchEvent(down);
        idleFor(show.LONG_PRESS_TIME);
        assertEquals(View.VISIBLE, show.UnlockLayout.getVisibility());

        show.PassBox.setText("0000");
        show.UnlockBtn.performClick();
        // A wrong password starts no activity and raises an alert dialog instead.
        assertNull(shadowOf(show).getNextStartedActivity());
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());

        user._Password = "unreadable"; // a stored password that can't be decrypted lets no blank entry in
        show.PassBox.setText("");
        show.UnlockBtn.performClick();
        assertNull(shadowOf(show).getNextStartedActivity());
        // Restored so that the last entry, "1234", can match.
        user._Password = EncryptionUtility.encrypt("1234", EncryptionUtility.key);

        show.PassBox.setText("1234");
        show.UnlockBtn.performClick();
        Intent started = shadowOf(show).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // Besides opening the menu, unlocking records the mode "Unlocked" in Prefs.
        assertEquals("Unlocked", Prefs.getString("Mode", ""));
    }

    @Test
    public void hdmiInputSelectedIsPreviewedInsteadOfMediaOrShowsNoSignal() throws Exception {
        saveContent("Content_", media("1", "Content_wide.png", "Label", 40, 10));
        ContentSettings settings = new ContentSettings();
        settings._HdmiInputSelected = true;
        settings.SaveJson(context, "Content_");
        // With VIDEO_SIZE set to "1", the preview width asserted below is 1280.
        Prefs.setPref(PDec.HDMI_IN.VIDEO_SIZE, "1");
        MediaActivity show = start();

        // No source is plugged in at start, so the no-signal text and image show and the image
        // area stays hidden.
        assertEquals(View.VISIBLE, show.noSignalTextView.getVisibility());
        assertEquals(View.VISIBLE, show.noSignalImageview.getVisibility());
        assertEquals(View.GONE, show.linear_image.getVisibility());

        // a source is plugged in; the show starts again
        RtkHDMIRxManager.plugged = true;
        // The flag is set before this broadcast is handled and cleared right after the looper
        // runs, so later tests start with no source.
        PmHelper.SendBroadcast(MediaActivity.MSG_TO_MEDIA_ACTIVITY, MediaActivity.restart_show_message, MediaActivity.MEDIA_ACTIVITY_NOTIFICATIONS_ACTION, context);
        shadowOf(Looper.getMainLooper()).idle();
        RtkHDMIRxManager.plugged = false;
        assertTrue(show.hdmiRxManager.playing);
        // The preview draws into the activity's own surface holder.
        assertSame(show.surfaceView.getHolder(), show.hdmiRxManager.display);
        assertEquals(1280, show.hdmiRxManager.parameters.previewWidth);
        assertEquals(View.VISIBLE, show.surfaceView.getVisibility());
        assertEquals(View.GONE, show.noSignalTextView.getVisibility());
        assertEquals(View.GONE, show.linear_image.getVisibility());
    }

    @Test
    public void streamResetOverTcpPlaysItsUrlAndLogsProofOfPlayForTheUpload() throws Exception {
        saveContent("Content_", media("1", "Content_wide.png", "Label", 40, 10));
        // Proof-of-play logging is off unless this pref is set.
        Prefs.setPref(PDec.LOG_PROOF_OF_PLAY, true);
        start();

        // Port 42000 takes a RESET line followed by a line of the form live URL, then @, then the
        // URL of the file that is being played.
        sendTcp(42000, "RESET\nhttp://127.0.0.1:8090/live@http://127.0.0.1:8090/videos/Spring%20Sale.mp4\n");
        shadowOf(Looper.getMainLooper()).idle();
        // Only the part before @ is handed to the video view.
        assertEquals("http://127.0.0.1:8090/live", shadowOf(MediaActivity.mVideoView).getVideoURIString());
        assertEquals(View.VISIBLE, MediaActivity.mVideoView.getVisibility());
        // The logged name is the file part of the second URL, with %20 decoded to a space: "Spring
        // Sale.mp4".
        assertTrue(PmHelper.GetProofOfPlayDataInJson(context, PmHelper.GetTimeInMillis()).contains("\"_Name\":\"Spring Sale.mp4\""));
    }

    @Test
    public void tvAdvisorContentGoesToServiceAndItsWifiAndItsCommandChangesTheVideo() throws Exception {
        Device device = new Device();
        device._ID = "D1";
        Session.setDevice(context, device);
        // The id of the selected TV advisor; the SSID checked below is made from it.
        Prefs.setPref(PDec.TVADVISOR_SELECTED, "0f8fad5b-d9cb-469f-a165-70867728950e");
        saveContent("Content_", media("1", "Content_wide.png", "Label", 40, 10));
        // The packet JSON is a JavaScript assignment to appJson. Category C1, "Cars", holds one
        // video whose Path is the URL expected to play after the command.
        saveApp(PmApp.TV_ADVISOR, "var appJson = {\"VideoCategories\":[{\"ID\":\"C1\",\"Name\":\"Cars\",\"Videos\":[{\"No\":1,\"Name\":\"car.mp4\",\"Path\":\"http://127.0.0.1:8090/car.mp4\"}]}]};");
        ArrayList<BltMsg> bltMsgs = new ArrayList<>();
        // Registered before start() to catch the BltMsg the show posts while starting. It is
        // unsubscribed right after, so later posts do not fill the list.
        Subscription subscription = RxBus.getInstance().register(BltMsg.class, bltMsgs::add);
        MediaActivity show = start();
        subscription.unsubscribe();

        assertTrue(bltMsgs.get(0).hasActiveTvAdvisor);
        assertEquals("Cars", bltMsgs.get(0).tvadvisor.VideoCategories.get(0).Name);
        // Joining the access point happens off the main thread; tvAdvApNetId stays -1 until a
        // network id has been assigned.
        waitFor(() -> show.tvAdvApNetId != -1);
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        boolean joined = false;
        // The SSID comes back quoted. The expected value is TVADV- followed by the first 22
        // characters of the selected id, uppercased with its dashes dropped.
        for (WifiConfiguration network : wifiManager.getConfiguredNetworks())
            joined |= network.networkId == show.tvAdvApNetId && network.SSID.equals("\"TVADV-0F8FAD5BD9CB469FA16570\"");
        assertTrue(joined);

        // A Category command for device D1 and category C1. It is wrapped as JSON in a
        // TV_ADV_COMMAND message and prefixed with the client marker, then sent as one line to
        // port 43000.
        TvAdvisorCommand command = new TvAdvisorCommand();
        command.commId = TvAdvisorCommand.Type.Category;
        command.deviceId = "D1";
        command.category = "C1";
        TvAdvisorMessage message = new TvAdvisorMessage();
        message.TYPE = TvAdvisorMessage.TV_ADV_COMMAND;
        message.msg = new Gson().toJson(command);
        sendTcp(43000, "@TV_ADVISOR_MESSAGE_CLIENT@_" + new Gson().toJson(message) + "\n");
        shadowOf(Looper.getMainLooper()).idle();
        // The command switches the video to the Path of the category's video.
        assertEquals("http://127.0.0.1:8090/car.mp4", shadowOf(MediaActivity.mVideoView).getVideoURIString());

        openAppPage(show);
        ((MediaActivity.AppPageInterface) shadowOf(show.webView).getJavascriptInterface("Android")).setSelectedId("G2");
        assertEquals("G2", Prefs.getString(PDec.TVADVISOR_SELECTED, ""));
    }

    @Test
    public void pickUpMessageOverUdpCallsThePagesFunction() throws Exception {
        saveContent("Content_", media("1", "Content_wide.png", "Label", 40, 10));
        saveApp(PmApp.PICK_UP, "var appJson = {};");
        MediaActivity show = start();
        // The button opens the template file saved by saveApp, under packet id PK9.
        assertTrue(openAppPage(show).endsWith("/apps/PK9/appTemplateFiles/page.html"));
        // Kept so that the listener can be stopped at the end and the UDP port is released.
        UdpDiscovery udpDiscovery = UdpDiscovery.getInstance(context);

        byte[] message = PickUpHelper.pickUpActionMessage("7").getBytes("UTF-8");
        try (DatagramSocket socket = new DatagramSocket()) {
            // the listener reopens its socket after every packet: send again until one arrives
            waitFor(() -> {
                try {
                    socket.send(new DatagramPacket(message, message.length, InetAddress.getLoopbackAddress(), NetworkConfig.udpPort));
                } catch (Exception e) { }
                // The show passes the item id to the page by loading a javascript: URL that calls
                // _pushItem.
                return "javascript:window._pushItem(\"7\")".equals(shadowOf(show.webView).getLastLoadedUrl());
            });
        }
        // Stops listening on the port so that the listener does not outlast the test.
        udpDiscovery.stopListen();
    }

    @Test
    public void yamahaAppPageGetsItsRenderersAndDrivesThem() throws Exception {
        saveContent("Content_", media("1", "Content_wide.png", "Label", 40, 10));
        PmApp app = saveApp(PmApp.YAMAHA, "var appJson = {\"MusicCategs\":[{\"ID\":\"C1\",\"Songs\":[{\"Name\":\"Intro.mp3\",\"CategoryID\":\"C1\"}]}]};");
        // The song file has to exist in the packet's C1 folder; the next test leaves it out on
        // purpose.
        File song = new File(AppsHelper.getAppPacketFilesPath(app) + "C1/Intro.mp3");
        song.getParentFile().mkdirs();
        song.createNewFile();
        UpnpHelper.songs.add(new ClingDIDLItem("Intro")); // what browsing the device's media server finds
        ArrayList<String> commands = new ArrayList<>();
        // Every renderer command this factory creates records its calls in commands instead of
        // reaching a device.
        UpnpHelper.factory = new Factory() {
            @Override
            public IRendererCommand createRendererCommand(RendererState rendererState) {
                return new RendererCommand() {
                    public void launchItem(IDIDLItem item) { commands.add("play " + item.getTitle()); }
                    public void commandStop() { commands.add("stop"); }
                    public void setVolume(int volume) { commands.add("volume " + volume); }
                };
            }
        };
        UpnpHelper.upnpServiceController = UpnpHelper.factory.createUpnpServiceController(context);
        // A device with serial Y123 that offers RenderingControl. The page later receives that
        // serial as "Code".
        UpnpHelper.upnpServiceController.getServiceListener().addDevice(new IUpnpDevice() {
            public String getModelName() { return "WX-010"; }
            public String getSerialNumber() { return "Y123"; }
            public String getManufacturer() { return "Yamaha Corporation"; }
            public String getFriendlyName() { return "Shop speaker"; }
            public String getIp() { return "127.0.0.1:1"; }
            public boolean asService(String service) { return service.equals("RenderingControl"); }
        });
        MediaActivity show = start();

        openAppPage(show);
        // The device list reaches the page as a javascript:updateDevices( call posted from another
        // thread. String.valueOf turns a null URL, before anything has loaded, into "null".
        waitFor(() -> String.valueOf(shadowOf(show.webView).getLastLoadedUrl()).startsWith("javascript:updateDevices("));
        assertTrue(shadowOf(show.webView).getLastLoadedUrl().contains("\"Code\":\"Y123\""));

        MediaActivity.AppPageInterface page = (MediaActivity.AppPageInterface) shadowOf(show.webView).getJavascriptInterface("Android");
        page.playMusic("Y123", "C1", "Intro.mp3", "WX-010");
        page.setVolume(30);
        page.nextSong();
        page.stopMusic();
        // With one song in C1, nextSong plays Intro again, which is why "play Intro" is recorded
        // twice.
        assertEquals(Arrays.asList("play Intro", "volume 30", "play Intro", "stop"), commands);
    }

    @Test
    public void yamahaAppPageBeforeItsSongsAreDownloadedIgnoresNextAndPrevious() throws Exception {
        saveContent("Content_", media("1", "Content_wide.png", "Label", 40, 10));
        saveApp(PmApp.YAMAHA, "var appJson = {\"MusicCategs\":[{\"ID\":\"C1\",\"Songs\":[{\"Name\":\"Intro.mp3\",\"CategoryID\":\"C1\"}]}]};"); // Intro.mp3 not yet in the packet
        // A plain Factory, without the recording commands of the test above.
        UpnpHelper.factory = new Factory();
        UpnpHelper.upnpServiceController = UpnpHelper.factory.createUpnpServiceController(context);
        MediaActivity show = start();

        openAppPage(show);
        MediaActivity.AppPageInterface page = (MediaActivity.AppPageInterface) shadowOf(show.webView).getJavascriptInterface("Android");
        page.nextSong();
        page.previousSong();
        // Without the song file, neither next nor previous loads a setMusic call.
        assertTrue(!String.valueOf(shadowOf(show.webView).getLastLoadedUrl()).contains("setMusic")); // nothing to play yet
    }

    // ------------------------------------------------------------------

    /** Runs the main menu's sync for device D1 of branch B1 against the server stand-in. */
    void sync() throws Exception {
        PmUser user = new PmUser();
        user._CountryID = "GR";
        user._BranchID = "B1";
        user._UserName = "store1";
        Device device = new Device();
        device._ID = "D1";
        device._Name = "Tablet 1";
        MyApplication.setPmUser(user);
        MyApplication.setDevice(device);
        // Cleared so that get() below waits on the future of the sync started here.
        HandleMessages.sync = null; // a sync of an earlier test, whose main looper is gone, never finishes
        // TAG_GET_MEDIA with a freshly built MainActivity starts the sync and stores its future in
        // HandleMessages.sync.
        HandleMessages.ExecuteMsg(HandleMessages.TAG_GET_MEDIA, Robolectric.buildActivity(MainActivity.class).get());
        // Waits up to 60 s for the sync; the idle then runs the results it posted to the main
        // looper.
        HandleMessages.sync.get(60, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Encodes an all-black RGB png of the given size, used for files the server serves.
     */
    static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    MediaActivity start() {
        // setup() runs create, start and resume and makes the activity visible. The idle after it
        // runs what the show posted while starting.
        controller = Robolectric.buildActivity(MediaActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** A media item as the sync leaves it: its file in files/ under the prefixed name. */
    Media media(String no, String name, String type, int width, int height) throws Exception {
        Media media = new Media();
        media._No = no;
        media._Name = name;
        media._Type = type;
        // _Path is the server URL with its space encoded as %20, while the file is written locally
        // under _Name.
        media._Path = "http://localhost:8088/My%20Library/" + name;
        File file = new File(context.getFilesDir(), name);
        // A positive width writes a width x height png. Anything else leaves an empty file, as for
        // videos.
        if (width > 0)
            ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        else
            file.createNewFile();
        return media;
    }

    void saveContent(String prefix, Media... files) throws Exception {
        MediaXml mediaXml = new MediaXml();
        for (Media media : files)
            mediaXml._Files.add(media);
        // Writes the list under the given prefix, the same way the sync stores a content folder.
        mediaXml.SaveXml(context, prefix);
    }

    /** An app of the content as the sync saves it, with its button icon and its template page. */
    PmApp saveApp(String type, String packetJson) throws Exception {
        PmApp app = new PmApp();
        // The packet id must match the apps/PK9 folder used for the template file below.
        app.PacketID = "PK9";
        app.AppType = type;
        app.AppPacketJson = packetJson;
        app.ButtonIcon = new ButtonIcon();
        app.ButtonIcon._Name = "icon.png";
        PmAppFile page = new PmAppFile();
        page._Name = "page.html";
        page._LocalPath = "apps/PK9/appTemplateFiles/page.html";
        page.isFile = true;
        app.AppTemplateFiles.add(page);
        new File(context.getFilesDir(), "apps/PK9/appTemplateFiles").mkdirs();
        new File(context.getFilesDir(), page._LocalPath).createNewFile();
        // The icon must decode as an image, because openAppPage checks that the app's button has a
        // drawable.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", new File(app.getButtonIconPath()));
        AppsJson appsJson = new AppsJson();
        appsJson.Apps.add(app);
        // The apps file is saved for "Content", without the underscore used by the media prefix.
        appsJson.SaveJson(context, "Content");
        return app;
    }

    /** Presses the show's button of its one app and answers the page that opens, loaded. */
    static String openAppPage(MediaActivity show) {
        // Every test that calls this saves exactly one app, so the first button is that app's
        // button.
        ImageButton button = (ImageButton) show.appButtons.get(0);
        assertNotNull(button.getDrawable()); // the synced icon
        button.performClick();
        String page = shadowOf(show.webView).getLastLoadedUrl();
        // Robolectric's WebView does not finish loading by itself, so onPageFinished is called
        // directly to let the show's page-finished handling run.
        shadowOf(show.webView).getWebViewClient().onPageFinished(show.webView, page);
        return page;
    }

    /** Sends the lines to the port on this machine once it listens, and waits until it hangs up. */
    static void sendTcp(int port, String lines) throws Exception {
        for (int i = 0; ; i++) {
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
                socket.getOutputStream().write(lines.getBytes("UTF-8"));
                InputStream in = socket.getInputStream();
                while (in.read() != -1) ;
                return;
            } catch (ConnectException e) {
                // Gives up after 100 refused connections, 100 ms apart, about 10 s in all.
                if (i == 100) throw e;
                Thread.sleep(100);
            }
        }
    }

    /** Runs the main looper until the condition holds (work on other threads posts to it), at most 10 s. */
    static void waitFor(BooleanSupplier condition) throws Exception {
        // Checks first, then sleeps and idles, up to 100 rounds of 100 ms each.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the condition still does not hold after the last round.
        assertTrue(condition.getAsBoolean());
    }

    static boolean isWide(Drawable drawable) {
        // The 40x10 and 10x40 images used above differ in shape only, so width against height is
        // enough to tell them apart.
        return drawable.getIntrinsicWidth() > drawable.getIntrinsicHeight();
    }

    static void idleFor(long millis) {
        // Moves the main looper's clock forward and runs every task that becomes due, including
        // delayed timers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void swipe(MediaActivity show, float fromX, float toX) {
        long time = SystemClock.uptimeMillis();
        // Both events share y = 100, so the move is purely horizontal; the up event follows the
        // down event by 100 ms.
        show.main_framelayout.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        show.main_framelayout.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, toX, 100, 0));
    }
}
