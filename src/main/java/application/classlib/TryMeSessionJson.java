package application.classlib;

import java.util.ArrayList;

/**
 * Wrapper that holds the try-me session list for JSON.
 */
public class TryMeSessionJson {
    /**
     * Starts empty, so a new wrapper holds an empty list rather than null.
     */
    public ArrayList<TryMeSession> _TryMeSessions = new ArrayList<TryMeSession>();
}
