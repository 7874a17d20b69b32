/*
 * Holds one content package's media, questionnaires, apps and settings, plus runtime flags and an
 * optional overlay. hasAskMe and hasOverlay report whether questionnaires or an overlay are
 * present. getOverlay chooses the overlay for a content name from the DatabaseHandler singleton.
 * For the generic name it reads the saved campaigns so that overlays tied to a campaign are
 * skipped. It assigns overlay and _Name together.
 */
package application.classlib;

import android.content.Context;

import application.classlib.Apps.PmApp;
import application.overlay.CntOverlay;

import java.util.ArrayList;

public class Content {
    public String _Name;
    public ArrayList<Media> _Media;
    public ArrayList<Media> videos;
    public ArrayList<Media> sounds;
    public ArrayList<Media> labels;
    public ArrayList<Media> offers;
    public ArrayList<Questionnaire> _Questionnaires;
    public ArrayList<PmApp> _Apps;
    public ContentSettings _ContentSettings;
    public String _HtmlStartPage;
    public UiSettings _UiSettings;

    public String urlMedia;
    public boolean hasHtml = false;
    public boolean hasApps = false;
    public CntOverlay overlay;
    public ButtonIconsJson _ButtonIconsJson;
    public boolean showButtons = false;
    public boolean hasDefaultContent;
    public boolean has2showDefContent = false;

    /**
     * True only when the questionnaire list exists and has at least one entry; a null list counts
     * as none.
     */
    public boolean hasAskMe() {
        boolean hasQuest = false;
        try {
            if (_Questionnaires != null && _Questionnaires.size() > 0) {
                hasQuest = true;
            }
        } catch (Exception e) { }
        return hasQuest;
    }
    public boolean hasOverlay() {
        boolean hasOverl = false;
        try {
            if (overlay != null) {
                hasOverl = true;
            }
        } catch (Exception e) { }
        return hasOverl;
    }
    /**
     * Only the exact name "Content_" searches all stored overlays. Any other name loses its last
     * character before lookup, so "Promo_" becomes "Promo". A null or empty name throws inside the
     * try, and that exception is only printed.
     */
    public void getOverlay(String contName, Context context) {
        try {
            if (contName.equals("Content_")) {
                ArrayList<CntOverlay> overlays = DatabaseHandler.getInstance(context).getAllOverlays();
                if (overlays.size() > 0) {
                    CampaignJson campaignJson = CampaignJson.ReadJson(context);
                    // A missing or unreadable campaign file becomes an empty list, which sends
                    // control to the else branch below.
                    ArrayList<Campaign> campaigns = (campaignJson != null && campaignJson._Campaigns != null) ? campaignJson._Campaigns : new ArrayList<Campaign>();
                    if (campaigns != null && campaigns.size() > 0) {
                        // Take the first overlay that does not belong to a campaign
                        for (CntOverlay o : overlays) {
                            boolean hasCamp = false;
                            for (Campaign c : campaigns) {
                                // Matching uses exact, case-sensitive equality of the campaign
                                // name with the overlay's ContentName.
                                if (c._Name.equals(o.ContentName)){
                                    hasCamp = true;
                                    break;
                                }
                            }
                            // If every overlay belongs to some campaign, nothing is assigned, and
                            // overlay and _Name keep their earlier values.
                            if (!hasCamp) {
                                overlay = o;
                                _Name = o.ContentName;
                                break;
                            }
                        }
                    }
                    else {
                        // With no saved campaigns, the first overlay from the database is used.
                        overlay = overlays.get(0);
                        _Name = overlay.ContentName;
                    }
                }
            }
            else {
                contName = contName.substring(0, contName.length() - 1);
                overlay = DatabaseHandler.getInstance(context).findOverlayByContentName(contName);
                _Name = contName;
            }
        } catch (Exception e) { e.printStackTrace(); }
    }
}
