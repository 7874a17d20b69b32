/*
 * Groups a device's campaigns, current content, questionnaire style, video wall tile, button
 * icons, default content and overlays in one object.
 */
package application.classlib;

import application.defaultcontent.DefaultContent;
import application.overlay.CntOverlay;

import java.util.ArrayList;

public class DeviceData {
    public ArrayList<Campaign> _Campaigns;
    public Content _Content;
    public QuestStyle _QuestStyle;
    public VideoWallTile _VideoWallTile;
    public ArrayList<ButtonIcon> _ButtonIcons;
    public DefaultContent _DefaultContent;
    public ArrayList<CntOverlay> _Overlays;
}
