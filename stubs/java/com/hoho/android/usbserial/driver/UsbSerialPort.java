// Stands in for usb-serial-for-android's com.hoho.android.usbserial.driver.UsbSerialPort
// (no registry serves that library): one serial port of a USB device.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

public interface UsbSerialPort {

    UsbSerialDriver getDriver();

    void open(UsbDeviceConnection connection) throws IOException;

    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    void setDTR(boolean value) throws IOException;

    /** Reads what the device sent into dest; 0 when nothing came within timeoutMillis. */
    int read(byte[] dest, int timeoutMillis) throws IOException;

    void close() throws IOException;
}
