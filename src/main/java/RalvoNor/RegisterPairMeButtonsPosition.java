/*
 * Pairs one button ID with its int position number; No defaults to 0.
 */
package RalvoNor;

public class RegisterPairMeButtonsPosition 
{
	public String ButtonID;
	public int No;
}
