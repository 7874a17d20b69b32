/*
 * Checks that CecService's poll reads the CEC register dump and stores the status it finds in
 * Prefs under CEC_STATUS. The test points CecHelper.DUMP_REG at a temporary file whose second-last
 * line holds a status reply. It then starts the service and waits on the real clock for the pref
 * to change.
 */
package application.helpers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CecServiceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void thePollStoresTheStatusFromTheSecondLastLineOfTheRegisterDump() throws Exception {
        File dump = folder.newFile("dump_reg");
        // The status line sits second-last, with its label padded to 46 characters before the
        // reply bytes; the lines around it must not be taken instead.
        Files.write(dump.toPath(), Arrays.asList(
                "older line",
                String.format("%-46s%s", "rx 0x04 0x90 status reply, bytes:", "90 01 00 00"),
                "last line"));
        String sysfs = CecHelper.DUMP_REG;
        CecHelper.DUMP_REG = dump.getPath(); // the request itself goes to the fake su
        try {
            CecService.getInstance().start();
            // Advancing the main looper for a second lets the service's first poll start; the loop
            // below then waits up to ten seconds, 100 tries of 100 ms, for the pref to leave 0.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            for (int i = 0; i < 100 && Prefs.getInt(PDec.CEC_STATUS, 0) == 0; i++)
                Thread.sleep(100);
            CecService.getInstance().stop();
            assertEquals(CecHelper.CecMonitorStatus.STATUS_STANDBY, Prefs.getInt(PDec.CEC_STATUS, 0));
        } finally {
            // DUMP_REG is static, so the real path is put back even when an assertion fails.
            CecHelper.DUMP_REG = sysfs;
        }
    }
}
