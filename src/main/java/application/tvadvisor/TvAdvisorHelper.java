/*
 * Prepares overlay images for an app flagged as a TV advisor and supplies the key used for its
 * license. GetTvAdvisor clears and recreates the app's overlays folder and parses the app's raw
 * JSON into a TvAdvisor. For each device in the first group that has an overlay path, it downloads
 * the image to overlays/<ID>/overlay.png through the given Synchronize. It then rewrites that file
 * with the device's transparency applied by changeImageOpacity.
 */
package application.tvadvisor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import application.classlib.Apps.PmApp;
import application.classlib.Apps.TvAdvisor.TvAdvisor;
import application.classlib.Apps.TvAdvisor.TvDevice;
import application.helpers.AppsHelper;
import application.helpers.PmHelper;
import application.productmedev.MyApplication;
import application.servicehandlers.Synchronize;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class TvAdvisorHelper {

    public static void GetTvAdvisor(PmApp app, PmApp managerApp, Synchronize synchronize) {

        if (app.isTvAdvisor()) {

            // Deleting before recreating means overlays of devices no longer listed do not survive
            // a sync.
            Synchronize.deleteDir(new File(AppsHelper.getAppPacketPath(app)+"overlays"));
            new File(AppsHelper.getAppPacketPath(app)+"overlays").mkdirs();


            Gson gson = new Gson();

            TvAdvisor tvAdvisor = gson.fromJson(app.getRawJson(),TvAdvisor.class);

            // Only the devices of the first group get overlays.
            for (TvDevice device : tvAdvisor.TvGroups.get(0).Devices) {
                if (device.OvPath!=null && !device.OvPath.equals("")) {

                    new File(AppsHelper.getAppPacketPath(app) + "overlays/" + device.ID).mkdirs();

                    // Makes the path relative to the files directory, e.g. "<filesDir>/x/" becomes
                    // "x/", which downloadFile expects; the opacity step takes the full path.
                    String ovLocalPath = AppsHelper.getAppPacketPath(app).replace(MyApplication.getAppCxt().getFilesDir().getAbsolutePath()+"/", "") +"overlays" + "/" + device.ID + "/" + "overlay.png";

                    synchronize.downloadFile(device.OvPath, ovLocalPath, "", true, false, false);

                    changeImageOpacity(MyApplication.getAppCxt().getFilesDir() + "/" + ovLocalPath,device.OvTransparency);

                }
            }
        }
    }

    public static void changeImageOpacity(String ImagePath, String Opacity)
    {
        Bitmap overlay = null, fadedBitmap = null;
        FileOutputStream out = null;

        try{

            overlay = BitmapFactory.decodeFile(ImagePath);

            // Drawing the decoded image onto a blank ARGB_8888 bitmap through a paint with an
            // alpha scales the alpha of every pixel, leaving the decoded bitmap itself unchanged.
            fadedBitmap = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);

            Canvas overlayCanvas = new Canvas(fadedBitmap);

            Paint paint = new Paint();

            // Opacity is a percentage string: "40" gives 0.4 and an alpha of (int)(0.4*255) = 102
            // out of 255. A null or non-numeric value throws before the file is opened, so the
            // downloaded image stays as it was.
            double alpha = Double.parseDouble(Opacity);
            alpha = alpha/100;

            int alphaValue = (int)(alpha * 255);

            paint.setAlpha(alphaValue);

            overlayCanvas.drawBitmap(overlay,0,0,paint);

            // Overwrites the same path, so calling this twice on one file compounds the fade.
            out = new FileOutputStream(new File(ImagePath));

            fadedBitmap.compress(Bitmap.CompressFormat.PNG,100,out);

            out.close();

            overlay.recycle();
            fadedBitmap.recycle();

        }

        catch(Exception ee){

            // Releases whatever was created before the failure.
            if (out!=null)
                try {out.close();} catch (IOException e1) {e1.printStackTrace();}
            if (overlay!=null) overlay.recycle();
            if (fadedBitmap!=null) fadedBitmap.recycle();
        }
    }

    /**
     * Returns the device identifier as is; nothing else goes into the key.
     */
    public static String GetKeyForTvAdvisorLicense(Context ctx) {

        String csrParameters = PmHelper.getDeviceIdentifier(ctx);

        return  csrParameters;
    }
}
