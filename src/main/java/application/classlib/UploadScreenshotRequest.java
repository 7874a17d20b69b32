package application.classlib;

/**
 * Screenshot upload payload; Timestamp is the file's last-modified time in milliseconds.
 */
public class UploadScreenshotRequest {
    public FileObj File;
    /**
     * Milliseconds since the epoch, the form File.lastModified gives.
     */
    public long Timestamp;
    public String BranchID;
    public String DeviceID;
    public String CompanyID;
    public String Environment;
    public String CntName;
}
