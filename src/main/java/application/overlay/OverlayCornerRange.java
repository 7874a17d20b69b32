package application.overlay;

/**
 * The range of positions an overlay may take in a corner.
 */
public class OverlayCornerRange {
    public int minX;
    public int maxX;
    public int minY;
    public int maxY;

    /**
     * All bounds stay 0 until set.
     */
    public OverlayCornerRange() {
    }

    /**
     * The argument order is both X bounds, then both Y bounds.
     */
    public OverlayCornerRange(int minX, int maxX, int minY, int maxY) {
        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;
    }
}
