package application.helpers;

/**
 * Describes one PlayMe file: its path, its hash, and where it is stored locally.
 */
public class PlayMeFileObject {
    public String path; // the path of the file
    public String hash; // the hash of the file
    public boolean inTemp = false; // whether the file is in the temp folder
    public String localPath; // the local path of the file
}
