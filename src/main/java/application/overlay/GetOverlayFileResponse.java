/*
 * Response holding the returned overlay files and a success flag.
 */
package application.overlay;

import java.util.ArrayList;

@SuppressWarnings("unused")
public class GetOverlayFileResponse {
	public ArrayList<DeviceOverlayFile> overlayPaths;
	public boolean success;
}
