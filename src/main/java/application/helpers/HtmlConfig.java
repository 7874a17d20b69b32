/*
 * Holds two millisecond values as strings and a folder name.
 */
package application.helpers;

public class HtmlConfig {

    public String startMillis;
    public String finishMillis;
    public String folderName;
}
