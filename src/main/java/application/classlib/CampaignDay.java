/*
 * One day of a campaign schedule: active and all-day flags, plus time slots.
 */
package application.classlib;

import java.util.ArrayList;

public class CampaignDay {
    public String _Day;
    public boolean _Active;
    public boolean _AllDay;
    public ArrayList<CampaignTime> _Times;
}
