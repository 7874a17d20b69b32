// Stands in for usb-serial-for-android's com.hoho.android.usbserial.driver.UsbSerialDriver:
// the driver of one attached USB device and its ports.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.List;

public interface UsbSerialDriver {

    UsbDevice getDevice();

    List<UsbSerialPort> getPorts();
}
