/*
 * Shows and moves an image overlay on the media activity's overlayImg view through one shared
 * instance from inst(). startOverlay loads the overlay's settings from the database by content
 * name, decodes the image, copies the settings into ovParams and draws the view at the first
 * configured corner. For a moving or corner-changing overlay without an alternative file, it also
 * starts two timers. One calls translateOverlay each interval to pick a new point near the last
 * one; the other calls fixCorner every second to realign the corner with the time. View changes
 * are posted to the UI thread, and stopOverlay cancels both timers and hides the view.
 */
package application.overlay;

import android.view.View;
import android.widget.FrameLayout;

import application.classlib.BitmapHelper;
import application.classlib.DatabaseHandler;
import application.productmedev.MediaActivity;
import application.productmedev.MyApplication;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class OverlayController {
    /**
     * Period and initial delay, in milliseconds, of the corner-fixing timer.
     */
    final static long FIX_CORNER_INTERVAL = 1000;

    private MediaActivity ma;
    private static OverlayController instance;
    /**
     * Overlay size in pixels, set in initOverlay and read by every margin update on the UI thread.
     */
    private int imgHeight = 0;
    private int imgWidth = 0;
    public CntOverlay ovParams; // overlay parameters
    RotateOverlayTask rotateOverlayTask;
    Timer rotateOverlayTimer;
    FixOverlayCornerTask fixOverlayCornerTask;
    Timer fixOverlayCornerTimer;
    /**
     * Created by the first draw, then reused and changed in place by translateOverlay and
     * fixCorner.
     */
    FrameLayout.LayoutParams layoutParams;

    /**
     * Static scratch points used from both timer threads. The two timer methods are synchronized
     * on the singleton, so their updates to these points do not interleave.
     */
    private static CornerPoint newPoint;
    private static CornerPoint lastPoint;
    private static OverlayCornerRange range;
    private static OverlayCornerRange correctedRange;
    private static CornerPoint newPointTranslate;
    private static CornerPoint newPointFixCorner;
    private static CornerPoint cp;

    public static OverlayController inst() {
        if (instance==null) {
            instance = new OverlayController();
        }
        return instance;
    }

    /**
     * A non-null altFilePath replaces the stored image and sizes the overlay from the screen. The
     * overlay is then drawn once and never moved, because the timers are started only when it is
     * null.
     */
    public void startOverlay(String contentName, MediaActivity ma, String altFilePath, int screenWidth, int screenHeight, int overlayWidth, int overlayHeight) {
        try {
            this.ma = ma;
            if (!initOverlay(contentName, altFilePath, screenWidth, screenHeight, overlayWidth, overlayHeight))
                return; // no overlay or no image: nothing to draw

            // OverlayInterval takes precedence: when both intervals are positive,
            // CornerChangeInterval does not set the move period.
            if (OverlayController.inst().ovParams.OverlayInterval > 0) { // overlay is moving, use defined change interval
                if (altFilePath == null) { // no alternative file, so we can rotate it
                    rotateOverlayTimer = new Timer();
                    rotateOverlayTask = new RotateOverlayTask();
                    // The first move runs one interval after scheduling; until then the overlay
                    // sits at the first corner drawn below.
                    rotateOverlayTimer.scheduleAtFixedRate(rotateOverlayTask, OverlayController.inst().ovParams.OverlayInterval, OverlayController.inst().ovParams.OverlayInterval);

                    fixOverlayCornerTimer = new Timer();
                    fixOverlayCornerTask = new FixOverlayCornerTask();
                    fixOverlayCornerTimer.scheduleAtFixedRate(fixOverlayCornerTask, FIX_CORNER_INTERVAL, FIX_CORNER_INTERVAL);
                }

                // get(0) throws on an empty corner list. The exception is caught below and nothing
                // is drawn, while any timers already started keep running.
                drawOverlayInCorner(OverlayController.inst().ovParams.allCorners().get(0), overlayWidth, overlayHeight, altFilePath); // at the first corner from array of corners
            } else if (OverlayController.inst().ovParams.CornerChangeInterval > 0) { // overlay changes corner, use defined change interval
                if (altFilePath == null) { // no alternative file, so we can rotate it
                    rotateOverlayTimer = new Timer();
                    rotateOverlayTask = new RotateOverlayTask();
                    rotateOverlayTimer.scheduleAtFixedRate(rotateOverlayTask, OverlayController.inst().ovParams.CornerChangeInterval, OverlayController.inst().ovParams.CornerChangeInterval);

                    fixOverlayCornerTimer = new Timer();
                    fixOverlayCornerTask = new FixOverlayCornerTask();
                    fixOverlayCornerTimer.scheduleAtFixedRate(fixOverlayCornerTask, FIX_CORNER_INTERVAL, FIX_CORNER_INTERVAL);
                }

                drawOverlayInCorner(OverlayController.inst().ovParams.allCorners().get(0), overlayWidth, overlayHeight, altFilePath); // at the first corner from array of corners
            } else { // overlay static
                drawOverlayInCorner(OverlayController.inst().ovParams.allCorners().get(0), overlayWidth, overlayHeight, altFilePath); // at the first corner from array of corners
            }
        } catch (Exception e) {
            // Any failure here only prints this text, including a non-numeric display percentage
            // in initOverlay.
            System.out.println("startOverlay");
        }

    }

    /**
     * Each step has its own try, so a null field (for example, when no timers were started) does
     * not stop the remaining steps. The view is hidden last, on the UI thread.
     */
    public void stopOverlay() {
        try { rotateOverlayTask.cancel(); rotateOverlayTask = null; } catch (Exception e) { System.out.println("stopOverlay"); }
        try { rotateOverlayTimer.cancel(); rotateOverlayTimer.purge(); rotateOverlayTimer = null; } catch (Exception e) { System.out.println("stopOverlay"); }
        try { fixOverlayCornerTask.cancel(); fixOverlayCornerTask = null; } catch (Exception e) { System.out.println("stopOverlay"); }
        try { fixOverlayCornerTimer.cancel(); fixOverlayCornerTimer.purge(); fixOverlayCornerTimer = null; } catch (Exception e) { System.out.println("stopOverlay"); }
        try { ma.runOnUiThread(() -> ma.overlayImg.setVisibility(View.GONE) );  } catch (Exception e) { System.out.println("stopOverlay"); }
    }
    
    /**
     * Returns false when no overlay exists for the content name or its image file is missing;
     * ovParams is then left as a fresh empty object.
     */
    private boolean initOverlay(String contentName, String altFilePath, int screenWidth, int screenHeight, int overlayWidth, int overlayHeight) {
        OverlayController.inst().ovParams = new CntOverlay();
        CntOverlay ol = DatabaseHandler.getInstance(MyApplication.getAppCxt()).findOverlayByContentName(contentName);
        if (ol == null) {
            System.out.println("error overlay - cannot find overlay");
            return false;
        }

        // overlay to use
        String fp = ol.filePath;
        if (altFilePath != null) { // alternative file given, sizes from screen
            ol.filePath = altFilePath;
            ol.screenWidth = screenWidth;
            ol.screenHeight = screenHeight;
            // A percent of the screen with integer division, e.g. 1920 * 25 / 100 = 480 pixels
            // wide.
            ol.imgWidth = screenWidth * Integer.parseInt(ol.DisplayPercentageWidth)/100;
            ol.imgHeight = screenHeight * Integer.parseInt(ol.DisplayPercentageHeight)/100;
            fp = altFilePath;
        }

        File imgFile = new  File(fp);
        if (!imgFile.exists()){
            System.out.println("error overlay - cannot find file");
            return false;
        } else {
            imgHeight = ol.imgHeight;
            imgWidth = ol.imgWidth;

            // Decoding runs on the UI thread; the lambda reads imgWidth and imgHeight from the
            // fields set just above.
            ma.runOnUiThread(() -> ma.overlayImg.setImageBitmap(BitmapHelper.decodeSampledBitmapFromFile(imgFile.getAbsolutePath(), imgWidth, imgHeight)));

            // With Distance 0, the range-widening loops in nextPoint never run, so each move
            // returns the last point itself.
            if (ol.OverlayInterval <= 0) { // if it's not moving, don't load any distance and sizes
                ol.Distance = 0;
                ol.MaxXMove = 0;
                ol.MaxYMove = 0;
            }

            OverlayController.inst().ovParams.setOverlay(ol);

            OverlayCorners.resetLastCornerPoint();
            // Largest left and top margins that keep the image on screen, e.g. 1920 - 480 = 1440.
            OverlayCorners.maxXMove = ovParams.screenWidth - ovParams.imgWidth;
            OverlayCorners.maxYMove = ovParams.screenHeight - ovParams.imgHeight;
        }
        return true;
    }

    private void drawOverlay(int x, int y, String originalFP, String tempFP) {
        drawOverlay(OverlayController.inst().ovParams.bgColor, OverlayController.inst().ovParams.display, OverlayController.inst().ovParams.layer, x, y, originalFP, tempFP);
    }
    
    /**
     * Makes the view visible, positions it by its left and top margins, and creates the
     * LayoutParams that later moves reuse. The catch covers posting the work, not errors raised
     * later on the UI thread.
     */
    private void drawOverlay(String bgColor, String display, String layer, int x, int y, String originalFP, String tempFP) {

        try {
            ma.runOnUiThread(() -> {
                ma.overlayImg.setVisibility(View.VISIBLE);
                layoutParams = new FrameLayout.LayoutParams(imgWidth, imgHeight);
                layoutParams.setMargins(x, y, x + imgWidth, y + imgHeight);
                ma.overlayImg.setLayoutParams(layoutParams);
            });

        } catch (Exception e) {
            System.out.println("error overlay");
        }
    }

    /**
     * The point comes from OverlayCorners for the given corner ID and is kept in the static cp.
     */
    private void drawOverlayInCorner(int corner, int overlayWidth, int overlayHeight, String altFP) {
        cp = OverlayCorners.cornerPointByID(corner, OverlayController.inst().ovParams, overlayWidth, overlayHeight); // load next possible point
        drawOverlay(cp.X, cp.Y, OverlayController.inst().ovParams.filePath, altFP);
    }

    private class RotateOverlayTask extends TimerTask {
        @Override
        public void run() {
            translateOverlay();
        }
    }
    
    /**
     * Starts from the last point and widens a one-pixel range outward on each axis. Widening stops
     * when the range spans Distance pixels from that point or reaches the corner's limits; random
     * X and Y are then picked inside it. E.g. last X 100, Distance 30, corner range 0 to 120: minX
     * stops at 70 and maxX at 120. The same static object is returned each call and overwritten by
     * the next.
     */
    private static CornerPoint nextPoint() {
        int tmpInt, rndInt;

        if (newPoint == null)
            newPoint = new CornerPoint();

        lastPoint = OverlayCorners.getLastCornerPoint(OverlayController.inst().ovParams);
        range = OverlayCorners.getCornerRanges(OverlayController.inst().ovParams);
        if (correctedRange==null) {
            correctedRange = new OverlayCornerRange(lastPoint.X, lastPoint.X, lastPoint.Y,
                lastPoint.Y);
        } else {
            correctedRange.minX = lastPoint.X;
            correctedRange.maxX = lastPoint.X;
            correctedRange.minY = lastPoint.Y;
            correctedRange.maxY = lastPoint.Y;
        }
        // widen the range around the last point up to the allowed distance, within the corner range
        tmpInt = correctedRange.maxX;
        while((tmpInt < range.maxX) && ((Math.abs(tmpInt - lastPoint.X)) < OverlayController.inst().ovParams.Distance))
            correctedRange.maxX = ++tmpInt;
        tmpInt = correctedRange.minX;
        while((tmpInt > range.minX) && ((Math.abs(tmpInt - lastPoint.X)) < OverlayController.inst().ovParams.Distance))
            correctedRange.minX = --tmpInt;
        tmpInt = correctedRange.maxY;
        while((tmpInt < range.maxY) && ((Math.abs(tmpInt - lastPoint.Y)) < OverlayController.inst().ovParams.Distance))
            correctedRange.maxY = ++tmpInt;
        tmpInt = correctedRange.minY;
        while((tmpInt > range.minY) && ((Math.abs(tmpInt - lastPoint.Y)) < OverlayController.inst().ovParams.Distance))
            correctedRange.minY = --tmpInt;
       
        rndInt = OverlayCorners.randInt(correctedRange.minX, correctedRange.maxX);
        newPoint.X = rndInt;
        rndInt = OverlayCorners.randInt(correctedRange.minY, correctedRange.maxY);
        newPoint.Y = rndInt;

        return newPoint;
    }

    /**
     * Lets OverlayCorners update the corner first. The new point is then recorded as the last one,
     * so the next move starts from it.
     */
    private synchronized void translateOverlay() {
        // Exceptions are caught because an uncaught one would end the Timer thread and stop all
        // later moves.
        try {
            OverlayCorners.changeCorner(OverlayController.inst().ovParams);
            newPointTranslate = nextPoint();
            OverlayCorners.setLastCornerPoint(newPointTranslate);

            ma.runOnUiThread(() -> {
                layoutParams.setMargins(newPointTranslate.X, newPointTranslate.Y, newPointTranslate.X + imgWidth, newPointTranslate.Y + imgHeight);
                ma.overlayImg.setLayoutParams(layoutParams);
            });
        } catch (Exception e) {
            System.out.println("translateOverlay");
        }
     }

    private class FixOverlayCornerTask extends TimerTask {
        @Override
        public void run() {
            // An exception escaping run would likewise end this Timer's thread.
            try {
                fixCorner();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Acts only while less than CornerChangeInterval has passed since the last change. With
     * CornerChangeInterval 0, that check passes only for a negative difference.
     */
    private synchronized void fixCorner() {
        if (OverlayCorners.getDiffFromLastChange() < OverlayController.inst().ovParams.CornerChangeInterval) {
            if (OverlayCorners.getCornerByTime(OverlayController.inst().ovParams) != OverlayCorners.getCorner()) {
                // if corner calculated by time != current corner, we need to fix it
                OverlayCorners.setLastChangeMillisNow();
                OverlayCorners.setCorner(OverlayCorners.getCornerByTime(OverlayController.inst().ovParams));
                // Resetting the last point makes nextPoint start from the reset point rather than
                // the old corner's position.
                OverlayCorners.resetLastCornerPoint();
                newPointFixCorner = nextPoint();

                ma.runOnUiThread(() -> {
                    layoutParams.setMargins(newPointFixCorner.X, newPointFixCorner.Y, newPointFixCorner.X + imgWidth, newPointFixCorner.Y + imgHeight);
                    ma.overlayImg.setLayoutParams(layoutParams);
                });

            }
        }
    }

}
