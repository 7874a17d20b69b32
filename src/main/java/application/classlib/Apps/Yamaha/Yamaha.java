/*
 * Holds a Yamaha app configuration and does the file work for its music. getSongNames reads tag
 * data from downloaded song files; the two static helpers copy or delete folder trees and report
 * each touched file to the Android media scanner. getSongNames needs MusicCategs and each
 * category's Songs to be non-null. Both static helpers swallow every exception, so a failure
 * leaves a partial copy or delete with no sign to the caller.
 */
package application.classlib.Apps.Yamaha;

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Log;

import application.classlib.Apps.PmApp;
import application.helpers.AppsHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

public class Yamaha {
    public static String EXTERNAL_STORAGE_FOLDER_NAME = "PmYamaha";
    public String ID;
    public String CompanyID;
    public String CountryID;
    public String BranchID;
    public boolean AutoDetectDevices;
    public ArrayList<YamahaDevice> Devices;
    public ArrayList<YamahaMusicCateg> MusicCategs;
    public String Environment;

    public ArrayList<YamahaMedia> getSongNames(PmApp app){
        ArrayList<YamahaMedia> res = new ArrayList<>();
        for (YamahaMusicCateg categ : MusicCategs ){
            for(YamahaMedia media : categ.Songs){
                // Songs are looked up at the app packet path plus /appPacketFiles/, the category
                // ID and the song Name; a song whose file is missing is skipped, not returned.
                File f = new File(AppsHelper.getAppPacketPath(app) + "/appPacketFiles/" + categ.ID + "/" + media.Name);
                if(f.exists() ){
                    MediaMetadataRetriever mediaMetadataRetriever=new MediaMetadataRetriever();
                    mediaMetadataRetriever.setDataSource(f.getPath());
                    media.Title=mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                    // The fallback drops the last four characters of the trimmed name, so
                    // "song.mp3" becomes "song"; a trimmed name shorter than four characters makes
                    // substring throw.
                    if(media.Title==null){
                        // fall back to the file name without its extension
                        media.Title = media.Name.trim().substring(0,media.Name.trim().length() - 4);
                    }else {
                        media.Title = media.Title.trim();
                    }
                    media.Artist=mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                    if(media.Artist!=null){
                        media.Artist = media.Artist.trim();
                    }
                    // Kept as the retriever's raw string, in milliseconds, not parsed to a number.
                    media.Duration = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    if(media.Duration!=null){
                        media.Duration = media.Duration.trim();
                    }
                    // The category's own YamahaMedia object is updated and added, so the
                    // configuration's songs carry the same titles afterwards.
                    res.add(media);
                }
            }
        }

        return res;
    }

    /**
     * Recursively mirrors sourceLocation into targetLocation, copying only files whose MIME type
     * starts with "audio", and asks the media scanner to index each copy.
     */
    public static void copyDirectory(File sourceLocation, File targetLocation, Context context) {
        try {
            if (sourceLocation.isDirectory()) {
                // When the target folder is missing and cannot be made, this whole subtree is
                // skipped; otherwise each child is copied into the matching child path.
                if (!targetLocation.exists() && !targetLocation.mkdirs()) {
                    Log.d("","");
                }else{
                    String[] children = sourceLocation.list();
                    for (int i = 0; i < children.length; i++) {
                        copyDirectory(new File(sourceLocation, children[i]), new File(targetLocation, children[i]), context);
                    }
                }
            } else {
                // A file's parent folder is made on demand; if that fails, the thrown error ends
                // this file's copy in the catch below.
                File dir = targetLocation.getParentFile();
                if (dir != null && !dir.exists() && !dir.mkdirs()) {
                    throw new IOException("Cannot create dir " + dir.getAbsolutePath());
                }
                MediaMetadataRetriever mediaMetadataRetriever=new MediaMetadataRetriever();
                mediaMetadataRetriever.setDataSource(sourceLocation.getPath());
                // Each recursive call has its own try, so a file that cannot be read, or whose
                // MIME type is null, is skipped while its siblings are still copied.
                String mimeType=mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
                if(!mimeType.startsWith("audio")){
                    // only audio files are copied
                    return;
                }
                FileInputStream input = new FileInputStream(sourceLocation);
                FileOutputStream output = new FileOutputStream(targetLocation);
                FileChannel inputChannel = input.getChannel();
                FileChannel outputChannel = output.getChannel();
                // The whole file is copied in one transferTo call starting at offset 0.
                inputChannel.transferTo(0, inputChannel.size(), outputChannel);

                input.close();
                output.close();

                // The scan broadcast lets the new file show up in the device media library.
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                intent.setData(Uri.fromFile(targetLocation));
                context.sendBroadcast(intent);
            }
        }catch (Exception ex){}
    }
    /**
     * Deletes depth first: files are removed and each reported to the media scanner, subfolders
     * are recursed into, and the folder itself is deleted last.
     */
    public static void deleteDirectory(File fileOrDirectory, Context context) {
        try {
            File[] children = fileOrDirectory.listFiles();
            // listFiles gives null for a plain file, so a file passed in goes straight to the
            // delete below.
            if (children != null) {
                for (File child : children) {
                    if (child.isFile()) {
                        child.delete();
                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        intent.setData(Uri.fromFile(child));
                        context.sendBroadcast(intent);
                    }else {
                        deleteDirectory(child, context);
                    }
                }
            }
            // A folder can only be deleted once it is empty, so if any child remains it stays in
            // place.
            fileOrDirectory.delete();
        }catch (Exception ex){}
    }
}
