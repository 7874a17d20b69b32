/*
 * Checks that deleteOrUpdateSelectedUserCounts, given the cutoff and the rows already read for an
 * upload, takes off only what was sent. A count added to the same timestamp after the read, and a
 * count at a new timestamp, both survive.
 */
package application.classlib;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import application.helpers.PmHelper;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHandlerTest {

    @Test
    public void countsMadeAfterTheUploadStayWhenTheSentOnesAreTakenOff() {
        DatabaseHandler db = DatabaseHandler.getInstance(RuntimeEnvironment.getApplication());
        db.addUserCount(new DbCount("10:00", 3));
        long upTo = PmHelper.GetTimeInMillis();
        ArrayList<DbCount> sent = db.getUserCounts(upTo);
        db.addUserCount(new DbCount("10:00", 2)); // counted while the upload was on its way
        db.addUserCount(new DbCount("10:05", 1));

        db.deleteOrUpdateSelectedUserCounts(upTo, sent);

        ArrayList<DbCount> left = db.getUserCounts(Long.MAX_VALUE);
        assertEquals(2, left.size());
        // The 10:00 row keeps only the 2 added after the read: the 3 already sent are taken off
        // it, and the row itself stays.
        assertEquals("10:00", left.get(0)._TimestampL);
        assertEquals(2, left.get(0)._CountSum);
        assertEquals(1, left.get(1)._CountSum);
    }
}
