/*
 * Reports whether an upload succeeded through a single boolean flag.
 */
package application.classlib;

public class FilesUploadResponse {
    public boolean Succedded;
}
