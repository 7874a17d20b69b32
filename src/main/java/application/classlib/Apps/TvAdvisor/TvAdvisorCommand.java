/*
 * A TV advisor command with category, audio, volume and size values; the inner Type class holds
 * the command kind strings.
 */
package application.classlib.Apps.TvAdvisor;

public class TvAdvisorCommand {
    public String category;
    public int audioSrc;
    public int volumeLevel;
    public int width;
    public int height;
    public String commId;
    public String deviceID;
    public String deviceId;

    /**
     * Holds only constants, so they are read as TvAdvisorCommand.Type.Category without any
     * instance.
     */
    public class Type {
        public final static String Category = "Category";
        public final static String AudioSrc = "AudioSrc";
        public final static String AudioVol = "AudioVol";
        public final static String Size = "Size";
    }
}
