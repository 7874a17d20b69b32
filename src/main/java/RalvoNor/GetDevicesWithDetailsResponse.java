/*
 * Holds two lists, paired devices and devices, and each stays null until something assigns it.
 */
package RalvoNor;

import application.classlib.Device;
import application.classlib.PairedDevice;

import java.util.ArrayList;

public class GetDevicesWithDetailsResponse 
{
	public ArrayList<PairedDevice> _PairedDevices;
	public ArrayList<Device> _Devices;
}
