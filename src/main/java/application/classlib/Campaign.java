/*
 * Describes a scheduled campaign: its name, start and finish day and time as strings, and a
 * consecutive flag. It also holds its media, questionnaires, apps, HTML start page, settings and
 * the per-day schedule in _DateTimes.
 */
package application.classlib;

import application.classlib.Apps.PmApp;

import java.util.ArrayList;

public class Campaign {
    public String _Name;
    public String _StartDay;
    public String _FinishDay;
    public String _StartTime;
    public String _FinishTime;
    public boolean _Consecutive;
    public ArrayList<Media> _Media;
    public ArrayList<Questionnaire> _Questionnaires;
    public ArrayList<PmApp> _Apps;
    public String _HtmlStartPage;
    public ContentSettings _CampaignSettings;
    public UiSettings _UiSettings;
    public ArrayList<CampaignDay> _DateTimes;
}
