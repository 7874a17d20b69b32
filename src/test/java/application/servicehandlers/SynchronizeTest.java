/*
 * Runs full content syncs of device D2 against the stub server through the same GetMedia message
 * that the menu's sync button sends. It checks the files written under the app's files directory,
 * the overlay rows, the server calls made and the activity started afterwards. Each test opens the
 * main menu as the first user of the server data with D2's device record and syncs. Some tests
 * then edit the server's content JSON and files in place and sync again, so that the second run
 * must replace or delete what changed. Downloaded files are compared byte for byte with the copies
 * under stubs/server/files. One test repeats the whole sync through a LAN server that the app
 * finds by UDP announcements.
 */
package application.servicehandlers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import application.classlib.Apps.PmApp;
import application.classlib.DatabaseHandler;
import application.classlib.Device;
import application.classlib.PmUser;
import application.helpers.HandleMessages;
import application.helpers.PDec;
import application.helpers.Prefs;
import application.helpers.Session;
import application.productmedev.MainActivity;
import application.productmedev.MediaActivity;
import application.productmedev.MyApplication;
import networking.NetworkConfig;
import networking.ServerLib;
import networking.UdpDiscovery;
import stubserver.StubServer;

/** Device D2 of stubs/server/data.json holds every kind of content a sync brings. */
@RunWith(RobolectricTestRunner.class)
public class SynchronizeTest {

    /**
     * The application whose files directory the sync writes into and the assertions read back.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private StubServer server;

    @Before
    public void setUp() {
        server = StubServer.start();
        server.reset();
        HandleMessages.sync = null; // a sync of an earlier test, whose main looper is gone, never finishes
        Prefs.setPref(PDec.LAST_SYNC_TIMESTAMP_TEMP, "1700000000000"); // as the interval status leaves it
        // a crash in the sync fails the test at sync.get instead of restarting (exiting) the app
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> e.printStackTrace());
    }

    @After
    public void tearDown() {
        StubServer.stop();
    }

    @Test
    public void aSyncWritesTheDevicesContentTellsTheServerAndStartsTheShow() throws Exception {
        MainActivity menu = openMenu("D2");
        sync(menu);

        assertContentWritten();
        // Waits up to 10 s for the first UpdateLastSyncedTimestamp call to arrive.
        assertNotNull(server.await("UpdateLastSyncedTimestamp", 1, 10000));
        // The timestamp reported back is the temporary one that setUp stored.
        assertEquals("1700000000000", server.lastSynced("D2"));
        // The DeleteOverlayFile call must name Spring as its only content.
        assertEquals("[\"Spring\"]", server.await("DeleteOverlayFile", 1, 10000).data().get("ContentNames").toString());
        // Once the sync ends, the menu starts the show.
        Intent show = shadowOf(menu).getNextStartedActivity();
        assertEquals(MediaActivity.class.getName(), show.getComponent().getClassName());
    }

    @Test
    public void theNextSyncReplacesAndDeletesWhatChangedOnTheServer() throws Exception {
        MainActivity menu = openMenu("D2");
        sync(menu);
        // The edits below are made to this object and to the server's files, and the second sync
        // must see them.
        JsonObject content = server.content("D2");
        // welcome.zip now points at a new archive holding one index.html with new text.
        server.putFile("My Library/welcome2.zip", zip("index.html", "<html>new</html>"));
        server.putMedia("D2", null, "welcome.zip", "Html", "My Library/welcome2.zip");
        server.removeMedia("D2", null, "photo2.png");
        content.remove("_Campaigns");
        content.remove("_QuestStyle");
        content.getAsJsonArray("_Overlays").remove(1); // Spring's
        content.getAsJsonObject("_Content").remove("_ContentSettings");
        content.getAsJsonObject("_Content").getAsJsonArray("_Apps").remove(0);
        // The number of downloads so far, so that only the second sync's downloads are compared.
        int downloaded = server.downloads().size();
        sync(menu);

        // Only the changed archive is fetched again; files left unchanged on the server are not
        // downloaded.
        assertEquals(List.of("/My Library/welcome2.zip"), server.downloads().subList(downloaded, server.downloads().size()));
        assertEquals("<html>new</html>", read("Content_/index.html"));
        // The archive is unpacked into Content_, and its temporary folder must be gone afterwards.
        assertFalse(new File(context.getFilesDir(), "Content_Temp").exists());
        // Each item removed on the server, whether a file or a folder, must be gone locally.
        for (String gone : new String[]{"Content_photo2.png", "Spring_spring.png", "Spring_Files.txt", "CampaignJson.txt",
                "QuestStyle/logo.png", "Overlays/Spring", "Content_ContentSettings.txt", "apps/PK1", "Content_AppsJson.txt"})
            assertFalse(gone, new File(context.getFilesDir(), gone).exists());
        // Only Counter's overlay row remains.
        assertEquals(1, DatabaseHandler.getInstance(context).getAllOverlays().size());
    }

    @Test
    public void appFilesChangedUnderTheSamePathAreReplacedNotDeleted() throws Exception {
        MainActivity menu = openMenu("D2");
        JsonObject app = server.content("D2").getAsJsonObject("_Content").getAsJsonArray("_Apps").get(0).getAsJsonObject();
        server.putFile("apps/PK1/appObjectDataFiles/prices.json", "{\"price\":1}".getBytes("UTF-8"));
        // Adds a data file to the first app's packet objects, so that the first sync downloads it.
        app.getAsJsonArray("AppPacketObjects").add(JsonParser.parseString("{\"isFile\":true,\"file\":\"apps/PK1/appObjectDataFiles/prices.json\"}"));
        sync(menu);
        // Both files keep their paths but get new bytes, and the second sync must overwrite them.
        server.putFile("apps/PK1/appPacketFiles/item1.png", "a new picture of the item".getBytes("UTF-8"));
        server.putFile("apps/PK1/appObjectDataFiles/prices.json", "{\"price\":22}".getBytes("UTF-8"));
        sync(menu);

        assertEquals("a new picture of the item", read("apps/PK1/appPacketFiles/item1.png"));
        assertEquals("{\"price\":22}", read("apps/PK1/appObjectDataFiles/prices.json"));
    }

    @Test
    public void aNewMediaItemWithoutHashIsTakenByTheNextSync() throws Exception {
        MainActivity menu = openMenu("D2");
        sync(menu);
        // A URL media item with no hash field at all.
        server.content("D2").getAsJsonObject("_Content").getAsJsonArray("_Media").add(JsonParser.parseString(
                "{\"_No\":\"9\",\"_Name\":\"Shop\",\"_Type\":\"UrlMedia\",\"_Path\":\"http://shop.example/\"}"));
        sync(menu);

        assertTrue(read("Content_Files.txt").contains("http://shop.example/"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the overlay's pixels are read back
    public void aTvAdvisorDevicesOverlayIsFadedToItsTransparency() throws Exception {
        MainActivity menu = openMenu("D2");
        JsonObject app = server.content("D2").getAsJsonObject("_Content").getAsJsonArray("_Apps").get(0).getAsJsonObject();
        // Turns the first app into a TV advisor whose one device, T1, has 40 transparency and an
        // overlay served by the stub server.
        app.addProperty("AppType", PmApp.TV_ADVISOR);
        app.addProperty("AppPacketJson", "var appJson = {\"TvGroups\":[{\"Devices\":[{\"ID\":\"T1\",\"OvTransparency\":\"40\","
                + "\"OvPath\":\"http://localhost:" + StubServer.CLOUD_PORT + "/apps/PK1/buttonIcon.png\"}]}]};");
        sync(menu);

        // The overlay is written per TV device under the app's overlays folder; only its first
        // pixel's alpha is checked.
        Bitmap overlay = BitmapFactory.decodeFile(new File(context.getFilesDir(), "apps/PK1/overlays/T1/overlay.png").getPath());
        assertEquals(102, Color.alpha(overlay.getPixel(0, 0))); // 40% of 255
    }

    @Test
    public void aServerErrorBringsTheServerErrorDialog() throws Exception {
        MainActivity menu = openMenu("D2");
        MyApplication.getPmUser()._BranchID = "B2"; // the server knows no D2 in that branch
        sync(menu);

        assertEquals("Server error. Please try again.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void theSameSyncRunsOverTheAnnouncedLanServer() throws Exception {
        // Binding to port 0 makes the OS choose a free port, and the socket is closed at the end
        // of the try block so the app can bind that port.
        try (DatagramSocket free = new DatagramSocket(0)) {
            NetworkConfig.udpPort = free.getLocalPort(); // no clash with other runs on this machine
        }
        Prefs.setPref(PDec.SYNC_POLICY, "2"); // local and cloud
        Prefs.setPref(PDec.SYNC_LOCALLY, true); // as ProductMeService.handleNextAction leaves it
        // The stub server begins broadcasting itself over UDP on that port.
        server.startAnnouncing();
        for (int i = 0; i < 100 && !ServerLib.checkBestServer(); i++) // the service's check, on the main thread
            Thread.sleep(100);

        sync(openMenu("D2"));

        assertContentWritten();
        // Each of these four calls must reach the server through the LAN channel, and each is
        // awaited for up to 10 s.
        for (String method : new String[]{"SynchronizeData", "GetOverlayFile", "DeleteOverlayFile", "UpdateLastSyncedTimestamp"})
            assertEquals(method, "lan", server.await(method, 1, 10000).channel);
        assertEquals("1700000000000", server.lastSynced("D2"));
        // Every call on the get channel must have been answered with a reply starting with LAN.
        for (StubServer.Call call : server.calls())
            if (call.channel.equals("get")) assertTrue(call.path + " " + call.reply, call.reply.startsWith("LAN "));
        // Stops the UDP listener that this test started.
        UdpDiscovery.getInstance(context).stopListen();
    }

    /**
     * Shared by the cloud and LAN tests: every kind of content a full first sync of D2 writes,
     * checked by bytes, by text or by existence.
     */
    private void assertContentWritten() throws Exception {
        assertSameFile("My Library/photo2.png", "Content_photo2.png");
        assertSameFile("My Library/spring.png", "Spring_spring.png");
        assertTrue(read("Content_Files.txt").contains("Content_photo2.png"));
        assertTrue(read("Content_/index.html").contains("html"));
        assertTrue(read("Content_QuestionnarieXml.txt").contains("Were you served quickly?"));
        assertTrue(read("Content_ContentSettings.txt").contains("Counter"));
        assertTrue(read("Spring_ContentSettings.txt").contains("Spring"));
        for (String written : new String[]{"Content_UiSettings.txt", "Spring_UiSettings.txt", "CampaignJson.txt",
                "Content_AppsJson.txt", "apps/PK1/appJson.js", "Overlays/Counter/overlay.png", "Overlays/Spring/overlay.png"})
            assertTrue(written, new File(context.getFilesDir(), written).exists());
        assertSameFile("ButtonIcons/Offer.png", "OfferIcon.png");
        assertSameFile("DefaultContentTemplate/index.html", "DefaultContent/index.html");
        assertSameFile("QuestStyle/logo.png", "QuestStyle/logo.png");
        assertSameFile("apps/PK1/appTemplateFiles/template.html", "apps/PK1/appTemplateFiles/template.html");
        assertSameFile("apps/PK1/appPacketFiles/item1.png", "apps/PK1/appPacketFiles/item1.png");
        assertSameFile("apps/PK1/buttonIcon.png", "apps/PK1/buttonIcon.png");
        assertNotNull(DatabaseHandler.getInstance(context).findOverlayByContentName("Counter"));
        assertNotNull(DatabaseHandler.getInstance(context).findOverlayByContentName("Spring"));
        assertTrue(Prefs.getBoolean(PDec.HAS_DEFAULT_CONTENT, false));
    }

    private MainActivity openMenu(String deviceId) {
        Gson gson = new Gson();
        // The first user in the server's data, and the device object of the given device's record,
        // both mapped with Gson.
        PmUser user = gson.fromJson(server.data().getAsJsonArray("users").get(0), PmUser.class);
        Device device = gson.fromJson(server.device(deviceId).get("device"), Device.class);
        // Both Session and MyApplication are given the same user and device.
        Session.setPmuser(context, user);
        Session.setDevice(context, device);
        MyApplication.setPmUser(user);
        MyApplication.setDevice(device);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Runs GetMedia as the menu's sync button does and waits for it. */
    private void sync(MainActivity menu) throws Exception {
        // ExecuteMsg leaves the running task in HandleMessages.sync; get waits up to 60 s and
        // rethrows its failure, and idle then runs the main-thread work that the task's end
        // posted.
        HandleMessages.ExecuteMsg(HandleMessages.TAG_GET_MEDIA, menu);
        HandleMessages.sync.get(60, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertSameFile(String serverFile, String localFile) throws Exception {
        // The local file name is the failure message; the server copy is read relative to the
        // working directory.
        assertArrayEquals(localFile, Files.readAllBytes(new File("stubs/server/files", serverFile).toPath()),
                Files.readAllBytes(new File(context.getFilesDir(), localFile).toPath()));
    }

    private String read(String localFile) throws Exception {
        return new String(Files.readAllBytes(new File(context.getFilesDir(), localFile).toPath()), "UTF-8");
    }

    /**
     * Builds a single-entry zip in memory; closing the stream at the end of the try block writes
     * the archive's end records before the bytes are taken.
     */
    private static byte[] zip(String name, String text) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(text.getBytes("UTF-8"));
        }
        return out.toByteArray();
    }
}
