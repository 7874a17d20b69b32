/*
 * Carries a connection event, TV advisor settings and two flags; connectionEvent starts at -1.
 */
package application.classlib.Apps.TvAdvisor;

public class BltMsg {
    public int connectionEvent = -1;
    public TvAdvisor tvadvisor;
    public boolean hasActiveTvAdvisor;
    public boolean reset;
}
