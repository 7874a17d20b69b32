/*
 * Describes a questionnaire: its ID, name, number and flags for thumb, smiley, rate and free-text
 * modes, plus its answers, its questions and an answer ID.
 */
package application.classlib;

import java.util.ArrayList;

public class Questionnaire {

	public Questionnaire(){}
	
	public String _ID;
	public String _Name;
	public String _No;
	/**
	 * These mode flags are strings, not booleans, so callers must compare their text.
	 */
	public String _IsThumb;
	public String _IsSmiley;
	public String _IsRate;
	public String _HasFreeText;
	public ArrayList<Answer> _Answers = new ArrayList<Answer>();
	public ArrayList<Question> _Questions = new ArrayList<Question>();
	
	public String _AnswerID;
}
