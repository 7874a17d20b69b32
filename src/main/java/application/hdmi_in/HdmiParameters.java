/*
 * Turns the HDMI-input preferences stored in Prefs into configuration objects for the Realtek HDMI
 * receiver. Every value is stored as a string and parsed with Integer.parseInt, so a non-numeric
 * entry throws NumberFormatException to the caller. The preview parameters and the video config
 * share one size table, so they always agree on width and height.
 */
package application.hdmi_in;

import application.helpers.Prefs;

import com.realtek.hardware.RtkHDMIRxManager;
import com.realtek.server.HDMIRxParameters;

public class HdmiParameters {

    public static HDMIRxParameters buildHDMIRxParametersFromSettings() {
        int fps = Integer.parseInt(Prefs.getString("VIDEO_FRAMERATE", "30"));
        int[] wh = buildVideoWidthHeightFromSettings();
        HDMIRxParameters hdmiRxParameters = new HDMIRxParameters();
        hdmiRxParameters.setPreviewSize(wh[0], wh[1]);
        hdmiRxParameters.setPreviewFrameRate(fps);
        return hdmiRxParameters;
    }

    public static int[] buildVideoWidthHeightFromSettings() {
        // Index 0, and any value without a case, maps to 1920x1080.
        int index = Integer.parseInt(Prefs.getString("VIDEO_SIZE","0"));
        switch (index) {
            case 1:
                return new int[]{1280, 720};
            case 2:
                return new int[]{720, 576};
            case 3:
                return new int[]{720, 480};
            case 4:
                return new int[]{640, 368};
            default:
                return new int[]{1920, 1080};
        }
    }

    public static RtkHDMIRxManager.AudioConfig buildAudioConfigFromSettings() {
        int audioSampleRateInHz = Integer.parseInt(Prefs.getString("AUDIO_BITRATE", "44100"));
        int audioChannelConfig = Integer.parseInt(Prefs.getString("AUDIO_CHANNELS", "2"));
        // Worked numbers: 44100 Hz stereo gives multiplicity 441 and 640*2*44100/441 = 128000,
        // while 48000 Hz stereo gives 480 and also 128000.
        int multiplicity = audioSampleRateInHz % 8000 == 0 ? 480 : 441;
        int chunkSizePerChannel = 640 * audioChannelConfig * audioSampleRateInHz / multiplicity;
        return new RtkHDMIRxManager.AudioConfig(audioChannelConfig, audioSampleRateInHz, chunkSizePerChannel);
    }

    public static RtkHDMIRxManager.VideoConfig buildVideoConfigFromSettings() {
        int[] wh = buildVideoWidthHeightFromSettings();
        int bitrate = Integer.parseInt(Prefs.getString("VIDEO_BITRATE", "10000000"));
        return new RtkHDMIRxManager.VideoConfig(wh[0], wh[1], bitrate);
    }
}
