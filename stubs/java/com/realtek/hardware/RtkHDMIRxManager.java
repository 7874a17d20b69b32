// Stands in for the Realtek vendor framework's com.realtek.hardware.RtkHDMIRxManager (on-device
// system classes, no artifact; no HDMI-in device here). Only its audio and video configurations.
package com.realtek.hardware;

public class RtkHDMIRxManager {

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
}
