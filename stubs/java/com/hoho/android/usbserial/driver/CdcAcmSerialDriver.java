// Stands in for usb-serial-for-android's com.hoho.android.usbserial.driver.CdcAcmSerialDriver.
// No USB serial device can be had here: a test attaches one to Robolectric's UsbManager, e.g.
//   shadowOf(usbManager).addOrUpdateUsbDevice(new UsbDevice.Builder("/dev/bus/usb/001/002", 0x2341,
//       0x0043, 2, 0, 0, "Arduino", "Uno", "1.0", new UsbConfiguration[0], "1", false, false, false,
//       false, false).build(new IUsbSerialReader.Default()), true);
// and what the device would send is handed to feed(); the open port of that device reads it.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class CdcAcmSerialDriver implements UsbSerialDriver {

    /** Bytes each device has sent and no port has read yet, by device name. */
    private static final Map<String, BlockingQueue<byte[]>> SENT = new ConcurrentHashMap<String, BlockingQueue<byte[]>>();

    private final UsbDevice device;
    private final UsbSerialPort port = new CdcAcmSerialPort();

    public CdcAcmSerialDriver(UsbDevice device) {
        this.device = device;
    }

    /** Stand-in only: the device sends these bytes (e.g. a button code) over its serial line. */
    public static void feed(UsbDevice device, byte[] data) {
        sent(device).add(data.clone());
    }

    private static BlockingQueue<byte[]> sent(UsbDevice device) {
        return SENT.computeIfAbsent(device.getDeviceName(), name -> new LinkedBlockingQueue<byte[]>());
    }

    @Override
    public UsbDevice getDevice() {
        return device;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return Collections.singletonList(port);
    }

    private class CdcAcmSerialPort implements UsbSerialPort {

        private UsbDeviceConnection connection;

        @Override
        public UsbSerialDriver getDriver() {
            return CdcAcmSerialDriver.this;
        }

        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            if (this.connection != null) {
                throw new IOException("Already open");
            }
            this.connection = connection;
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            // The arguments are ignored; the library sends them to the CDC device as its line
            // coding.
            checkOpen();
        }

        @Override
        public void setDTR(boolean value) throws IOException {
            checkOpen();
        }

        @Override
        public int read(byte[] dest, int timeoutMillis) throws IOException {
            checkOpen();
            byte[] data;
            try {
                // A timeout of 0 returns at once when nothing was fed, unlike the library, where 0
                // waits without end.
                data = sent(device).poll(timeoutMillis, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            if (data == null) {
                return 0;
            }
            int length = Math.min(data.length, dest.length);
            System.arraycopy(data, 0, dest, 0, length);
            return length;
        }

        @Override
        public void close() throws IOException {
            checkOpen();
            connection = null;
        }

        private void checkOpen() throws IOException {
            if (connection == null) {
                throw new IOException("Port not open");
            }
        }
    }
}
