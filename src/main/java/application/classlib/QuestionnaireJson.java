/*
 * Wraps a list of questionnaires that starts empty.
 */
package application.classlib;

import java.util.ArrayList;

public class QuestionnaireJson {

	public QuestionnaireJson() {
	}

	public ArrayList<Questionnaire> _Questionnaires = new ArrayList<Questionnaire>();

}
