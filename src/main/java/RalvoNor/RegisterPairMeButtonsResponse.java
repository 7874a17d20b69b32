/*
 * Holds a single Result String, unlike the int Result in CheckPairMeBtnForRegisterResponse.
 */
package RalvoNor;

public class RegisterPairMeButtonsResponse 
{
	public String Result;
}
