/*
 * Carries track duration and elapsed time in seconds, taken from a Cling PositionInfo or left at
 * zero, for sending as JSON.
 */
package upnp;

import org.fourthline.cling.support.model.PositionInfo;

public class YamahaDurationInfo {

    public long durationSeconds;
    public long elapsedSeconds;
    public YamahaDurationInfo(PositionInfo positionInfo){
        this.durationSeconds = positionInfo.getTrackDurationSeconds();
        this.elapsedSeconds = positionInfo.getTrackElapsedSeconds();
    }

    public  YamahaDurationInfo(){

    }
}
