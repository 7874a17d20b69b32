/*
 * Creates MusicService under Robolectric with a media list saved as a sync would leave it. It
 * checks that an unreadable sound does not crash the service and that destroying the service ends
 * its player. Before each test, a default uncaught-exception handler is installed that collects
 * only errors whose stack trace mentions MusicService; it is restored afterwards. waitFor polls a
 * condition while draining the main looper and fails if the condition never holds.
 */
package application.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import application.classlib.Media;
import application.classlib.MediaXml;
import application.helpers.PDec;
import application.helpers.Prefs;

/** The show's background sounds: the "Sound" entries of the synced media list, played in a loop. */
@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A thread-safe list, because the handler may add to it from any thread while the test reads
     * it.
     */
    private final List<Throwable> crashes = new CopyOnWriteArrayList<>();
    /**
     * The handler that was in place before each test, put back in restore.
     */
    private Thread.UncaughtExceptionHandler previous;

    @Before
    public void catchCrashes() {
        previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            StringWriter trace = new StringWriter();
            error.printStackTrace(new PrintWriter(trace));
            if (trace.toString().contains(MusicService.class.getName())) crashes.add(error); // not other tests' leftovers
        });
    }

    @After
    public void restore() {
        Thread.setDefaultUncaughtExceptionHandler(previous);
    }

    @Test
    public void aSoundFileThatCannotBeReadDoesNotCrashTheService() throws Exception {
        saveSounds("missing.mp3"); // listed, but not (yet) in files/
        Robolectric.buildService(MusicService.class).create();

        // Stops waiting as soon as the service flags music to start or a crash is caught.
        waitFor(() -> Prefs.getBoolean(PDec.HAS_2_START_MUSIC, false) || !crashes.isEmpty());
        // Compared with an empty list, so that any caught errors show in the failure message.
        assertEquals(new ArrayList<Throwable>(), crashes);
    }

    @Test
    public void aDestroyedServiceStopsAndFreesItsPlayer() throws Exception {
        File sound = saveSounds("intro.mp3");
        // An empty file at the listed path, so that the path exists.
        sound.createNewFile();
        // Registers a 60 s duration with no preparation delay for that path, so that Robolectric's
        // player can load and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(sound.getAbsolutePath())),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        ServiceController<MusicService> service = Robolectric.buildService(MusicService.class).create();
        waitFor(() -> Prefs.getBoolean(PDec.HAS_2_START_MUSIC, false));
        // The service's private player field, read by reflection.
        Field field = MusicService.class.getDeclaredField("player");
        field.setAccessible(true);
        MediaPlayer player = (MediaPlayer) field.get(service.get());
        waitFor(player::isPlaying);

        service.destroy();
        // A released MediaPlayer is in the END state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    /** The media list as the sync leaves it, with the given sounds; returns the first one's file. */
    private File saveSounds(String... names) throws Exception {
        MediaXml mediaXml = new MediaXml();
        // One Sound entry per name, numbered from 1 in the given order.
        for (int i = 0; i < names.length; i++) {
            Media media = new Media();
            media._No = String.valueOf(i + 1);
            media._Name = names[i];
            media._Type = "Sound";
            mediaXml._Files.add(media);
        }
        // Saved with the Content_ prefix, as the sync saves the main content's list.
        mediaXml.SaveXml(app, "Content_");
        // The first sound's path in the app's files directory; this method does not create the
        // file.
        return app.getFileStreamPath(names[0]);
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds of 50 ms, about 10 s, with the main looper drained in each round.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails here if the condition still does not hold after the last round.
        assertTrue(done.getAsBoolean());
    }
}
