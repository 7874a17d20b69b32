/*
 * Captures a View as a JPEG at quality 50 into one fixed file, screenshot.jpeg in the app's files
 * directory, and stores contentName under PDec.SCREENSHOT_CNTNAME once the file is written. The
 * old file is deleted first and the preference set to empty, so a failed write leaves no name
 * pointing at a stale image. screenshot copies the view's drawing cache at once; getBitmapFromView
 * asks PixelCopy for the window area under the view and writes the file later, in a callback.
 */
package application.helpers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.PixelCopy;
import android.view.View;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class ScreenShotHelper {
    /**
     * Runs synchronously on the caller's thread; any failure, for example a null drawing cache on
     * a view that has not been drawn, is only logged.
     */
    public static void screenshot(View view, String filename, Context cxt, String contentName)
    {
        Date date = new Date();

        File file = null;
        Bitmap bitmap = null;
        try
        {
            String mPath = cxt.getFilesDir() + "";
            File directory = new File(mPath);
            if (!directory.exists())
                directory.mkdir();
            mPath = mPath + "/" + "screenshot" + ".jpeg";

            File existingFile = new File(mPath);

            if (existingFile.exists())
            {
                existingFile.delete();
                Prefs.setPref(PDec.SCREENSHOT_CNTNAME, "");
            }

            view.setDrawingCacheEnabled(true);
            bitmap = Bitmap.createBitmap(view.getDrawingCache());

            file = new File(mPath);

            try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {

                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fileOutputStream);


                fileOutputStream.flush();
            }

            Prefs.setPref(PDec.SCREENSHOT_CNTNAME, contentName);

        }
        catch (Exception e)
        {

             Log.e("ScreenShotHelper", "screenshot failed", e);
        }

    }
    /**
     * Works only on API 26 and later, where PixelCopy exists; on older versions it does nothing.
     * It returns before the copy finishes, and the file and preference are written in the callback
     * on the main thread.
     */
    public static void getBitmapFromView(View view, Activity activity, Context cxt, String contentName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            //Define a bitmap with the same size as the view

            try {
                // The view must already have a non-zero size; createBitmap throws on zero width or
                // height, and the catch below logs it.
                Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                //Get the view's location
                int[] location = new int[2];
                // Window coordinates, because the copy reads a region of the activity's window: a
                // 300 by 200 view at 40,80 gives the rect 40,80 to 340,280.
                view.getLocationInWindow(location);
                //Create a rect for the view's location
                Rect rect = new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
                //finally obtain the screenshot
                final Date date = new Date();

                PixelCopy.request(activity.getWindow(), rect, bitmap, new PixelCopy.OnPixelCopyFinishedListener() {

                    @Override
                    public void onPixelCopyFinished(int copyResult) {
                        // A failed copy writes no file and leaves the preference as it was.
                        if (copyResult == PixelCopy.SUCCESS) {


                            File file = null;
                            String mPath = cxt.getFilesDir() + "";
                            File directory = new File(mPath);
                            if (!directory.exists())
                                directory.mkdir();
                            mPath = mPath + "/" + "screenshot" + ".jpeg";

                            File existingFile = new File(mPath);

                            if (existingFile.exists())
                            {
                                existingFile.delete();
                                Prefs.setPref(PDec.SCREENSHOT_CNTNAME, "");

                            }
                            file = new File(mPath);
                            try (FileOutputStream fileOutputStream = new FileOutputStream(file))
                            {
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fileOutputStream);
                                fileOutputStream.flush();
                                fileOutputStream.close();

                                Prefs.setPref(PDec.SCREENSHOT_CNTNAME, contentName);


                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, new Handler(Looper.getMainLooper()));
            }catch(Exception ex)
            {
                Log.e("ScreenShotHelper", "screenshot failed", ex);
            }

        }
    }

}
