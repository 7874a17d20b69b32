/*
 * TV advisor message with a type, text and server IP; the static fields hold type values.
 */
package application.classlib.Apps.TvAdvisor;

public class TvAdvisorMessage {
    public static String TV_ADV_COMMAND = "TV_ADV_COMMAND";
    public static String ALIVE = "ALIVE";
    public static String PING = "PING";
    public String TYPE;
    public String msg;
    public String ServerIp;
}
