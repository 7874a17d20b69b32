// Stands in for the Realtek vendor framework's com.realtek.hardware.RtkHDMIRxManager (on-device
// system classes, no artifact): its audio and video configurations and the preview of the HDMI
// input. No HDMI-in device here: no source is plugged in, so there is no signal, unless a test
// plugs one in (plugged).
package com.realtek.hardware;

import android.view.SurfaceHolder;

import com.realtek.server.HDMIRxParameters;

public class RtkHDMIRxManager {

    /** Stand-in only: a source is plugged into the HDMI input and sends a signal. */
    public static boolean plugged;

    public SurfaceHolder display;
    public HDMIRxParameters parameters;
    public boolean playing;

    public static class AudioConfig {
        public final int channelCount;
        public final int sampleRate;
        public final int chunkSizePerChannel;

        public AudioConfig(int channelCount, int sampleRate, int chunkSizePerChannel) {
            this.channelCount = channelCount;
            this.sampleRate = sampleRate;
            this.chunkSizePerChannel = chunkSizePerChannel;
        }
    }

    public static class VideoConfig {
        public final int width;
        public final int height;
        public final int bitrate;

        public VideoConfig(int width, int height, int bitrate) {
            this.width = width;
            this.height = height;
            this.bitrate = bitrate;
        }
    }

    /** Opens the HDMI-in device; 0 when it opened. */
    public int open() {
        return 0;
    }

    public boolean isHDMIRxPlugged() {
        return plugged;
    }

    public void setPreviewDisplay(SurfaceHolder holder) {
        display = holder;
    }

    public void setParameters(HDMIRxParameters hdmiRxParameters) {
        parameters = hdmiRxParameters;
    }

    /** Shows the input on the preview display; there is nothing to show without a signal. */
    public void play() {
        playing = plugged && display != null;
    }

    public void stop() {
        playing = false;
    }

    public void release() {
        display = null;
    }
}
