package application.helpers;

import application.classlib.PmButlerOperation;

import java.util.Comparator;

/**
 * Orders butler operations by their timestamp, oldest first, so the newest command runs last.
 */
public class OperationsComparator implements Comparator<PmButlerOperation> {
    @Override
    public int compare(PmButlerOperation o1, PmButlerOperation o2) {
        // Compares numerically, so "9" sorts before "10". A non-numeric timestamp throws
        // NumberFormatException.
        return Long.valueOf(o1._Timestamp).compareTo(Long.valueOf(o2._Timestamp));
    }
}
