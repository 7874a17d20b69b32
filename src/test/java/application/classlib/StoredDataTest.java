/*
 * Tests, under Robolectric, the readers of files the app keeps in its private storage, along with
 * some classlib helpers. The XML readers round-trip what the app saves and build no class outside
 * the allowed ones. The bitmap decoders fall back when a full decode runs out of memory. The
 * result parser fills boxed fields, and the local-time conversion follows daylight saving. Files
 * are written straight into the files dir by write, so each reader sees exactly the text the test
 * chooses.
 */
package application.classlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.thoughtworks.xstream.security.ForbiddenClassException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.TimeZone;

/** The stored files' readers and the classlib helpers. */
@RunWith(RobolectricTestRunner.class)
public class StoredDataTest {

    /**
     * The Robolectric application, whose private files dir backs every read and write in these
     * tests.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Overwrites the named file with the UTF-8 text; MODE_PRIVATE replaces any earlier content,
     * which lets one test rewrite Device.txt and PmUser.txt with new bodies.
     */
    private void write(String name, String text) throws Exception {
        try (FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    /**
     * Round-trips each XML-stored type, then gives each reader a file naming a class it does not
     * write and checks that the class is not built.
     */
    @Test
    public void xmlFilesReadBackOnlyTheTypesTheAppWrites() throws Exception {
        MediaXml media = new MediaXml();
        media._Files.add(new Media());
        media._Files.get(0)._Name = "Content_a.mp4";
        // SaveXml and ReadXml take the same prefix, Content_, so the read returns the file just
        // saved.
        media.SaveXml(context, "Content_");
        assertEquals("Content_a.mp4", MediaXml.ReadXml(context, "Content_")._Files.get(0)._Name);
        QuestionnarieXml quest = new QuestionnarieXml();
        Questionnaire q = new Questionnaire();
        q._Answers.add(new Answer());
        q._Answers.get(0)._Answer = "Yes";
        q._Questions.add(new Question());
        q._Questions.get(0)._Question = "Served quickly?";
        quest.Questionnaries.add(q);
        quest.SaveXml(context, "Content_");
        Questionnaire read = QuestionnarieXml.ReadXml(context, "Content_").Questionnaries.get(0);
        assertEquals("Yes", read._Answers.get(0)._Answer);
        assertEquals("Served quickly?", read._Questions.get(0)._Question);
        // Device and PmUser take no file name when they read; the test writes their XML by hand
        // into Device.txt and PmUser.txt, using the class names as root elements.
        write("Device.txt", "<Device><_ID>D1</_ID><_PositionNo>2</_PositionNo></Device>");
        assertEquals(2, Device.ReadXml(context)._PositionNo);
        write("PmUser.txt", "<PmUser><_UserName>store1</_UserName></PmUser>");
        assertEquals("store1", PmUser.ReadXml(context)._UserName);

        // a class the app never writes there is not built
        write("Content_Files.txt", "<FileXml><_Files><application.classlib.Branch/></_Files></FileXml>");
        // The media list reader drops the disallowed element and returns an empty list, whereas
        // the Device and PmUser readers let ForbiddenClassException escape for the same element.
        assertTrue(MediaXml.ReadXml(context, "Content_")._Files.isEmpty());
        write("Device.txt", "<application.classlib.Branch/>");
        assertThrows(ForbiddenClassException.class, () -> Device.ReadXml(context));
        write("PmUser.txt", "<application.classlib.Branch/>");
        assertThrows(ForbiddenClassException.class, () -> PmUser.ReadXml(context));
    }

    /** A decode at full sample size runs out of memory; the 1/16 one fits. */
    @Implements(BitmapFactory.class)
    public static class OutOfMemoryBitmapFactory {
        @Implementation
        protected static Bitmap decodeFile(String pathName, BitmapFactory.Options opts) {
            return decode(opts);
        }

        @Implementation
        protected static Bitmap decodeResource(Resources res, int id, BitmapFactory.Options opts) {
            return decode(opts);
        }

        /**
         * Reports a 4000x3000 image on every call. A bounds-only pass returns null as the platform
         * decoder does, and any inSampleSize below 16 throws OutOfMemoryError. A size of 16 or
         * more yields a 250x187 bitmap (3000/16 truncates to 187), so a helper passes only if it
         * retries with a coarser sample after the error.
         */
        private static Bitmap decode(BitmapFactory.Options opts) {
            opts.outWidth = 4000;
            opts.outHeight = 3000;
            if (opts.inJustDecodeBounds) return null;
            if (opts.inSampleSize < 16) throw new OutOfMemoryError();
            return Bitmap.createBitmap(4000 / 16, 3000 / 16, Bitmap.Config.ARGB_8888);
        }
    }

    @Test
    @Config(shadows = OutOfMemoryBitmapFactory.class)
    public void largeImageFallsBackToLowQuality() {
        // Both entry points must return a bitmap even though the first real decode fails; the path
        // and resource id are never opened, because the shadow ignores them.
        assertNotNull(BitmapHelper.decodeSampledBitmapFromFile("/big.png", 1920, 1080));
        assertNotNull(BitmapHelper.decodeSampledBitmapFromResource(context.getResources(), 1, 1920, 1080));
    }

    /**
     * Pairs a primitive int with boxed Integer, Float and Boolean fields, so the parser's handling
     * of wrapper types is checked next to the plain case.
     */
    static class Bo {
        int No;
        Integer Count;
        Float Price;
        Boolean Active;
    }

    @Test
    public void boxedFieldsAreParsed() throws Exception {
        Bo bo = new Bo();
        // The input has the anyType{name=value; ...} shape, with each name matching a Bo field
        // exactly.
        Ksoap2ResultParser.parseBusinessObject("anyType{No=7; Count=3; Price=2.5; Active=true; }", bo);
        assertEquals(7, bo.No);
        assertEquals(Integer.valueOf(3), bo.Count);
        assertEquals(Float.valueOf(2.5f), bo.Price);
        assertEquals(Boolean.TRUE, bo.Active);
    }

    /**
     * CalendarToLocalTime must add the offset in force on the converted date, not the one in force
     * now: one hour for the winter date and two for the summer date in this zone.
     */
    @Test
    public void localTimeTakesTheDstOfTheConvertedDate() {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Europe/Berlin"));
        // clear zeroes every field, including seconds and milliseconds, so the expected millis
        // come from the set fields alone.
        cal.clear();
        cal.set(2025, Calendar.JANUARY, 15, 12, 0); // winter: +1h
        assertEquals(cal.getTimeInMillis() + 3600000L, HelperUtils.CalendarToLocalTime(cal).getTimeInMillis());
        cal.set(2025, Calendar.JULY, 15, 12, 0); // summer: +2h
        assertEquals(cal.getTimeInMillis() + 7200000L, HelperUtils.CalendarToLocalTime(cal).getTimeInMillis());
    }
}
