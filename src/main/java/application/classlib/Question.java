/*
 * Holds one question's text with its ID and language string.
 */
package application.classlib;

public class Question {
public Question()	{}
	
	public String _ID;
	public String _Language;
	public String _Question;
}
