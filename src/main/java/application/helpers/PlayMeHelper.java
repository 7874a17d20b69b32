/*
 * Copies an app packet's media and web files from local storage to two folders on a remote host
 * over SSH. sendFiles hashes the packet's local files and the files already on the host, and
 * compareFileLists splits them into files to upload and files to delete. New or changed files go
 * to a temporary subfolder of each root, stale files are removed, and rsync run over SSH moves the
 * temporary contents into place. The static session and channel fields are shared by these steps,
 * and each SFTP helper works relative to the current directory its caller set with cd.
 */
package application.helpers;

import android.content.Context;
import android.content.Intent;

import application.classlib.Apps.PmApp;
import application.classlib.Apps.PmAppFile;
import application.productmedev.MediaActivity;
import application.productmedev.MyApplication;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

public class PlayMeHelper {

    /**
     * Both temporary folders have the same name, so the MUSIC_FOLDER_TEMP check in
     * getFilePathsRecursively also catches files left in the html temporary folder.
     */
    private static String HTML_FOLDER_TEMP = "play.me.temp";
    private static String MUSIC_FOLDER_TEMP = "play.me.temp";

    /**
     * Sent as the MediaActivity.BROADCAST_MESSAGE extra: SHOW once the uploads are done, HIDE when
     * sendFiles ends, whether it succeeded or failed.
     */
    public static String HIDE_LOADER_FROM_PLAYME = "HIDE_LOADER_FROM_PLAYME";
    public static String SHOW_LOADER_FROM_PLAYME = "SHOW_LOADER_FROM_PLAYME";


    private static String IP = "device.example";
    private static int PORT = 22;
    private static String USER = "appuser";
    private static String PASSWORD = "<PASSWORD>";

    /**
     * Absolute remote roots; every path stored in a PlayMeFileObject is relative to one of them.
     */
    private static String HTML_FOLDER = "/var/www/html/play.me";
    private static String MUSIC_FOLDER = "/mnt/play.me";


    /**
     * Connection state is static, so sendFiles and every helper it calls use these same sessions
     * and channels.
     */
    private static Session musicSession;
    private static ChannelSftp musicChannelSftp;
    private static Channel musicChannel;
    private static Session sshSession;

    private static Session htmlSession;
    private static ChannelSftp htmlChannelSftp;
    private static Channel htmlChannel;

    private static ChannelExec sshChannelExec;


    /**
     * Opens a session and an SFTP channel for the music tree. A separate channel per tree gives
     * each its own current directory, so walking one tree never moves the other. If connecting
     * throws, the fields already set are left for closeMusicChannel to release.
     */
    private static void createMusicChannel() throws Exception
    {
        JSch jsch = new JSch();
        musicSession = jsch.getSession(USER, IP, PORT);
        musicSession.setPassword(PASSWORD);

        java.util.Properties config = new java.util.Properties();
        config.put("StrictHostKeyChecking", "no");
        musicSession.setConfig(config);
        musicSession.connect();
        musicChannel = musicSession.openChannel("sftp");
        musicChannel.connect();
        musicChannelSftp = (ChannelSftp) musicChannel;
    }

    /**
     * Tears down in reverse order of creation; the null checks let it run after a partial
     * createMusicChannel, and errors are ignored so the cleanup path in sendFiles cannot throw.
     */
    private static void closeMusicChannel()
    {
        //close channel and kill session

        try {
            if(musicChannelSftp != null)
                musicChannelSftp.exit();

            if(musicChannel != null)
                musicChannel.disconnect();

            if(musicSession!=null)
                musicSession.disconnect();

        }catch(Exception ex){

        }
    }


    /**
     * Same steps as createMusicChannel, for the html tree.
     */
    private static void createHtmlChannel() throws Exception
    {
        JSch jsch = new JSch();
        htmlSession = jsch.getSession(USER, IP, PORT);
        htmlSession.setPassword(PASSWORD);

        java.util.Properties config = new java.util.Properties();
        config.put("StrictHostKeyChecking", "no");
        htmlSession.setConfig(config);
        htmlSession.connect();
        htmlChannel = htmlSession.openChannel("sftp");
        htmlChannel.connect();
        htmlChannelSftp = (ChannelSftp) htmlChannel;
    }

    private static void closeHtmlChannel()
    {
        //close channel and kill session

        try {
            if(htmlChannelSftp != null)
                htmlChannelSftp.exit();

            if(htmlChannel != null)
                htmlChannel.disconnect();

            if(htmlSession!=null)
                htmlSession.disconnect();

        }catch(Exception ex){

        }
    }

    /**
     * Runs one shell command on a new SSH session and returns the last line it printed, or null
     * when it printed nothing. The read loop ends only at end of output, so the call blocks until
     * the command finishes; this is what makes each rsync in sendFiles complete before the
     * temporary folders are deleted.
     */
    private static String sendSSH_command(String command) throws Exception
    {
        JSch jsch = new JSch();
        sshSession = jsch.getSession(USER, IP, PORT);
        sshSession.setPassword(PASSWORD);

        java.util.Properties config = new java.util.Properties();
        config.put("StrictHostKeyChecking", "no");
        sshSession.setConfig(config);
        sshSession.connect();

        sshChannelExec = (ChannelExec) sshSession.openChannel("exec");
        InputStream in = sshChannelExec.getInputStream();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        sshChannelExec.setCommand(command);
        sshChannelExec.connect();
        String msg = null;
        String result = null;
        // Only the last line is kept; for getFileHash the base64 digest is a single line.
        while ((msg = reader.readLine()) != null) {
            result = msg;
        }
        reader.close();

        if (sshChannelExec != null ) {

            sshChannelExec.disconnect();
            sshChannelExec = null;
        }

        if (sshSession != null)
        {
            sshSession.disconnect();
            sshSession = null;
        }

        return  result;
    }

   /**
    * Returns true only when every step of sendFiles completed; any exception gives false. It does
    * blocking network I/O, so it cannot run on the Android main thread.
    */
   public static boolean sendFiles2Raspberry(PmApp pmApp, Context context)
   {
       return sendFiles(pmApp, context);
   }


    private static boolean sendFiles(PmApp pmApp, Context context)
    {

        try
        {

            createMusicChannel();
            createHtmlChannel();
            ArrayList<FileInputStream> streams = new ArrayList<FileInputStream>();
            ArrayList<String> filePaths2Send = new ArrayList<String>();
            ArrayList<PlayMeFileObject> filePathsToUpload;
            ArrayList<PlayMeFileObject> filePathsToDelete;


            //music
            ArrayList<PlayMeFileObject> remoteMusicFiles = new ArrayList<>();
            ArrayList<PlayMeFileObject> localMusicFiles = new ArrayList<>();

            // The listing starts with an empty prefix, so paths come back relative to
            // MUSIC_FOLDER, for example sounds/x.mp3.
            remoteMusicFiles = getFilePathsRecursively(remoteMusicFiles,  MUSIC_FOLDER, musicChannelSftp, "", MUSIC_FOLDER);

           for (PmAppFile appFile : pmApp.AppPacketFiles)
           {
                // Only these three types go to the music tree; MUSIC_CATEG_ICON entries are
                // collected for the html tree further down.
                if(appFile._Type.equals("MUSIC_FILES") || appFile._Type.equals("DEFAULT_SOUND") ||  appFile._Type.equals("VIDEO_FILE"))
                {
                    // The remote path keeps only the file's immediate parent folder: localPath
                    // apps/7/sounds/x.mp3 gives subFolder sounds and path sounds/x.mp3.
                    String filePath =  context.getFilesDir() + "/" + appFile._LocalPath;
                    String subFolder = filePath.replace("/" + appFile._Name, "");
                    String[] folders = subFolder.split("/");
                    subFolder = folders[folders.length - 1];

                    PlayMeFileObject o = new PlayMeFileObject();
                    // Local and remote hashes must be strings in the same format, since
                    // compareFileLists treats a file as unchanged only when both path and hash are
                    // equal.
                    o.hash = PmHelper.getFileHash(new File(filePath));
                    o.path  = subFolder + "/" + appFile._Name;
                    o.localPath = appFile._LocalPath;

                    localMusicFiles.add(o);
                }
           }

            // Index 0 holds local files to upload, index 1 remote files to delete.
            ArrayList<ArrayList<PlayMeFileObject>> musicComparisonResult = compareFileLists(remoteMusicFiles, localMusicFiles);
            filePathsToUpload = musicComparisonResult.get(0);
            filePathsToDelete = musicComparisonResult.get(1);


           //html
            ArrayList<PlayMeFileObject> remoteHtmlFiles = new ArrayList<>();
            ArrayList<PlayMeFileObject> localHtmlFiles = new ArrayList<>();

            remoteHtmlFiles = getFilePathsRecursively(remoteHtmlFiles,  HTML_FOLDER, htmlChannelSftp,  "", HTML_FOLDER);

            for (PmAppFile appFile : pmApp.AppTemplateFiles)
            {
                 String filePath =  context.getFilesDir() + "/" + appFile._LocalPath;

                 PlayMeFileObject o = new PlayMeFileObject();
                 o.hash = PmHelper.getFileHash(new File(filePath));
                 // Template files are flattened into appTemplateFiles by bare name.
                 o.path  = "appTemplateFiles" + "/" + appFile._Name;
                 o.localPath = appFile._LocalPath;


                 localHtmlFiles.add(o);

            }

            for (PmAppFile appFile : pmApp.AppPacketObjects)
            {
                 String filePath = context.getFilesDir() + "/" + appFile._LocalPath;

                 PlayMeFileObject o = new PlayMeFileObject();
                 o.hash = PmHelper.getFileHash(new File(filePath));
                 // Strips the packet prefix: apps/7/data/o.json with PacketID 7 becomes
                 // data/o.json.
                 o.path  = appFile._LocalPath.replace("apps/" + pmApp.PacketID + "/", "");
                 o.localPath = appFile._LocalPath;

                 localHtmlFiles.add(o);
            }

            for (PmAppFile appFile : pmApp.AppPacketFiles)
            {
                if(appFile._Type.equals("MUSIC_CATEG_ICON"))
                {
                     String filePath =  context.getFilesDir() + "/" + appFile._LocalPath;

                     PlayMeFileObject o = new PlayMeFileObject();
                     o.hash = PmHelper.getFileHash(new File(filePath));
                     // Icons are moved under MUSIC_CATEG_ICONS: apps/7/appPacketFiles/icons/i.png
                     // becomes MUSIC_CATEG_ICONS/icons/i.png.
                     o.path = appFile._LocalPath.replace("apps/" + pmApp.PacketID + "/appPacketFiles", "MUSIC_CATEG_ICONS");
                     o.localPath = appFile._LocalPath;

                     localHtmlFiles.add(o);
                }

            }

            // The logo, when there is one, goes to the html root under its bare name.
            PmAppFile logoFile = pmApp.getLogo();

            if(logoFile != null)
            {
                String filePath = context.getFilesDir() + "/" + logoFile._LocalPath;

                PlayMeFileObject o = new PlayMeFileObject();
                o.hash = PmHelper.getFileHash(new File(filePath));
                o.path = logoFile._Name;
                o.localPath = logoFile._LocalPath;

                localHtmlFiles.add(o);

            }


            // The app JSON is hashed from the packet path but uploaded from filesDir plus
            // localPath, and lands at the html root.
            String appJson = AppsHelper.getAppPacketPath(pmApp) + AppsHelper.appJsonName;

            PlayMeFileObject appJsonObj = new PlayMeFileObject();
            appJsonObj.hash = PmHelper.getFileHash(new File(appJson));
            appJsonObj.path = AppsHelper.appJsonName;
            appJsonObj.localPath = AppsHelper.AppsFolderName + "/" + pmApp.PacketID + "/" + AppsHelper.appJsonName;

            localHtmlFiles.add(appJsonObj);

            ArrayList<ArrayList<PlayMeFileObject>> compareResult = compareFileLists(remoteHtmlFiles, localHtmlFiles);

            ArrayList<PlayMeFileObject> htmlResultUpload = compareResult.get(0);
            ArrayList<PlayMeFileObject> htmlResultDelete = compareResult.get(1);

            //upload video/music and check
            musicChannelSftp.cd("/");
            // Uploads are written under MUSIC_FOLDER/play.me.temp, so the live folder is untouched
            // until the rsync step.
            musicChannelSftp.cd(MUSIC_FOLDER);
            createDir(MUSIC_FOLDER_TEMP, musicChannelSftp);
            musicChannelSftp.cd(MUSIC_FOLDER_TEMP);

            //music file par transfert
            for (PlayMeFileObject o: filePathsToUpload)
            {
                FileInputStream fStream = new FileInputStream(new File( context.getFilesDir() + "/" +   o.localPath));
                // createTreeDirs makes the subfolders of o.path inside the temporary folder and
                // returns to it, so put can take the relative path.
                createTreeDirs(o.path, musicChannelSftp);
                musicChannelSftp.put(fStream, o.path);
            }

            //files html transfert

            htmlChannelSftp.cd("/");
            htmlChannelSftp.cd(HTML_FOLDER);
            createDir(HTML_FOLDER_TEMP, htmlChannelSftp);
            htmlChannelSftp.cd(HTML_FOLDER_TEMP);

            // These three folders are made up front in the html temporary folder; createTreeDirs
            // still creates any other folder a path needs.
            createDir("appObjectDataFiles", htmlChannelSftp);
            createDir("appTemplateFiles", htmlChannelSftp);
            createDir("MUSIC_CATEG_ICONS", htmlChannelSftp);


            for (PlayMeFileObject o: htmlResultUpload)
            {
                FileInputStream fStream = new FileInputStream(new File( context.getFilesDir() + "/" + o.localPath));

                createTreeDirs(o.path, htmlChannelSftp);
                htmlChannelSftp.put(fStream, o.path);
            }

            //sends broadcast to show loader
            Intent intent = new Intent(MediaActivity.BROADCAST_FILTER);
            // The loader is shown only after uploading, for the delete, rsync and cleanup steps.
            intent.putExtra(MediaActivity.BROADCAST_MESSAGE, SHOW_LOADER_FROM_PLAYME);
            MyApplication.getAppCxt().sendBroadcast(intent);

            //delete files after transfering
            musicChannelSftp.cd("/");
            musicChannelSftp.cd(MUSIC_FOLDER);

            // Stale files are removed from the live folder before rsync: a changed file sits in
            // both lists with the same path, so deleting after the move would remove the new copy.
            for (PlayMeFileObject o: filePathsToDelete)
                musicChannelSftp.rm(o.path);




            htmlChannelSftp.cd("/");
            htmlChannelSftp.cd(HTML_FOLDER);
            for (PlayMeFileObject o: htmlResultDelete)
                htmlChannelSftp.rm(o.path);



            //move all files in folders to folders
            String fromPath = MUSIC_FOLDER + "/" + MUSIC_FOLDER_TEMP + "/*";
            String toPath = MUSIC_FOLDER + "/";

            // rsync -a copies the temporary contents over the root, replacing same-named files,
            // and --remove-source-files deletes the copied files but leaves their folders, which
            // deleteDirectoryRecursively removes next.
            String command = "rsync -a " + fromPath + " " + toPath + " --remove-source-files";
            String result = sendSSH_command(command);

            fromPath = HTML_FOLDER + "/" + HTML_FOLDER_TEMP + "/*";
            toPath = HTML_FOLDER + "/";
            command = "rsync -a " + fromPath + " " + toPath + " --remove-source-files";
            result = sendSSH_command(command);


            musicChannelSftp.cd("/");
            musicChannelSftp.cd(MUSIC_FOLDER);
            // Removes the temporary folder and whatever rsync left in it, relative to the
            // directory set by the cd above.
            deleteDirectoryRecursively(musicChannelSftp, MUSIC_FOLDER_TEMP);


            htmlChannelSftp.cd("/");
            htmlChannelSftp.cd(HTML_FOLDER);
            deleteDirectoryRecursively(htmlChannelSftp, HTML_FOLDER_TEMP);

            // MUSIC_FOLDER is passed as an absolute path, so clearEmptyFolders can remove the root
            // itself if it ends up empty; the html side is cleaned one subfolder at a time below
            // its root.
            musicChannelSftp.cd("/");
            //cleaning folders
            clearEmptyFolders(MUSIC_FOLDER, musicChannelSftp);


            htmlChannelSftp.cd("/");
            htmlChannelSftp.cd(HTML_FOLDER);
            clearEmptyFolders("appObjectDataFiles", htmlChannelSftp);

            htmlChannelSftp.cd("/");
            htmlChannelSftp.cd(HTML_FOLDER);
            clearEmptyFolders("appTemplateFiles", htmlChannelSftp);

            htmlChannelSftp.cd("/");
            htmlChannelSftp.cd(HTML_FOLDER);
            clearEmptyFolders("MUSIC_CATEG_ICONS", htmlChannelSftp);


            // Channels are closed before HIDE is broadcast, so the loader stays visible until the
            // connections are gone.
            closeMusicChannel();
            closeHtmlChannel();

            Intent hideIntent = new Intent(MediaActivity.BROADCAST_FILTER);
            hideIntent.putExtra(MediaActivity.BROADCAST_MESSAGE, HIDE_LOADER_FROM_PLAYME);
            MyApplication.getAppCxt().sendBroadcast(hideIntent);

            return true;

        }catch(Exception ex)
        {
            // A failure at any step lands here; whatever was already uploaded, deleted or moved
            // stays as it is.
            closeMusicChannel();
            closeHtmlChannel();

            Intent hideIntent = new Intent(MediaActivity.BROADCAST_FILTER);
            hideIntent.putExtra(MediaActivity.BROADCAST_MESSAGE, HIDE_LOADER_FROM_PLAYME);
            MyApplication.getAppCxt().sendBroadcast(hideIntent);

            return false;
        }
    }


    /**
     * Walks dirName depth first and appends one PlayMeFileObject per regular file to filePaths,
     * returning that same list. parent is the prefix built so far, relative to the root, and each
     * file found costs one extra SSH session in getFileHash.
     */
    private static ArrayList<PlayMeFileObject>  getFilePathsRecursively(ArrayList<PlayMeFileObject> filePaths, String dirName, ChannelSftp channelSftp, String parent, String root) throws Exception
    {
        channelSftp.cd(dirName);
        // At either root the prefix stays parent, empty at the top; below it the folder name is
        // appended, so files in a/b get the prefix a/b.
        if(!dirName.equals(MUSIC_FOLDER) && !dirName.equals(HTML_FOLDER))
            if(!parent.equals(""))
                dirName = parent +"/" + dirName;
            else{}
        else
            dirName = parent;


        Vector vector = channelSftp.ls(".");

        if (vector.size() > 0) {
            for (Iterator iterator = vector.iterator(); iterator
                    .hasNext();) {
                ChannelSftp.LsEntry entry = (ChannelSftp.LsEntry) iterator.next();
                if(entry.getAttrs().isDir())
                {
                    if(!entry.getFilename().equals(".") && !entry.getFilename().equals(".."))
                    {
                        String fileName = entry.getFilename();
                        filePaths = getFilePathsRecursively(filePaths, fileName, channelSftp, dirName, root);
                    }
                }
                else
                {
                    if(entry.getFilename().equals(".") || entry.getFilename().equals(".."))
                    {}
                    else
                    {

                        PlayMeFileObject o = new PlayMeFileObject();

                        // The file is hashed remotely by its absolute path, built from the
                        // channel's current directory.
                        o.hash = getFileHash(channelSftp.pwd() +  "/" + entry.getFilename());

                        if(!dirName.equals(""))
                            o.path = dirName + "/" + entry.getFilename();
                        else
                            o.path = entry.getFilename();

                        // Files inside the temporary folder are stored with that folder stripped
                        // and inTemp set: play.me.temp/a/x.mp3 becomes a/x.mp3.
                        if(o.path.contains(MUSIC_FOLDER_TEMP)) {
                            o.path = o.path.replace(MUSIC_FOLDER_TEMP + "/", "");
                            o.inTemp = true;
                        }
                        filePaths.add(o);

                    }
                }
            }
            // Returns to the caller's directory, so the caller's loop can cd into its next
            // subfolder by name.
            channelSftp.cd("..");
        }


        return filePaths;
    }





    /**
     * Compares remote listA with local listB by path and hash. Result 0 is the local entries with
     * no identical remote entry, result 1 the remote entries with no identical local entry.
     * Example: remote a/x h1, a/y h2 and local a/x h1, a/y h3, a/z h4 give upload a/y, a/z and
     * delete a/y. Each pass makes one comparison per pair, so cost grows with the product of the
     * list sizes.
     */
    private static ArrayList<ArrayList<PlayMeFileObject>> compareFileLists(
            ArrayList<PlayMeFileObject> listA,
            ArrayList<PlayMeFileObject> listB
    ) {
        // Initialize result lists
        ArrayList<PlayMeFileObject> filesToUpload = new ArrayList<>(listB);
        ArrayList<PlayMeFileObject> filesToDelete = new ArrayList<>(listA);

        // Populate filesToUpload
        for (PlayMeFileObject fileB : listB) {
            for (PlayMeFileObject fileA : listA) {
                if (fileB.path.equals(fileA.path) && fileB.hash.equals(fileA.hash)) {
                    filesToUpload.remove(fileB);
                }
            }
        }
        // Populate filesToDelete
        for (PlayMeFileObject fileA : listA) {
            for (PlayMeFileObject fileB : listB) {
                if (fileA.path.equals(fileB.path) && fileA.hash.equals(fileB.hash)) {
                    filesToDelete.remove(fileA);
                }
            }
        }


        ArrayList<ArrayList<PlayMeFileObject>> result = new ArrayList<>();
        result.add(filesToUpload);
        result.add(filesToDelete);


        return result;
    }


    /**
     * Removes dirName, relative to the current directory, if it holds nothing once its subfolders
     * are cleaned. stat throws if dirName does not exist, and a regular file is left alone.
     */
    private static void clearEmptyFolders(String dirName, ChannelSftp channelSftp) throws Exception
    {


        SftpATTRS attrs = channelSftp.stat(dirName);

        boolean canDelete = true;

        if (attrs.isDir())
        {

            channelSftp.cd(dirName);
            Vector vector = channelSftp.ls(".");

            for (Iterator iterator = vector.iterator(); iterator.hasNext();) {
                ChannelSftp.LsEntry entry = (ChannelSftp.LsEntry) iterator.next();
                if(entry.getAttrs().isDir())
                {
                    // Folders named defmsg or video are never entered, and as entries they keep
                    // their parent from being removed.
                    if (!entry.getFilename().equals(".") && !entry.getFilename().equals("..") && !entry.getFilename().equals("defmsg") && !entry.getFilename().equals("video"))
                    {
                        clearEmptyFolders(entry.getFilename(), channelSftp);
                    }

                }

            }

            // Emptiness is judged on the listing taken before recursing, so a parent whose only
            // subfolder was just removed is kept until a later run.
            for (Iterator iterator = vector.iterator(); iterator.hasNext();) {

                ChannelSftp.LsEntry entry = (ChannelSftp.LsEntry) iterator.next();

                if (!entry.getFilename().equals(".") && !entry.getFilename().equals(".."))
                    canDelete = false;
            }

            // Back in the parent before rmdir, because dirName is a relative name.
            channelSftp.cd("..");
            if(canDelete)
                channelSftp.rmdir(dirName);

        }

    }


    /**
     * Returns the remote file's SHA-1 digest in base64, one 28-character line for the 20-byte
     * digest, computed on the host through a new SSH session.
     */
    public static String getFileHash(String file)
    {
        // A path a'b is sent as 'a'\''b', which the shell joins back into a'b.
        try
        {
            // single-quote the path so the remote shell takes it literally
            return sendSSH_command("openssl dgst -sha1 -binary '" + file.replace("'", "'\\''") + "' | base64");
        }catch(Exception ex)
        {
            // On any failure the hash is empty, so compareFileLists sees a change unless the other
            // side's hash is empty too.
            return "";
        }
    }


    /**
     * Creates dirName in the current directory only when stat cannot find it; any stat error
     * counts as missing, and an existing file with that name counts as present.
     */
    private static void createDir(String dirName, ChannelSftp channelSftp) throws Exception
    {
        SftpATTRS attrs=null;
        try {
            attrs = channelSftp.stat(dirName);
        } catch (Exception e) {
        }
        if (attrs == null)
            channelSftp.mkdir(dirName);
    }

    /**
     * Creates each folder of path below the current directory, then goes back up as many levels as
     * it went down, leaving the current directory unchanged. For a/b/x.mp3 it makes and enters a,
     * then b, then runs cd .. twice; a bare file name creates nothing.
     */
    private static void createTreeDirs(String path, ChannelSftp channelSftp) throws Exception
    {
        String fileName = new File(path).getName();
        path = path.replace(fileName, "");
        String[] dirs = path.split("/");

        int dirCreated = 0;
        for(String dirName : dirs)
        {
            if(dirName.equals(""))
            {}
            else
            {
                createDir(dirName, channelSftp);
                channelSftp.cd(dirName);
                dirCreated++;
            }

        }

        int i = 0;
        while (i < dirCreated)
        {
            channelSftp.cd("..");
            i++;
        }
    }

    /**
     * Deletes a remote file, or a folder with everything under it, named relative to the current
     * directory. Each level cds back up before rmdir, so the caller's directory is restored. stat
     * throws if the path does not exist.
     */
    public static void deleteDirectoryRecursively(ChannelSftp sftp, String remoteDirectory) throws Exception {
        SftpATTRS attrs = sftp.stat(remoteDirectory);
        if (attrs.isDir()) {
            sftp.cd(remoteDirectory);
            Vector<ChannelSftp.LsEntry> entries = sftp.ls(".");
            for (ChannelSftp.LsEntry entry : entries) {
                if (!entry.getFilename().equals(".") && !entry.getFilename().equals("..")) {
                    deleteDirectoryRecursively(sftp, entry.getFilename());
                }
            }
            sftp.cd("..");
            sftp.rmdir(remoteDirectory);
        } else {
            sftp.rm(remoteDirectory);
        }
    }




}
