/*
 * Holds an int result code and a button ID, with no behavior.
 */
package RalvoNor;

public class CheckPairMeBtnForRegisterResponse
{
	public int Result;
	public String ButtonID;
}
