/*
 * Describes questionnaire styling with default values set on the fields. It covers colors as
 * #AARRGGBB strings, logo placement, progress bar, icon and font paths, and asset files. The whole
 * object is saved and loaded as JSON under the single preference key _QuestStyle.
 */
package application.classlib;

import android.content.Context;

import application.helpers.Prefs;

import com.google.gson.Gson;

import java.util.ArrayList;

public class QuestStyle {

	public QuestStyle() {
	}

	/**
	 * A nested style of the same type, serialized with the rest and so nested inside the saved
	 * JSON.
	 */
	public QuestStyle defaultStyle;
	public String _BackgroundColor="#FFE6E6E6";
	public String _QuestionColor="#FF333333";
	public String _AnswerColor="#FF333333";
	public String _AnswerBackgroundColor="#FFD4DED5";
	public String _ProgBarColor="#FF2F9E26";
	public String _ProgBarBackgroundColor="#FFC2E1BF";
	public String _CompanyID;
	public String _LogoPath="";
	public boolean _LogoLeft=false;
	public boolean _LogoRight=true;
	public boolean _HasProgBar=true;
	public String _NextIconPath="";
	public String _PreviousIconPath="";
	public String _FontPath="";
	
	public ArrayList<QuestStyleFile> _Files= new ArrayList<QuestStyleFile>();
	
	//File names of the style assets
	public static final String ASSET_LOGO = "logo.png";	
	public static final String ASSET_FONT = "font.ttf";
	public static final String ASSET_NEXT_ICON = "nextIcon.png";
	public static final String ASSET_PREVIOUS_ICON = "previousIcon.png";
	public static final String PREF_QUEST_STYLE = "_QuestStyle";	
	
	public static void setQuestStyle(Context context, QuestStyle qs) {
		Prefs.setPref(PREF_QUEST_STYLE, new Gson().toJson(qs));
	}

	/**
	 * Returns null when nothing is stored. The class has a no-argument constructor, so Gson runs
	 * the field initializers first, and values absent from the stored JSON keep their defaults.
	 */
	public static QuestStyle getQuestStyle(Context cxt) {
		String json = Prefs.getString(PREF_QUEST_STYLE, "");
		Gson gson = new Gson();
		if (!json.equals("")) {
			return gson.fromJson(json, QuestStyle.class);
		} else {
			return null;
		}
	}
		
}
