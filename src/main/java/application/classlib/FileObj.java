/*
 * Pairs a file name with the file's content encoded as a Base64 string.
 */
package application.classlib;

public class FileObj {
    public String Base64ByteArray;
    public String Name;
}
