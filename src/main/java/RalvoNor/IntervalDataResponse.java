/*
 * Seven boolean flags, all false by default, named after the JSON payload fields of the interval
 * data request.
 */
package RalvoNor;

public class IntervalDataResponse 
{
	public boolean _DeviceStateLogUpdated;
	public boolean _CrashReportsUpdated;
	public boolean _CountMeExtDevUpdated;
	public boolean _CountMeUpdated;
	public boolean _TryMeSessionsUpdated;
	public boolean _ProofOfPlaysUpdated;
	public boolean _QuestResultsUpdated;
}
