/*
 * Writes an overlay row into the database the way a sync would, then checks what OverlayController
 * makes of it in a MediaActivity. The first start expects a fixed overlay placed in its first
 * listed corner at its stored size. The second reuses the row under another content name with a
 * nonzero OverlayInterval and polls until the image has moved. The third points the row at a file
 * that does not exist and expects the image hidden. The main looper is idled after each start so
 * work posted to it runs before the checks.
 */
package application.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import application.classlib.DatabaseHandler;
import application.productmedev.MediaActivity;

@RunWith(RobolectricTestRunner.class)
public class OverlayControllerTest {

    @Test
    public void overlayRowWrittenBySyncIsShownByController() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // the server's overlay, completed and stored the way Synchronize.downloadOverlayImg does
        CntOverlay overlay = new Gson().fromJson("{\"ContentName\":\"Content_\",\"Name\":\"logo\","
                + "\"Hash\":\"h1\",\"ChangeTimestamp\":\"17\",\"Type\":\"0\",\"Path\":\"My Library/logo-overlay.png\","
                + "\"DisplayPercentageWidth\":\"25\",\"DisplayPercentageHeight\":\"20\",\"OverlayInterval\":0,"
                + "\"CornerChangeInterval\":0,\"Distance\":5,\"MaxXMove\":10,\"MaxYMove\":10,"
                + "\"Transparency\":\"80\",\"Corners\":\"3,1\"}", CntOverlay.class);
        // A real 8×8 PNG is written under the app's files dir so that filePath names a decodable
        // image; mkdirs creates Overlays/Content_ first.
        File png = new File(context.getFilesDir(), "Overlays/Content_/overlay.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        overlay.bgColor = "0x0000";
        overlay.display = "0";
        overlay.layer = "1";
        overlay.filePath = png.getAbsolutePath();
        overlay.screenWidth = 1000;
        overlay.screenHeight = 500;
        overlay.imgWidth = 250;
        overlay.imgHeight = 100;
        DatabaseHandler.getInstance(context).insertOverlay(overlay);

        MediaActivity ma = Robolectric.buildActivity(MediaActivity.class).get();
        ma.overlayImg = new ImageView(ma);
        OverlayController.inst().startOverlay("Content_", ma, null, 1000, 500, 1000, 500); // as MediaActivity: the screen
        shadowOf(Looper.getMainLooper()).idle();

        CntOverlay shown = OverlayController.inst().ovParams;
        assertEquals(png.getAbsolutePath(), shown.filePath);
        assertEquals("80", shown.Transparency);
        // The Corners string "3,1" is expected back from allCorners as the integer list [3, 1], in
        // the order given.
        assertEquals(Arrays.asList(3, 1), shown.allCorners());
        assertEquals(View.VISIBLE, ma.overlayImg.getVisibility());
        assertEquals(250, ma.overlayImg.getLayoutParams().width);
        assertEquals(100, ma.overlayImg.getLayoutParams().height);
        // Expected margins for corner 3 on the 1000×500 screen with a 250×100 image: left 1000 −
        // 250 = 750 and top 500 − 100 = 400, so the image sits flush in that corner.
        FrameLayout.LayoutParams fixed = (FrameLayout.LayoutParams) ma.overlayImg.getLayoutParams();
        assertEquals(750, fixed.leftMargin); // corner 3, the lower right
        assertEquals(400, fixed.topMargin);
        OverlayController.inst().stopOverlay();

        // the same overlay moving: each step puts it within Distance of its corner point
        overlay.ContentName = "Moving";
        overlay.OverlayInterval = 50;
        // Same object under a new ContentName, so the start below looks up "Moving" and finds this
        // row rather than the first.
        DatabaseHandler.getInstance(context).insertOverlay(overlay);
        OverlayController.inst().startOverlay("Moving", ma, null, 1000, 500, 1000, 500);
        try {
            // Polls up to 100 × 50 ms = 5 s, idling the looper each time, until the margins differ
            // from the corner-3 values 750 and 400.
            for (int i = 0; i < 100 && sameMargins(fixed, ma.overlayImg); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            // Stopped in finally so a failing wait does not leave the moving overlay running into
            // the later steps.
            OverlayController.inst().stopOverlay();
        }
        assertTrue(!sameMargins(fixed, ma.overlayImg));

        // an overlay whose image is not on disk is not started: the last one's image stays hidden
        shadowOf(Looper.getMainLooper()).idle();
        overlay.ContentName = "Missing";
        // This path is never created, so the file the row names is absent.
        overlay.filePath = new File(context.getFilesDir(), "Overlays/Missing/overlay.png").getAbsolutePath();
        DatabaseHandler.getInstance(context).insertOverlay(overlay);
        OverlayController.inst().startOverlay("Missing", ma, null, 1000, 500, 1000, 500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, ma.overlayImg.getVisibility());
    }

    /**
     * True when the image's current left and top margins equal those in p; width, height and
     * gravity are not compared.
     */
    static boolean sameMargins(FrameLayout.LayoutParams p, ImageView image) {
        FrameLayout.LayoutParams now = (FrameLayout.LayoutParams) image.getLayoutParams();
        return now.leftMargin == p.leftMargin && now.topMargin == p.topMargin;
    }
}
