package application.classlib;

/**
 * Video wall placement sent with the device data; kept only as JSON in Prefs.
 */
public class VideoWallTile {
}
