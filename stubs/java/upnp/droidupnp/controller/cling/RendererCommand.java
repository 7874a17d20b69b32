// Stands in for the DroidUPnP-derived UPnP control-point layer (upnp.droidupnp, over cling,
// which no registry serves). No renderer can be had here: the commands go nowhere.
package upnp.droidupnp.controller.cling;

import upnp.droidupnp.model.upnp.IRendererCommand;
import upnp.droidupnp.model.upnp.didl.IDIDLItem;

public class RendererCommand implements IRendererCommand {

    @Override
    public void updateFull() {
    }

    @Override
    public void launchItem(IDIDLItem item) {
    }

    @Override
    public void commandStop() {
    }

    @Override
    public void commandPlay() {
    }

    @Override
    public void commandPause() {
    }

    @Override
    public void commandSeek(String relativeTimeTarget) {
    }

    @Override
    public void setVolume(int volume) {
    }

    @Override
    public void setMute(boolean mute) {
    }
}
