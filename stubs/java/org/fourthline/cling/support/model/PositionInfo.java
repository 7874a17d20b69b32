// Stands in for cling's org.fourthline.cling.support.model.PositionInfo (no registry serves
// cling): a renderer's track position, its times given as "H:MM:SS".
package org.fourthline.cling.support.model;

public class PositionInfo {

    private final String trackDuration;
    private final String relTime;

    public PositionInfo(String trackDuration, String relTime) {
        this.trackDuration = trackDuration;
        this.relTime = relTime;
    }

    public long getTrackDurationSeconds() {
        return seconds(trackDuration);
    }

    public long getTrackElapsedSeconds() {
        return seconds(relTime);
    }

    /** "H:MM:SS" (fractions after a dot dropped) in seconds; 0 when absent or not a time. */
    private static long seconds(String time) {
        // Malformed times give 0 here, where cling's parser throws.
        if (time == null || !time.matches("\\d+:\\d{2}:\\d{2}(\\.\\d*)?")) {
            return 0;
        }
        String[] parts = time.split("[:.]");
        return Long.parseLong(parts[0]) * 3600 + Long.parseLong(parts[1]) * 60 + Long.parseLong(parts[2]);
    }
}
