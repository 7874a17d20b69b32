/*
 * Result holder for findNearestTime; 0 millis and state -1 mean nothing found.
 */
package application.helpers;

class TimePoint {
	public long nearestMillis = 0;
	public int nearestState = -1;
}
