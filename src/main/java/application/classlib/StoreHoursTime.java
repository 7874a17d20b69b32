package application.classlib;

/**
 * One opening span of a day; start and finish are "H/M" strings, "23/59" meaning end of day.
 */
public class StoreHoursTime {
    /**
     * Hours and minutes are separated by '/', not ':'.
     */
    public String _Start;
    public String _Finish;
}
