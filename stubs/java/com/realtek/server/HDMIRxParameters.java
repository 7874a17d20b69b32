// Stands in for the Realtek vendor framework's com.realtek.server.HDMIRxParameters (on-device
// system classes, no artifact; no HDMI-in device here): the preview size and frame rate asked for.
package com.realtek.server;

public class HDMIRxParameters {

    public int previewWidth;
    public int previewHeight;
    public int previewFrameRate;

    public void setPreviewSize(int width, int height) {
        previewWidth = width;
        previewHeight = height;
    }

    public void setPreviewFrameRate(int frameRate) {
        previewFrameRate = frameRate;
    }
}
