package application.classlib;

import android.content.Context;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.security.AnyTypePermission;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The questionnaires of a content or campaign persisted as XML in "<prefix>QuestionnarieXml.txt".
 */
public class QuestionnarieXml {

	/**
	 * Overwrites any earlier file with the same prefix. ReadXml reads it back under the same alias
	 * and file name, so those two must stay in step with ReadXml. A failed write is only printed.
	 */
	public void SaveXml(Context context, String notificationName) {
		XStream xstream = new XStream(new DomDriver());
		xstream.addPermission(AnyTypePermission.ANY);
		xstream.alias("QuestionnarieXml", QuestionnarieXml.class);
		String strXml = xstream.toXML(this);

		String fileName = notificationName + "QuestionnarieXml.txt";
		try {
			FileOutputStream outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			outputStream.write(strXml.getBytes());
			outputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Never returns null. Any read or parse failure yields an empty QuestionnarieXml.
	 */
	public static QuestionnarieXml ReadXml(Context context, String notificationName) {
		QuestionnarieXml questionnarieXml;
		try {
			XStream xstream = new XStream(new DomDriver());
			// Only the types this class writes are allowed besides XStream's default types.
			xstream.allowTypes(new Class[]{QuestionnarieXml.class, Questionnaire.class, Question.class, Answer.class});
			// A missing file and unreadable XML both end in the catch, which gives an empty list
			// rather than an exception.
			String xmlText = CampaignJson.ReadFile(notificationName + "QuestionnarieXml.txt", context);
			xstream.alias("QuestionnarieXml", QuestionnarieXml.class);
			questionnarieXml = (QuestionnarieXml) xstream.fromXML(xmlText);
		} catch (Exception e) {
			questionnarieXml = new QuestionnarieXml();
		}
		return questionnarieXml;
	}

	/**
	 * Starts empty, so a new instance or a failed read can be looped over without a null check.
	 */
	public ArrayList<Questionnaire> Questionnaries = new ArrayList<Questionnaire>();
}
