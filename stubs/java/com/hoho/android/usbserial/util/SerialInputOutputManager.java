// Stands in for usb-serial-for-android's com.hoho.android.usbserial.util.SerialInputOutputManager:
// reads the port until stopped and hands each chunk read to the listener.
package com.hoho.android.usbserial.util;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;
import java.util.Arrays;

/**
 * Polls the port with 200 ms reads, hands a copy of each non-empty chunk to onNewData until
 * stop(), and passes an IOException to onRunError unless stopped.
 */
public class SerialInputOutputManager implements Runnable {

    public interface Listener {
        void onNewData(byte[] data);

        void onRunError(Exception e);
    }

    private final UsbSerialPort port;
    private final Listener listener;
    private volatile boolean stopped;

    public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
        this.port = port;
        this.listener = listener;
    }

    public void stop() {
        stopped = true;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[4096];
        try {
            while (!stopped) {
                int length = port.read(buffer, 200);
                if (length > 0 && !stopped) {
                    listener.onNewData(Arrays.copyOf(buffer, length));
                }
            }
        } catch (IOException e) {
            if (!stopped) {
                listener.onRunError(e);
            }
        }
    }
}
