// Stands in for usb-serial-for-android's com.hoho.android.usbserial.driver.UsbSerialProber:
// finds the USB devices attached to the UsbManager that a ProbeTable has a driver for.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class UsbSerialProber {

    private final ProbeTable probeTable;

    public UsbSerialProber(ProbeTable probeTable) {
        this.probeTable = probeTable;
    }

    /** Arduino boards (vendor 0x2341) and CH340 adapters (0x1A86), served as CDC-ACM here. */
    public static UsbSerialProber getDefaultProber() {
        // The library's default table also has FTDI, CP21xx and Prolific, and Ch34xSerialDriver
        // for CH340.
        ProbeTable table = new ProbeTable();
        for (int productId : new int[]{0x0001, 0x0010, 0x0042, 0x0043, 0x8036, 0x8037}) {
            table.addProduct(0x2341, productId, CdcAcmSerialDriver.class);
        }
        table.addProduct(0x1A86, 0x7523, CdcAcmSerialDriver.class);
        return new UsbSerialProber(table);
    }

    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> drivers = new ArrayList<UsbSerialDriver>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            Class<? extends UsbSerialDriver> driverClass = probeTable.findDriver(device.getVendorId(), device.getProductId());
            if (driverClass != null) {
                try {
                    drivers.add(driverClass.getConstructor(UsbDevice.class).newInstance(device));
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return drivers;
    }
}
