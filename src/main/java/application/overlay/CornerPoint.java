/*
 * Mutable pixel position whose X and Y feed the overlay's layout margins.
 */
package application.overlay;

public class CornerPoint {
	public int X;
	public int Y;
	
	public CornerPoint() {
	}
	
	public CornerPoint(int x, int y) {
		X = x;
		Y = y;
	}
}
