/*
 * Holds one start and finish time pair, both kept as strings.
 */
package application.classlib;

public class CampaignTime {
    public String _StartTime;
    public String _FinishTime;
}
