package application.productmedev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.AfterClass;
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
import java.time.Duration;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import application.classlib.Campaign;
import application.classlib.CampaignJson;
import application.classlib.Device;
import application.classlib.Media;
import application.classlib.MediaXml;
import application.classlib.PmUser;
import application.controllers.LockDeviceController;
import application.helpers.EncryptionUtility;
import application.helpers.HandleMessages;
import application.helpers.Prefs;
import application.receivers.CampaignOnAlarmReceiver;
import application.services.ProductMeService;
import stubserver.StubServer;

/**
 * The show of content synced from the server stand-in, or of content files written the way
 * Synchronize writes them (MediaXml, the campaigns file).
 */
@RunWith(RobolectricTestRunner.class)
public class MediaActivityTest {

    Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    @AfterClass
    public static void stopServer() {
        StubServer.stop();
    }

    @Test
    public void syncedContentShowsFirstImageStepsByTimerAndSwipeAndOpensItsHtml() throws Exception {
        StubServer server = StubServer.start();
        server.removeMedia("D1", null, "photo2.png");
        server.putFile("My Library/tall.png", png(10, 40));
        server.putMedia("D1", null, "tall.png", "Label", "My Library/tall.png");
        sync();
        MediaActivity show = start();

        assertTrue(isWide(show.imageView.getDrawable())); // photo1.png, number 1
        idleFor(MediaActivity.ROTATE_IMAGES_TIME);
        assertTrue(!isWide(show.imageView.getDrawable()));
        swipe(show, 300, 10); // to the left: next image, wrapping round to the first
        assertTrue(isWide(show.imageView.getDrawable()));

        show.HtmlBtn.performClick();
        String page = shadowOf(show.webView).getLastLoadedUrl();
        assertEquals("file://" + context.getFilesDir().getAbsolutePath() + "/Content_/index.html", page);
        assertTrue(new File(page.substring("file://".length())).exists());
        assertEquals(View.VISIBLE, show.webViewLayout.getVisibility());
    }

    @Test
    public void syncedContentButtonsOpenQuestionnaireAndCallTheAssistant() throws Exception {
        StubServer server = StubServer.start();
        sync();
        MediaActivity show = start();

        show.QuestionnarieButton.performClick();
        Intent started = shadowOf(show).getNextStartedActivity();
        assertEquals(QuestionnarieActivityM.class.getName(), started.getComponent().getClassName());
        assertEquals("en", started.getStringExtra("SelectedLanguage"));
        assertEquals("Content_", started.getStringExtra("subfolder"));

        show.CallAssistantButton.performClick();
        StubServer.Call call = server.await("CallAssistant", 1, 20000);
        assertNotNull(call);
        assertEquals("D1", call.params.get("DeviceID"));
        assertEquals("B1", call.params.get("BranchID"));
    }

    @Test
    public void videoItemPlaysInVideoViewAndStepsOnWhenDone() throws Exception {
        saveContent("Content_", media("1", "Content_clip.mp4", "Video", 0, 0), media("2", "Content_wide.png", "Label", 40, 10));
        MediaActivity show = start();

        ShadowVideoView video = shadowOf(MediaActivity.mVideoView);
        assertEquals(View.VISIBLE, MediaActivity.mVideoView.getVisibility());
        assertTrue(video.getVideoURIString().endsWith("/Content_clip.mp4"));
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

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
        campaign._StartDay = "1/1/2000";
        campaign._StartTime = "0/0";
        campaign._FinishDay = (now.get(Calendar.MONTH) + 1) + "/" + now.get(Calendar.DATE) + "/" + now.get(Calendar.YEAR);
        campaign._FinishTime = "23/59";
        CampaignJson campaignJson = new CampaignJson();
        campaignJson._Campaigns.add(campaign);
        campaignJson.SaveJson(context);
        MediaActivity show = start();

        assertTrue(!isWide(show.imageView.getDrawable()));
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarm = shadowOf(shadowOf(alarmManager).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(CampaignOnAlarmReceiver.class.getName(), alarm.getComponent().getClassName());

        // the campaign is over: its alarm's restart message brings the content back
        new File(context.getFilesDir(), "CampaignJson.txt").delete();
        new CampaignOnAlarmReceiver().onReceive(context, alarm);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(isWide(show.imageView.getDrawable()));
    }

    @Test
    public void unlockWithRightPasswordOpensMainMenuAndWrongOneDoesNot() throws Exception {
        saveContent("Content_", media("1", "Content_wide.png", "Label", 40, 10));
        PmUser user = new PmUser();
        user._UserName = "shop";
        user._Password = EncryptionUtility.encrypt("1234", EncryptionUtility.key);
        MyApplication.setPmUser(user);
        ProductMeService.lockDeviceController = new LockDeviceController();
        MediaActivity show = start();

        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0);
        show.main_framelayout.dispatchTouchEvent(down);
        idleFor(show.LONG_PRESS_TIME);
        assertEquals(View.VISIBLE, show.UnlockLayout.getVisibility());

        show.PassBox.setText("0000");
        show.UnlockBtn.performClick();
        assertNull(shadowOf(show).getNextStartedActivity());
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());

        show.PassBox.setText("1234");
        show.UnlockBtn.performClick();
        Intent started = shadowOf(show).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Unlocked", Prefs.getString("Mode", ""));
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
        HandleMessages.ExecuteMsg(HandleMessages.TAG_GET_MEDIA, Robolectric.buildActivity(MainActivity.class).get());
        HandleMessages.sync.get(60, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    MediaActivity start() {
        ActivityController<MediaActivity> controller = Robolectric.buildActivity(MediaActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** A media item as the sync leaves it: its file in files/ under the prefixed name. */
    Media media(String no, String name, String type, int width, int height) throws Exception {
        Media media = new Media();
        media._No = no;
        media._Name = name;
        media._Type = type;
        media._Path = "http://localhost:8088/My%20Library/" + name;
        File file = new File(context.getFilesDir(), name);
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
        mediaXml.SaveXml(context, prefix);
    }

    static boolean isWide(Drawable drawable) {
        return drawable.getIntrinsicWidth() > drawable.getIntrinsicHeight();
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void swipe(MediaActivity show, float fromX, float toX) {
        long time = SystemClock.uptimeMillis();
        show.main_framelayout.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        show.main_framelayout.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, toX, 100, 0));
    }
}
