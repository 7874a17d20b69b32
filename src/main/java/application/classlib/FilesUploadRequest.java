/*
 * Carries one file together with the environment, target folder name, branch and device it belongs
 * to.
 */
package application.classlib;

public class FilesUploadRequest {
    public String Environment;
    public FileObj File;
    public String FolderName;
    public String BranchID;
    public String DeviceID;
}
