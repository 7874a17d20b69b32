/*
 * Runs a full-screen questionnaire read from XML for a subfolder and shows one question at a time,
 * with text answers, five smileys, five stars or two thumbs. Each choice is written onto the
 * current Questionnaire's _AnswerID, and btnRight moves count forward, or on the last question
 * builds the results. A thank-you page is then shown, and five seconds later the results go to the
 * database and control returns to MediaActivity. onStart calls loadActivity, which binds views and
 * applies the style, then sizes fonts once from a synthetic questionnaire holding the longest
 * texts, then reads the XML and shows the question at count. The fields count, questionnaries,
 * answers and fontsizes are shared by the touch and click handlers, CheckLanguages and
 * ChangeQuestionnarie.
 */
package application.productmedev;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.TextView;

import application.classlib.Answer;
import application.classlib.DatabaseHandler;
import application.classlib.QuestResult;
import application.classlib.QuestResultJson;
import application.classlib.QuestStyle;
import application.classlib.QuestStyleFile;
import application.classlib.Question;
import application.classlib.Questionnaire;
import application.classlib.QuestionnarieXml;
import application.helpers.PDec;
import application.helpers.PmHelper;
import application.helpers.Prefs;
import application.services.ProductMeService;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.UUID;

/**
 * Registers itself as the touch listener of every smiley, star and thumb icon, so onTouch below
 * handles all icon answers.
 */
public class QuestionnarieActivityM extends Activity implements OnTouchListener {

	Typeface typeFace;

	LinearLayout linearQuest;
	LinearLayout linearFinish;
	LinearLayout mainLinear;
	LinearLayout btnsLinear;
	LinearLayout smileysLinear;
	LinearLayout rateLinear;
	LinearLayout thumbLinear;

	TextView questTitle;
	TextView finishText;

	ImageView smiley1;
	ImageView smiley2;
	ImageView smiley3;
	ImageView smiley4;
	ImageView smiley5;

	ImageView rate1;
	ImageView rate2;
	ImageView rate3;
	ImageView rate4;
	ImageView rate5;

	ImageView thumb1;
	ImageView thumb2;

	/**
	 * These maps are rebuilt by the load*Map methods before each use, because the loops that walk
	 * them remove every entry as they go and leave them empty.
	 */
	HashMap<ImageView, TypeIcon> thumbsMap;
	HashMap<ImageView, TypeIcon> smileysMap;
	HashMap<ImageView, TypeIcon> rateMap;
	/**
	 * Created in SaveQuestionnaries; displayFinish(false) removes finishQuestRunnable from it, so
	 * leaving the thank-you page within the delay drops the pending save.
	 */
	Handler finishQuestHandler;
	Runnable finishQuestRunnable;

	ImageView logoLeft;
	ImageView logoRight;
	View rootView;

	/**
	 *
	 * answer buttons
	 * 
	 */
	LinearLayout answersLinear;
	LinearLayout answersGuideLinear;
	View answersMarginLeft;
	View answersMarginRight;
	/**
	 * Answers of the current question in the language it is asked in, filled by CheckLanguages;
	 * icon tags (0 to 4) index this list to find the chosen answer id.
	 */
	ArrayList<Answer> answers = new ArrayList<Answer>();
	/**
	 * Copy of the XML list made by CheckLanguages; the Questionnaire objects in it carry the
	 * chosen _AnswerID until they are saved.
	 */
	ArrayList<Questionnaire> questionnaries;
	ArrayList<Question> questions = new ArrayList<Question>();
	QuestionnarieXml questionnariesXml;
	ImageView btnLeft;
	ImageView btnRight;
	/**
	 * progress of questions
	 */
	int count = 0;
	String usersLanguage;
	String subfolder = "";
	ProgressBar progBar;
	View progBarBetweenMargin;
	TextView progBarText;
	LinearLayout progBarCombo;
	Question question;
	boolean rating = false;
	QuestStyle style;
	FontSizes fontsizes;
	/**
	 * Full display size in pixels from MeasureDimensions; answer areas, icons, logo and progress
	 * bar are all sized as fractions of these two values.
	 */
	private int Measuredwidth;
	private int Measuredheight;
	/**
	 * Results already stored in QuestResultJson.txt, or an empty holder, set by SetupQuestResult;
	 * new results are added to it when the finish runnable fires.
	 */
	QuestResultJson _questResultJson;

	/**
	 * Read from preferences in onStart and written back in onPause and onDestroy, then set back to
	 * "15000".
	 */
	private String showMeReturnTime = "15000";

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window attributes from PmHelper are applied only when it returns some, before the title
		// is removed and the window made full screen.
		WindowManager.LayoutParams attributes = PmHelper.getWindowSizeForStrip(this);
		if (attributes != null) {
			getWindow().setAttributes(attributes);
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Measured before the layout is set so that Measuredwidth and Measuredheight are ready;
		// views are bound and sized later in loadActivity, which onStart calls.
		MeasureDimensions();
		setContentView(R.layout.activity_questionnarie_activity_m);
		// The style is needed before loadActivity runs, since colours, font, logo and icon files
		// all come from it.
		style = getStyle(getApplicationContext());
		mainLinear = (LinearLayout) findViewById(R.id.mainLinear);

		// Without extras subfolder stays "" and usersLanguage stays null, so no question matches
		// the user's language and the first question of each questionnaire is asked.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			usersLanguage = extras.getString("SelectedLanguage");
			subfolder = extras.getString("subfolder");
		}
	}

	/**
	 * Used for icon questions, which have no answer boxes; the progress text is kept no larger
	 * than the title, e.g. title 20 and progress 24 gives progress 10.
	 */
	private void initTitleFontSize() {
		questTitle.setTextSize(fontsizes.titleFontSize);
		if (fontsizes.progBarTextFontSize > fontsizes.titleFontSize)
			progBarText.setTextSize((int) (fontsizes.titleFontSize * 0.5f));
		else
			progBarText.setTextSize(fontsizes.progBarTextFontSize);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		// Runs each time the activity becomes visible, so the screen is rebuilt and stored results
		// reloaded while count keeps its value.
		super.onStart();
		showMeReturnTime = Prefs.getString(PDec.RETURN_TIME, "15000");
		loadActivity(true);
	}

	/**
	 * The preference and lock work runs off the UI thread; showMeReturnTime is read and reset on
	 * the UI thread, so a quick onStart keeps the value it reads back.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		final QuestionnarieActivityM qa = this;
		// The value is captured before the field is reset, because the background task runs after
		// onPause has returned.
		final String returnTime = showMeReturnTime;
		showMeReturnTime = "15000";
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... params) {
				Prefs.setPref(PDec.RETURN_TIME, returnTime);
				// The lock is started only when the "Mode" preference is anything other than
				// "Unlocked"; the activity is passed to it.
				if (!Prefs.getString("Mode", "").equals("Unlocked")) {
                    ProductMeService.lockDeviceController.startLock(qa,null);
				}
				Prefs.setPref(PDec.IN_ASKME, false);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
			}

		}.execute();
	}

	@Override
	protected void onDestroy() {
		// Unlike onPause this writes on the calling thread, and it stops the device lock instead
		// of starting it.
		Prefs.setPref(PDec.RETURN_TIME, showMeReturnTime);
		showMeReturnTime = "15000";
		Prefs.setPref(PDec.IN_ASKME, false);
		ProductMeService.lockDeviceController.stopLock();
		super.onDestroy();
	}

	/**
	 * Binds and styles the views in an order that later steps rely on: loadFont sets typeFace
	 * before initProgress and setFontSizes use it, and fontsizes exists before a question is
	 * shown; with restore true the stored results are loaded again.
	 */
	private void loadActivity(boolean restore) {
		/**
		 * Get views from id
		 */
		answersMarginLeft = findViewById(R.id.answersMarginLeft);
		answersMarginRight = findViewById(R.id.answersMarginRight);

		answersGuideLinear = (LinearLayout) findViewById(R.id.answersGuideLinear);

		answersLinear = (LinearLayout) findViewById(R.id.answersLinear);

		linearQuest = (LinearLayout) findViewById(R.id.linearQuest);

		linearFinish = (LinearLayout) findViewById(R.id.linearFinish);

		smileysLinear = (LinearLayout) findViewById(R.id.smileysLinear);

		rateLinear = (LinearLayout) findViewById(R.id.rateLinear);

		thumbLinear = (LinearLayout) findViewById(R.id.thumbLinear);

		finishText = (TextView) findViewById(R.id.finishText);

		questTitle = (TextView) findViewById(R.id.questTitle);
		questTitle.setTypeface(typeFace);
		// Style colours are "#AARRGGBB" strings; getColorStripped drops the alpha pair before
		// parsing.
		questTitle.setTextColor(getColorStripped(style._QuestionColor));

		rootView = questTitle.getRootView();
		rootView.setBackgroundColor(getColorStripped(style._BackgroundColor));

		// loadActivity also runs on each configuration change, so answer boxes left from an
		// earlier layout are removed first.
		answersGuideLinear.removeAllViews();
		/**
		 * load files of style questions
		 */

		loadFont();

		initProgress();

		// Sizes are worked out once from the longest question and answer texts, so every question
		// then uses the same title, answer and progress sizes.
		setFontSizes();

		initTypeIcons();

		loadBtns();

		loadLogo();

		// The screen is woken, kept on and shown over the keyguard only when the SLEEPING
		// preference is false.
		if (!Prefs.getBoolean(PDec.SLEEPING, false))
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
							WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
							WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
							WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

		// The XML is read again here after initProgress and setFontSizes have read it; this copy
		// is the one the question display uses.
		questionnariesXml = QuestionnarieXml.ReadXml(getApplicationContext(),
				subfolder);

		if (questionnariesXml != null
				&& questionnariesXml.Questionnaries != null
				&& !questionnariesXml.Questionnaries.isEmpty()) {
			// Sets question and answers for the questionnaire at count, so count must already be
			// in range of the list.
			CheckLanguages();
			/**
			 * set max number of progress bar
			 */

			if (questionnariesXml.Questionnaries.size() > 1)
				progBar.setMax(questionnariesXml.Questionnaries.size());
			/**
			 * Using the counter calculate the current question we want and
			 * we display the number of question e.g. 1/10
			 */

			displayCurrentNo();
			/**
			 * Set Up first question
			 */
			questTitle.setTypeface(typeFace);
			// question was chosen by CheckLanguages in the user's language when one exists.
			questTitle.setText(question._Question);

			/**
			 * display layout of first question
			 */
			smileysLinear.setVisibility(View.GONE);
			answersLinear.setVisibility(View.GONE);
			rateLinear.setVisibility(View.GONE);
			thumbLinear.setVisibility(View.GONE);

			/**
			 * display smiley, rate or thumb layout depending on the first
			 * question, otherwise display the text answers layout
			 */
			if (questionnaries.get(count)._IsSmiley.equals("true")) {
				smileysLinear.setVisibility(View.VISIBLE);
				initTitleFontSize();
			} else if (questionnaries.get(count)._IsRate.equals("true")) {
				rateLinear.setVisibility(View.VISIBLE);
				initTitleFontSize();
			} else if (questionnaries.get(count)._IsThumb.equals("true")) {
				thumbLinear.setVisibility(View.VISIBLE);
				initTitleFontSize();
			} else {
				// Text answers need their boxes rebuilt for the current answers; the icon layouts
				// already hold their views.
				setAnswersList();
				answersLinear.setVisibility(View.VISIBLE);
			}
		}
		if (restore)
			SetupQuestResult();
	}

	/**
	 * Also replaces questionnariesXml and questionnaries and clears questions as a side effect.
	 * Only answers and questions in the language each questionnaire is asked in are counted. If
	 * the XML is missing or empty, the result has no answers and a question text of "".
	 */
	private Questionnaire findMaxPossibleQuestionnaire() {
		QuestionnarieXml xml = QuestionnarieXml.ReadXml(
				getApplicationContext(), subfolder);
		questionnariesXml = xml;

		// Both stay "" when the XML has no questionnaires, which gives the synthetic question and
		// answers empty texts.
		String maxQuestion = "", maxAnswer = "";
		int maxAnswers = 0;

		if (xml != null
				&& xml.Questionnaries != null
				&& !xml.Questionnaries.isEmpty()) {
			questions.clear();
			/**
			 * get the Questions To Answers
			 */
			questionnaries = new ArrayList<Questionnaire>(
					xml.Questionnaries);

			int maxQuestionLength = 0;
			int maxAnswerLength = 0;
			// Example: questionnaire A has 3 answers and B has 4 in their asked languages;
			// maxAnswers becomes 4, and every synthetic answer carries the single longest answer
			// text found across both.
			for (int i = 0; i < questionnaries.size(); i++) {
				// the language CheckLanguages asks it in: the user's, else its first question's
				String language = questionnaries.get(i)._Questions.get(0)._Language;
				for (Question quest : questionnaries.get(i)._Questions)
					if (quest._Language.equals(usersLanguage))
						language = usersLanguage;
				for (Question quest : questionnaries.get(i)._Questions) {
					if (quest._Language.equals(language)) {
						if (quest._Question.length() > maxQuestionLength) {
							maxQuestionLength = quest._Question.length();
							maxQuestion = quest._Question;
						}
					}
				}
				// Only answers in the chosen language are counted, so answers in other languages
				// do not raise the number of boxes.
				int answersPerQuest = 0;
				for (Answer answer : questionnaries.get(i)._Answers) {
					if (answer._Language.equals(language)) {
						answersPerQuest++;
						if (answer._Answer.length() > maxAnswerLength) {
							maxAnswerLength = answer._Answer.length();
							maxAnswer = answer._Answer;
						}
					}
				}
				if (answersPerQuest > maxAnswers)
					maxAnswers = answersPerQuest;
			}
		}

		// Only _IsSmiley is set among the type flags; the synthetic questionnaire serves only to
		// lay out and measure text, never to be shown as a question.
		Questionnaire quest = new Questionnaire();
		quest._IsSmiley = "false";
		quest._AnswerID = "";
		quest._HasFreeText = "false";
		quest._No = "0";
		quest._ID = "";
		quest._Name = "";
		quest._Answers = new ArrayList<Answer>();
		quest._Questions = new ArrayList<Question>();

		// Every synthetic answer gets the same longest text, so any of the boxes can serve as the
		// measuring target.
		for (int j = 0; j < maxAnswers; j++) {
			Answer ans = new Answer();
			ans._ID = "";
			ans._Language = usersLanguage;
			ans._Answer = maxAnswer;
			quest._Answers.add(ans);
		}

		Question ques = new Question();
		ques._ID = "";
		ques._Language = usersLanguage;
		ques._Question = maxQuestion;
		quest._Questions.add(ques);

		return quest;
	}

	private void setFontSizes() {
		// The synthetic questionnaire replaces questionnariesXml and questionnaries, which
		// loadActivity refreshes again after this step.
		Questionnaire quest = findMaxPossibleQuestionnaire();
		questTitle.setText(quest._Questions.get(0)._Question);
		answersGuideLinear.removeAllViews();
		// The guide is filled with synthetic answer boxes only for measuring and is emptied again
		// before anything real is shown.
		answersGuideLinear.setVisibility(View.INVISIBLE);
		FontSizes sizes = initQuestLayout(quest._Answers, true);
		// The weights set here stay on the guide and its two side margins after the boxes are
		// removed, so real answers reuse this width.
		AdjustAnswerLayoutWeights();
		answersGuideLinear.removeAllViews();
		answersGuideLinear.setVisibility(View.VISIBLE);
		fontsizes = sizes;
	}

	private void AdjustAnswerLayoutWeights() {
		// Each box is measured with spec 0 (unspecified), giving its natural width; the widest one
		// decides the share of the screen width.
		float maxAnswerWidth = 0;
		for (int i = 0; i < answersGuideLinear.getChildCount(); i++) {
			View ansItem = answersGuideLinear.getChildAt(i);
			if (ansItem instanceof TextView) {
				ansItem.measure(0, 0);
				if (ansItem.getMeasuredWidth() > maxAnswerWidth)
					maxAnswerWidth = ansItem.getMeasuredWidth();
			}
		}
		int answersHeight = (int) (0.55f * Measuredheight);
		// Example: widest box 360 px on a 1080 px screen gives weight 33.3 for the answers and
		// 33.35 for each margin, the three adding to 100.
		float weightAnswers = (maxAnswerWidth / Measuredwidth) * 100;
		float marginsWeigth = (100f - weightAnswers) / 2f;
		answersMarginLeft.setLayoutParams(createLinearLayoutParams(0,
				answersHeight, marginsWeigth));
		answersMarginRight.setLayoutParams(createLinearLayoutParams(0,
				answersHeight, marginsWeigth));
		answersGuideLinear.setLayoutParams(createLinearLayoutParams(0,
				answersHeight, weightAnswers));
	}

	/**
	 * Fills the vertical guide with a top margin, the answer boxes separated by spacer views, and
	 * a bottom margin, all within 55% of the screen height.
	 */
	private FontSizes initQuestLayout(
			ArrayList<Answer> answers,
			boolean findFontSizes
		) {
		int answersHeight = (int) (0.55f * Measuredheight);
		// Each answer counts as 4 units plus 1 spacer unit, without a spacer after the last one;
		// with 4 answers answersNo is 19.
		int answersNo = answers.size() * 5 - 1;
		// 320 / answersNo is integer division before the cast, so 4 answers give weight 16, spacer
		// weight 4, and each box 16% of the answers height.
		float weightAnswers = (float) (320 / answersNo);
		int verticalMarginAnswer = (int) (weightAnswers / 4f);
		// Top and bottom margins are each 10% of the answers height with weight 10.
		int marginWeight =10*answersHeight/100;
		View margin = new View(this);
		LayoutParams paramsMargin = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, marginWeight);
		paramsMargin.weight = 10;
		margin.setLayoutParams(paramsMargin);
		answersGuideLinear.addView(margin);
		for (int i = 0; i < answers.size(); i++) {
			TextView answerBox = new TextView(this);
			answerBox.setText(answers.get(i)._Answer);
			answerBox.setTag(answers.get(i)._ID);
			answerBox.setTextColor(getColorStripped(style._AnswerColor));
			answerBox.setGravity(Gravity.CENTER_VERTICAL);
			answerBox.setTypeface(typeFace);
			// Marks the tapped box, stores its tag (the answer _ID) on the current questionnaire,
			// moves on through btnRight, then clears the background of every other answer box.
			answerBox.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					v.setBackgroundColor(getColorStripped(style._AnswerBackgroundColor));
					questionnaries.get(count)._AnswerID = (String) v.getTag();
					btnRight();
					for (int i = 0; i < answersGuideLinear.getChildCount(); i++) {
						View ansItem = answersGuideLinear.getChildAt(i);
						if (ansItem instanceof TextView && ansItem != v) {
							ansItem.setBackgroundColor(Color.TRANSPARENT);
						}
					}
				}
			});
			LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, (int) (answersHeight
							* weightAnswers / 100f));
			params.weight = weightAnswers;
			answerBox.setLayoutParams(params);
			answersGuideLinear.addView(answerBox);
			// Spacers go only between boxes, never after the last one.
			if (i < answers.size() - 1) {
				View marginBetweenAnswers = new View(this);
				LayoutParams paramsBetweenAnswers = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, answersHeight
								* verticalMarginAnswer / 100);
				paramsBetweenAnswers.weight = verticalMarginAnswer;
				marginBetweenAnswers.setLayoutParams(paramsBetweenAnswers);
				answersGuideLinear.addView(marginBetweenAnswers);
			}
		}
		View bottomMargin = new View(this);
		LayoutParams paramsBottomMargin = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, marginWeight);
		paramsBottomMargin.weight = 10;
		bottomMargin.setLayoutParams(paramsBottomMargin);
		answersGuideLinear.addView(bottomMargin);
		// Sizes are computed only during setFontSizes; rebuilding answers for a shown question
		// reuses fontsizes.
		if (findFontSizes)
			return findFontSizes(answers, answersHeight, weightAnswers);
		else
			return null;
	}

	private FontSizes findFontSizes(
			ArrayList<Answer> answers, 
			int answersHeight, 
			float weightAnswers) {
		FontSizes sizes =new FontSizes();

		// Stays true only when every questionnaire is a rate, smiley or thumb question; one text
		// questionnaire switches to the answer-based sizing below.
		boolean textQuestions = true;

		for (Questionnaire quest : questionnariesXml.Questionnaries) {
			if (quest._IsRate.equals("false") && quest._IsSmiley.equals("false") && quest._IsThumb.equals("false")) {
				textQuestions = false;
				break;
			}
		}
		if (textQuestions) {
			questTitle.setTypeface(typeFace);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				// Below API 26 the title is set to 2 sp before reading; from API 26 on, the
				// title's current size is read as it stands.
				questTitle.setTextSize(2);
			}
			// getTextSize returns pixels and setTextSize takes sp, so the size is read back in sp.
			int questSize = (int) (questTitle.getTextSize() / getResources().getDisplayMetrics().scaledDensity);
			int progBarSize = questSize / 2;
			progBarText.setTextSize(progBarSize);
			sizes.titleFontSize=questSize;
			sizes.answerFontSize=0;
			sizes.progBarTextFontSize = progBarSize;
		} 
		else {
			if (answers.size() > 0) {
				TextView targetText = null;
				// In the synthetic questionnaire all answers share the longest text, so the box
				// compared here holds the longest answer.
				String maxAnswer = answers.get(0)._Answer;
				int maxAnswerLength = answers.get(0)._Answer.length();
				int answersCount = answersGuideLinear.getChildCount();
				for (int i = 0; i <= answersCount; i++) {
					View ansItem = answersGuideLinear.getChildAt(i);
					if (ansItem instanceof TextView) {
						TextView ansItemText = (TextView) ansItem;
						if (ansItemText.getText().equals(maxAnswer))
							targetText = ansItemText;
					}
				}

				// Answer text may grow until it reaches 70% of the screen width or the height of
				// one answer box.
				int maxWidth = (int) (Measuredwidth * 0.7f);
				int maxHeight = (int) (answersHeight * weightAnswers / 100f);
				int smallestTextSize = 2;
				// Grows from 2 sp; see resizeTextUp for when it stops.
				int answerFontSize = resizeTextUp(targetText, 
						maxWidth, 
						maxHeight, 
						smallestTextSize);
				answersCount = answersGuideLinear.getChildCount();
				for (int i = 0; i <= answersCount; i++) {
					View ansItem = answersGuideLinear.getChildAt(i);
					if (ansItem instanceof TextView) {
						TextView ansItemText = (TextView) ansItem;
						ansItemText.setTextSize(answerFontSize);
					}
				}
				// The title starts 1/0.7 times the answer size, e.g. answers at 14 sp give a title
				// of 20 sp.
				int titleBiggestSize = (int) (answerFontSize / 0.7f);
				questTitle.setTypeface(typeFace);
				// Only below API 26 is the title shrunk to fit two lines within 90% of the width
				// and 15% of the height.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
					questTitle.setTextSize(titleBiggestSize);
					titleBiggestSize = resizeTextDown2Lines(questTitle, 
							(int) (Measuredwidth * 0.9f), 
							(int) (Measuredheight * 0.15f), 
							titleBiggestSize);
				}

				// Answers are then fitted again downward from 80% of the title size, e.g. title 20
				// gives a start of 16 sp, so answers never start larger than that.
				int questSize = 0;
				answersCount = answersGuideLinear.getChildCount();
				for (int i = 0; i <= answersCount; i++) {
					View ansItem = answersGuideLinear.getChildAt(i);
					if (ansItem instanceof TextView) {
						TextView ansItemText = (TextView) ansItem;
						if (ansItemText.getText().equals(maxAnswer))
							questSize = resizeTextDown(ansItemText, 
									(int) (Measuredwidth * 0.7f), 
									maxHeight,
									(int) (titleBiggestSize * 0.8f));
					}
				}
				answersCount = answersGuideLinear.getChildCount();
				for (int i = 0; i <= answersCount; i++) {
					View ansItem = answersGuideLinear.getChildAt(i);
					if (ansItem instanceof TextView) {
						TextView ansItemText = (TextView) ansItem;
						ansItemText.setTextSize(questSize);
					}
				}
				// Progress text is half the title, e.g. title 20 gives 10 sp.
				int progBarSize = (int) (titleBiggestSize * 0.5f);
				progBarText.setTextSize(progBarSize);
				sizes.titleFontSize=titleBiggestSize;
				sizes.answerFontSize=questSize;
				sizes.progBarTextFontSize = progBarSize;
			}
		}
		return sizes;
	}

	private LayoutParams createLinearLayoutParams(
			int width, 
			int height,
			float weight) {
		// With width 0 in a horizontal LinearLayout the weight alone shares out the space, as the
		// weights here add up across siblings.
		LayoutParams params = new LinearLayout.LayoutParams(width,
				height);
				params.weight = weight;
		return params;
	}

	private void loadLogo() {
		logoLeft = (ImageView) findViewById(R.id.logoLeft);
		logoRight = (ImageView) findViewById(R.id.logoRight);
		// These params are built but the logo below takes its params from
		// createLinearLayoutParams.
		LayoutParams params = new LinearLayout.LayoutParams(0,
				(int) (Measuredwidth * 0.175));
		params.weight = 17.5f;
		String path = loadAsset("logo.png");
		if (path != null) {
			File file = new File(path);
			if (file.exists()) {
				Bitmap myBitmap = BitmapFactory.decodeFile(file
						.getAbsolutePath());
				float logoRatio = (float) myBitmap.getWidth()
						/ (float) myBitmap.getHeight();
				if (style._LogoLeft) {
					// Height is 10% of the screen height divided by the width/height ratio, e.g.
					// 1920 px height and a 2:1 logo give 96 px; only one side gets the logo, left
					// taking precedence.
					logoLeft.setLayoutParams(createLinearLayoutParams(0, (int)(Measuredheight*0.1/logoRatio),17.5f));
					loadImg(logoLeft, path);
				} else if (style._LogoRight) {
					logoRight.setLayoutParams(createLinearLayoutParams(0, (int)(Measuredheight*0.1/logoRatio),17.5f));
					loadImg(logoRight, path);
				}
			}
		}
	}

	private void loadBtns() {
		btnLeft = (ImageView) findViewById(R.id.btnLeft);
		// The back arrow has three cases: from the thank-you page it returns to the last question,
		// otherwise it steps back one question, and on the first question it leaves for
		// MediaActivity.
		btnLeft.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Log.d("moufa",
						"count:" + String.valueOf(count) + " questSize:"
								+ String.valueOf(questionnaries.size()));
				if (count == questionnaries.size() - 1
						&& linearFinish.getVisibility() == LinearLayout.VISIBLE) {
					// Hiding the finish page also cancels the pending save, so the results built
					// by SaveQuestionnaries are dropped.
					displayFinish(false);
					questionnaries.get(count)._AnswerID = null;
					ChangeQuestionnarie();
					animLeft();
				} else if (count != 0) {
					// The answer of the question being returned to is cleared, so it must be
					// answered again before moving on.
					questionnaries.get(count - 1)._AnswerID = null;
					count--;
					ChangeQuestionnarie();
					animLeft();
				} else if (count == 0) {
					GoBack();
				}
				return false;
			}
		});
		String path = loadAsset("previousIcon.png");
		File file = null;
		if (path != null) {
			file = new File(path);
		}
		// Without a previousIcon.png in the style files the button keeps the layout's own size and
		// image.
		if (path != null && file != null && file.exists()) {
			Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
			float logoRatio = (float) myBitmap.getWidth()
					/ (float) myBitmap.getHeight();
			LayoutParams params = new LinearLayout.LayoutParams(0,
					(int) ((Measuredheight * 0.1 / logoRatio)));
			params.weight = 10;
			btnLeft.setLayoutParams(params);
			loadImg(btnLeft, loadAsset("previousIcon.png"));
		}
	}

	private void btnRight() {
		// On the last question an answer leads to saving and the thank-you page; without one,
		// CheckIfNotSelected shows a prompt and nothing else happens.
		if (count + 1 == questionnaries.size()) {
			if (!CheckIfNotSelected()) {
				SaveQuestionnaries();
				animFinish();
			}
		} else {
			// Leaving the second-to-last question clears the last one's answer; e.g. with 3
			// questions and count 1, questionnaries[2]._AnswerID becomes null.
			if (count == questionnaries.size() - 2) {
				questionnaries.get(count + 1)._AnswerID = null;
			}
			if (!CheckIfNotSelected()) {
				count++;
				ChangeQuestionnarie();
			}
			// The slide animation plays even when the move is refused for a missing answer.
			animRight();
		}
	}

	private void animLeft() {
		// Runs after count has changed, so it animates the layout of the question now shown; the
		// title slides the opposite way to the answers.
		Animation anim = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.move_reverse_anim);
		if (questionnaries.get(count)._IsSmiley.equals("true")) {
			smileysLinear.startAnimation(anim);
		} else if (questionnaries.get(count)._IsRate.equals("true")) {
			rateLinear.startAnimation(anim);
		} else if (questionnaries.get(count)._IsThumb.equals("true")) {
			thumbLinear.startAnimation(anim);
		} else {
			answersLinear.startAnimation(anim);
		}

		Animation titleAnim = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.move_anim);
		questTitle.startAnimation(titleAnim);
	}

	private void animRight() {
		// Mirror of animLeft with the two animations swapped.
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.move_anim);
		if (questionnaries.get(count)._IsSmiley.equals("true")) {
			smileysLinear.startAnimation(anim);
		} else if (questionnaries.get(count)._IsRate.equals("true")) {
			rateLinear.startAnimation(anim);
		} else if (questionnaries.get(count)._IsThumb.equals("true")) {
			thumbLinear.startAnimation(anim);
		} else {
			answersLinear.startAnimation(anim);
		}

		Animation titleAnim = AnimationUtils.loadAnimation(this,
				R.anim.move_reverse_anim);
		questTitle.startAnimation(titleAnim);
	}

	private void animFinish() {
		Animation anim = AnimationUtils.loadAnimation(this,
				R.anim.move_anim);
		linearFinish.startAnimation(anim);
	}

	private void loadFont() {

		String path = loadAsset("font.ttf");
		if (path != null) {
			File file = new File(path);
			if (file.exists()) {
				typeFace = Typeface.createFromFile(file.getAbsolutePath());
			}
		}
	}

	private String loadAsset(String str) {

		// Example: "font.ttf" listed in style._Files gives <files dir>/QuestStyle/font.ttf; a name
		// not listed gives null and callers skip the asset.
		String result = containsByProperty(style._Files, str);
		if (!result.equals("")) {
			return getApplicationContext().getFilesDir().getAbsolutePath()
					+ "/QuestStyle/" + result;
		}
		return null;
	}

	private void loadImg(ImageView img, String path) {
		if (path != null) {
			File file = new File(path);
			if (file.exists()) {
				Bitmap myBitmap = BitmapFactory.decodeFile(file
						.getAbsolutePath());
				img.setImageBitmap(myBitmap);
			}
		}
	}

	/**
	 * Returns the _Name of the first QuestStyleFile in the list whose _Name
	 * equals the given name, or an empty string if there is none.
	 **/
	private String containsByProperty(
			ArrayList<QuestStyleFile> arl, 
			String name) {

		// Matching is exact and case-sensitive; the first matching entry wins.
		for (int i = 0; i < arl.size(); i++) {
			if (arl.get(i)._Name.equals(name))
				return arl.get(i)._Name;
		}
		return "";

	}

	private int getColorStripped(String colorWithAlpha) {
		// Deletes the characters at index 1 and 2, the alpha pair, e.g. "#FF333333" becomes
		// "#333333"; Color.parseColor throws on a string it cannot parse.
		StringBuilder sb = new StringBuilder(colorWithAlpha);
		sb.deleteCharAt(1);
		sb.deleteCharAt(1);
		return Color.parseColor(sb.toString());
	}

	public static QuestStyle getStyle(Context context) {
		QuestStyle style = QuestStyle.getQuestStyle(context);
		// Built in defaults are used only when no stored style exists; the company ID comes from
		// the current user.
		if (style == null) {
			String companyID = MyApplication.getPmUser()._CompanyID;
			style = new QuestStyle();

			style._CompanyID = companyID;
			style._BackgroundColor = "#FFE6E6E6";
			style._QuestionColor = "#FF333333";
			style._AnswerColor = "#FF333333";
			style._ProgBarColor = "#FF2F9E26";
			style._LogoPath = "";
			style._LogoLeft = false;
			style._LogoRight = true;
			style._HasProgBar = true;
			style._NextIconPath = "";
			style._PreviousIconPath = "";
			style._FontPath = "";
			style._ProgBarBackgroundColor = "#FFC2E1BF";
			style._AnswerBackgroundColor = "#FFD4DED5";
		}
		return style;
	}

	@SuppressWarnings("deprecation")
	private void SetOrientation() {
		if (Prefs.getString(PDec.ORIENT_PREF, "a").equals("l"))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else if (Prefs.getString(PDec.ORIENT_PREF, "a").equals("p"))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else {
			setRequestedOrientation(getScreenOrientation());
		}
	}

	private int getScreenOrientation() {
		int rotation = getWindowManager().getDefaultDisplay().getRotation();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		int orientation;
		// if the device's natural orientation is portrait:
		if ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)
				&& height > width
				|| (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)
				&& width > height) {
			switch (rotation) {
			case Surface.ROTATION_0:
				orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;
			case Surface.ROTATION_90:
				orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				break;
			case Surface.ROTATION_180:
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				break;
			case Surface.ROTATION_270:
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				break;
			default:
				orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;
			}
		}
		// if the device's natural orientation is landscape or if the device
		// is square:
		else {
			switch (rotation) {
			case Surface.ROTATION_0:
				orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				break;
			case Surface.ROTATION_90:
				orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;
			case Surface.ROTATION_180:
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				break;
			case Surface.ROTATION_270:
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				break;
			default:
				orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				break;
			}
		}

		return orientation;
	}

	@SuppressWarnings("deprecation")
	private void initProgress() {
		// Also reads the XML once more to decide whether a bar is needed at all.
		progBar = (ProgressBar) findViewById(R.id.progBar);
		progBarText = (TextView) findViewById(R.id.progBarText);
		progBarBetweenMargin = findViewById(R.id.progBarBetweenMargin);
		progBarCombo = (LinearLayout) findViewById(R.id.progBarCombo);

		questionnariesXml = QuestionnarieXml.ReadXml(
				getApplicationContext(),
				subfolder);
		// The bar shows only when the style asks for it and there is more than one questionnaire.
		if (style._HasProgBar && questionnariesXml.Questionnaries.size() > 1) {
			progBarCombo.setVisibility(View.VISIBLE);
			// heights in percent: the whole bar area of the screen, and the
			// parts of it taken by the bar, the margin and the text
			float originalBarHeight=10;
			float relativeInnerBarHeight=50;
			float relativeMarginBarHeight = 5;
			float relativeTextBoxHeight = 45;

			LayerDrawable ld = (LayerDrawable) getResources().getDrawable(
					R.drawable.progress_bar_quest);
			// Insets the progress layer by 7 px left and right and 5 px top and bottom, so the
			// background layer shows around it.
			ld.setLayerInset(1, 7, 5, 7, 5);
			Drawable progressDrawable = ld.getDrawable(0);
			Drawable workingDrawable = ld.getDrawable(1);
			progressDrawable.setColorFilter(
					getColorStripped(style._ProgBarBackgroundColor),
					android.graphics.PorterDuff.Mode.SRC_OVER);
			
			workingDrawable.setColorFilter(
					getColorStripped(style._ProgBarColor),
					android.graphics.PorterDuff.Mode.SRC_OVER);
			// The progress layer is wrapped in a left-gravity horizontal ClipDrawable so the
			// progress level shows only the filled part from the left.
			ClipDrawable clipdrawable = new ClipDrawable(workingDrawable,
					Gravity.LEFT,
					ClipDrawable.HORIZONTAL);

			ld.setDrawableByLayerId(ld.getId(0), progressDrawable);
			ld.setDrawableByLayerId(ld.getId(1), clipdrawable);
			progBar.setProgressDrawable(ld);
			LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					Math.round(Measuredheight * (originalBarHeight / 100) * (relativeInnerBarHeight / 100)));
			params.weight=relativeInnerBarHeight;
			progBar.setLayoutParams(params);
			
			params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					Math.round(Measuredheight * (originalBarHeight / 100) * (relativeMarginBarHeight / 100)));
			params.weight=relativeMarginBarHeight;
			progBarBetweenMargin.setLayoutParams(params);
			
			params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					Math.round(Measuredheight * (originalBarHeight / 100) * (relativeTextBoxHeight / 100)));
			params.weight=relativeTextBoxHeight;
			progBarText.setLayoutParams(params);
			
			progBarText.setTypeface(typeFace);
		} else {
			progBarCombo.setVisibility(View.GONE);
		}
	}

	/**
	 * Gives every smiley, star and thumb the same size (12% of the screen width, weight 12), its
	 * normal image, this activity as touch listener and its number as tag; the maps are empty
	 * afterwards because each entry is removed.
	 */
	public void initTypeIcons() {

		loadSmileysMap();
		loadRateMap();
		loadThumbMap();
		ArrayList<Iterator<Entry<ImageView,TypeIcon>>>
			queue = new ArrayList<Iterator<Entry<ImageView,TypeIcon>>>();
		queue.add(smileysMap.entrySet().iterator());
		queue.add(rateMap.entrySet().iterator());
		queue.add(thumbsMap.entrySet().iterator());
		int smileyWeight = 12;
		for(Iterator<Entry<ImageView,TypeIcon>> it: queue){
			while (it.hasNext()) {
				Entry<ImageView, TypeIcon> entry = it.next();
				LayoutParams brushParam = new LinearLayout.LayoutParams(0,
						(int) (Measuredwidth * 0.12));
		    	brushParam.weight = smileyWeight;
				entry.getKey().setLayoutParams(brushParam);
				entry.getKey().setBackgroundResource(entry.getValue().drawable);
				entry.getKey().setOnTouchListener(this);
				entry.getKey().setTag(entry.getValue().no);
				it.remove();
			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (!v.isEnabled())
				return true;
			// The maps are rebuilt here since earlier walks left them empty and lookups below need
			// entries keyed by the touched view.
			loadSmileysMap();
			loadRateMap();
			loadThumbMap();
			if (questionnaries.get(count)._IsSmiley.equals("true")) {
				v.setBackgroundResource(smileysMap.get(v).drawableSelected);
			}
			if (questionnaries.get(count)._IsThumb.equals("true")) {
				v.setBackgroundResource(thumbsMap.get(v).drawableSelected);
			}
			if (questionnaries.get(count)._IsRate.equals("true")) {
				rate1 = (ImageView) findViewById(R.id.rate1);
				rate2 = (ImageView) findViewById(R.id.rate2);
				rate3 = (ImageView) findViewById(R.id.rate3);
				rate4 = (ImageView) findViewById(R.id.rate4);
				rate5 = (ImageView) findViewById(R.id.rate5);
				// Built fresh so the touched star's number can be looked up; its entries match
				// those of rateMap.
				HashMap<ImageView,TypeIcon> selectedRate = new HashMap<ImageView, TypeIcon>();

				selectedRate.put(rate1, new TypeIcon(0,
						R.id.rate1, R.drawable.star_empty, R.drawable.star_full));
				selectedRate.put(rate2, new TypeIcon(1,
						R.id.rate2, R.drawable.star_empty, R.drawable.star_full));
				selectedRate.put(rate3, new TypeIcon(2,
						R.id.rate3, R.drawable.star_empty, R.drawable.star_full));
				selectedRate.put(rate4, new TypeIcon(3,
						R.id.rate4, R.drawable.star_empty, R.drawable.star_full));
				selectedRate.put(rate5, new TypeIcon(4,
						R.id.rate5, R.drawable.star_empty, R.drawable.star_full));
				for (Iterator<Entry<ImageView, TypeIcon>> it = rateMap.entrySet().iterator(); 
						it.hasNext();) {
					Entry<ImageView, TypeIcon> entry = it.next();
					entry.getKey().setEnabled(false);
					// Stars numbered up to the touched one are filled, e.g. touching rate3 (number
					// 2) fills rate1, rate2 and rate3.
					if (entry.getValue().no <= selectedRate.get(v).no) {
						entry.getKey().setBackgroundResource(
								selectedRate.get(v).drawableSelected);
					}
					it.remove();
				}
				// All stars and the back arrow stay disabled until the delayed runnable, so the
				// rating is visible for a second and cannot be changed meanwhile.
				btnLeft.setEnabled(false);
				selectedRate.clear();
				// The icon's tag is its number, used as an index into answers, so the answer list
				// is expected to hold at least as many entries as the icon numbers.
				questionnaries.get(count)._AnswerID = answers.get(
						Integer.valueOf(v.getTag().toString()))._ID;

				Handler handler = new Handler();

				// Runs on the UI thread after 1000 ms: stars and the back arrow are enabled again
				// and btnRight moves on or finishes.
				Runnable r = new Runnable() {
					public void run() {
						loadRateMap();
						for (Iterator<Entry<ImageView, TypeIcon>> it = rateMap.entrySet().iterator();
								it.hasNext();) {
							Entry<ImageView, TypeIcon> entry = it.next();
							entry.getKey().setEnabled(true);
							it.remove();
						}
						btnLeft.setEnabled(true);
						btnRight();
					}
				};
				handler.postDelayed(r, 1000);
			} else {
				questionnaries.get(count)._AnswerID = answers.get(
						Integer.valueOf(v.getTag().toString()))._ID;
				// btnRight may change count, so the flags checked below are those of the question
				// shown after it.
				btnRight();
				ArrayList<Iterator<Entry<ImageView,TypeIcon>>>
					queue = new ArrayList<Iterator<Entry<ImageView,TypeIcon>>>();
				if (questionnaries.get(count)._IsSmiley.equals("true")) 
					queue.add(smileysMap.entrySet().iterator());
				if (questionnaries.get(count)._IsThumb.equals("true")) 
					queue.add(thumbsMap.entrySet().iterator());
				int iconWeight=12;
				for(Iterator<Entry<ImageView,TypeIcon>> it: queue){
					while (it.hasNext()) {
						Entry<ImageView, TypeIcon> entry = it.next();
						// The touched icon keeps its look while the others of the shown type are
						// reset.
						if (entry.getKey() != v) {
							LayoutParams brushParam = new LinearLayout.LayoutParams(0,
									(int) (Measuredwidth * 0.12));
					    	brushParam.weight = iconWeight;
							entry.getKey().setLayoutParams(brushParam);
							entry.getKey().setBackgroundResource(
									entry.getValue().drawable);
						}
						it.remove();
					}
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Called by ChangeQuestionnarie so a newly shown smiley question starts with no icon marked;
	 * the rate and thumb versions below do the same for their icons.
	 */
	private void clearSmileysSelection() {
		loadSmileysMap();
		for (Iterator<Entry<ImageView, TypeIcon>> it = smileysMap.entrySet().iterator(); it.hasNext();) {
			Entry<ImageView, TypeIcon> entry = it.next();
			LayoutParams brushParam = new LinearLayout.LayoutParams(0,
				(int) (Measuredwidth * 0.12));
		    	brushParam.weight = 12;
			entry.getKey().setLayoutParams(brushParam);
			entry.getKey().setBackgroundResource(entry.getValue().drawable);
			it.remove();
		}
	}

	private void clearRateSelection() {
		loadRateMap();
		for (Iterator<Entry<ImageView, TypeIcon>> it = rateMap.entrySet().iterator(); it.hasNext();) {
			Entry<ImageView, TypeIcon> entry = it.next();
			LayoutParams brushParam = new LinearLayout.LayoutParams(0,
					(int) (Measuredwidth * 0.12));
		    	brushParam.weight = 12;
			entry.getKey().setLayoutParams(brushParam);
			entry.getKey().setBackgroundResource(entry.getValue().drawable);
			it.remove();
		}
	}

	private void clearThumbSelection() {
		loadThumbMap();
		for (Iterator<Entry<ImageView, TypeIcon>> it = thumbsMap.entrySet().iterator(); it.hasNext();) {
			Entry<ImageView, TypeIcon> entry = it.next();
			LayoutParams brushParam = new LinearLayout.LayoutParams(0,
					(int) (Measuredwidth * 0.12));
		    	brushParam.weight = 12;
			entry.getKey().setLayoutParams(brushParam);
			entry.getKey().setBackgroundResource(entry.getValue().drawable);
			it.remove();
		}
	}

	private void loadSmileysMap() {
		smiley5 = (ImageView) findViewById(R.id.smiley5);
		smiley4 = (ImageView) findViewById(R.id.smiley4);
		smiley3 = (ImageView) findViewById(R.id.smiley3);
		smiley2 = (ImageView) findViewById(R.id.smiley2);
		smiley1 = (ImageView) findViewById(R.id.smiley1);

		// Each icon's number becomes its tag and the answer index; normal and selected images are
		// the same resource for every smiley.
		smileysMap = new HashMap<ImageView, TypeIcon>();
		smileysMap.put(smiley5, new TypeIcon(4,
				R.id.smiley5, R.drawable.smiley1, R.drawable.smiley1));
		smileysMap.put(smiley4, new TypeIcon(3,
				R.id.smiley4, R.drawable.smiley2, R.drawable.smiley2));
		smileysMap.put(smiley3, new TypeIcon(2,
				R.id.smiley3, R.drawable.smiley3, R.drawable.smiley3));
		smileysMap.put(smiley2, new TypeIcon(1,
				R.id.smiley2, R.drawable.smiley4, R.drawable.smiley4));
		smileysMap.put(smiley1, new TypeIcon(0,
				R.id.smiley1, R.drawable.smiley5, R.drawable.smiley5));
	}

	private void loadThumbMap() {
		thumb1 = (ImageView) findViewById(R.id.thumb1);
		thumb2 = (ImageView) findViewById(R.id.thumb2);

		// thumb1 has number 0 and thumb2 number 1, so they select answers[0] and answers[1].
		thumbsMap = new HashMap<ImageView, TypeIcon>();
		thumbsMap.put(thumb1, new TypeIcon(0,
				R.id.thumb2, R.drawable.dislike, R.drawable.dislike));
		thumbsMap.put(thumb2, new TypeIcon(1,
				R.id.thumb1, R.drawable.like, R.drawable.like));
	}

	private void loadRateMap() {
		rate1 = (ImageView) findViewById(R.id.rate1);
		rate2 = (ImageView) findViewById(R.id.rate2);
		rate3 = (ImageView) findViewById(R.id.rate3);
		rate4 = (ImageView) findViewById(R.id.rate4);
		rate5 = (ImageView) findViewById(R.id.rate5);
		rateMap = new HashMap<ImageView, TypeIcon>();
		// Stars are numbered 0 to 4 from rate1 to rate5, which the fill rule in onTouch relies on.
		rateMap.put(rate1, new TypeIcon(0,
				R.id.rate1, R.drawable.star_empty, R.drawable.star_full));
		rateMap.put(rate2, new TypeIcon(1,
				R.id.rate2, R.drawable.star_empty, R.drawable.star_full));
		rateMap.put(rate3, new TypeIcon(2,
				R.id.rate3, R.drawable.star_empty, R.drawable.star_full));
		rateMap.put(rate4, new TypeIcon(3,
				R.id.rate4, R.drawable.star_empty, R.drawable.star_full));
		rateMap.put(rate5, new TypeIcon(4,
				R.id.rate5, R.drawable.star_empty, R.drawable.star_full));

	}



	private void performTouch(View v) {
		long downTime = SystemClock.uptimeMillis();
		long eventTime = SystemClock.uptimeMillis() + 100;
		MotionEvent motionEvent = MotionEvent.obtain(downTime, eventTime,
				MotionEvent.ACTION_UP, 0, 0, 0);
		v.dispatchTouchEvent(motionEvent);
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back leads to MediaActivity; true is returned for every key, so no key reaches the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			GoBack();
		}
		return true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
		// Rebuilds the whole screen for the new size while count stays as it was.
		MeasureDimensions();
		loadActivity(true);

	}

	@SuppressWarnings("deprecation")
	public void MeasureDimensions() {
		this.Measuredwidth = 0;
		this.Measuredheight = 0;
		Point size = new Point();
		WindowManager w = getWindowManager();
		// Uses Display.getSize from API 13, else the older width and height getters; both give the
		// display size, not the window's.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			w.getDefaultDisplay().getSize(size);
			this.Measuredwidth = size.x;
			this.Measuredheight = size.y;
		} else {
			Display d = w.getDefaultDisplay();
			this.Measuredwidth = d.getWidth();
			this.Measuredheight = d.getHeight();
		}
	}

	@SuppressWarnings("deprecation")
	private void setAnswersListDis() {
		answersGuideLinear.removeAllViews();
		int answersHeight = (int) (0.55f * Measuredheight);
		int answersNo = answers.size() * 5 - 1;
		float weightAnswers = (float) (320 / answersNo);
		int verticalMarginAnswer = (int) (weightAnswers / 4f);
		int marginWeight =10*answersHeight/100;
		View margin = new View(this);
		LayoutParams paramsMargin = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, marginWeight);
		paramsMargin.weight = 10;
		margin.setLayoutParams(paramsMargin);
		answersGuideLinear.addView(margin);
		for (int i = 0; i < answers.size(); i++) {
			TextView answerBox = new TextView(this);
			answerBox.setText(answers.get(i)._Answer);
			answerBox.setTag(answers.get(i)._ID);
			answerBox.setTextColor(getColorStripped(style._AnswerColor));
			answerBox.setGravity(Gravity.CENTER_VERTICAL);
			answerBox.setTypeface(typeFace);
			answerBox.setOnClickListener(new OnClickListener() {
				@SuppressWarnings("deprecation")
				@Override
				public void onClick(View v) {

					v.setBackgroundColor(getColorStripped(style._AnswerBackgroundColor));
					questionnaries.get(count)._AnswerID = (String) v.getTag();
					btnRight();
					for (int i = 0; i < answersGuideLinear.getChildCount(); i++) {
						View ansItem = answersGuideLinear.getChildAt(i);
						if (ansItem instanceof TextView && ansItem != v) {
							ansItem.setBackgroundColor(Color.TRANSPARENT);
						}
					}
				}
			});
			LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, (int) (answersHeight
							* weightAnswers / 100f));
			params.weight = weightAnswers;
			answerBox.setLayoutParams(params);
			answersGuideLinear.addView(answerBox);
			if (i < answers.size() - 1) {
				View marginBetweenAnswers = new View(this);
				LayoutParams paramsBetweenAnswers = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, answersHeight
								* verticalMarginAnswer / 100);
				paramsBetweenAnswers.weight = verticalMarginAnswer;
				marginBetweenAnswers.setLayoutParams(paramsBetweenAnswers);
				answersGuideLinear.addView(marginBetweenAnswers);
			}
		}
		View bottomMargin = new View(this);
		LayoutParams paramsBottomMargin = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, marginWeight);
		paramsBottomMargin.weight = 10;
		bottomMargin.setLayoutParams(paramsBottomMargin);
		answersGuideLinear.addView(bottomMargin);
		initFontSizes(answersHeight, weightAnswers);
	}

	private void setAnswersList() {
		// Text boxes are rebuilt for the current answers with the sizes found once in
		// setFontSizes.
		answersGuideLinear.removeAllViews();
		initQuestLayout(answers, false);
		questTitle.setTypeface(typeFace);
		questTitle.setTextSize(fontsizes.titleFontSize);
		progBarText.setTextSize(fontsizes.progBarTextFontSize);
		if (answers.size() > 0) {
			int answersCount = answersGuideLinear.getChildCount();
			// getChildAt returns null for the index equal to the child count, which the instanceof
			// test skips.
			for (int i = 0; i <= answersCount; i++) {
				View ansItem = answersGuideLinear.getChildAt(i);
				if (ansItem instanceof TextView) {
					TextView ansItemText = (TextView) ansItem;
					ansItemText.setTextSize(fontsizes.answerFontSize);
				}
			}
		}
	}

	private void displayFinish(boolean show) {
		// The thank-you text uses the title size and question colour.
		if (show) {
			linearQuest.setVisibility(LinearLayout.GONE);
			linearFinish.setVisibility(LinearLayout.VISIBLE);
			finishText.setText("Thank you for your time!");
			finishText.setTextSize(fontsizes.titleFontSize);
			finishText
					.setTextColor(getColorStripped(style._QuestionColor));
			finishText.setTypeface(typeFace);
		} else {
			linearQuest.setVisibility(LinearLayout.VISIBLE);
			linearFinish.setVisibility(LinearLayout.GONE);
			// Only reached from the back arrow on the thank-you page, after SaveQuestionnaries has
			// created the handler.
			finishQuestHandler.removeCallbacks(finishQuestRunnable);
		}
	}

	private void initFontSizes(int answersHeight, float weightAnswers) {

		boolean textQuestions = true;

		for (Questionnaire quest : questionnariesXml.Questionnaries) {
			if (quest._IsRate.equals("false") && quest._IsSmiley.equals("false") && quest._IsThumb.equals("false")) {
				textQuestions = false;
				break;
			}
		}
		if (textQuestions) {
			questTitle.setTypeface(typeFace);
			questTitle.setTextSize(2);
			int questSize = resizeTextUp2Lines(questTitle,
					(int) (Measuredwidth * 0.9f),
					(int) (Measuredheight * 0.15f),
					2);
			progBarText.setTextSize((int) (questSize * 0.5f));
		} else {
			if (answers.size() > 0) {
				TextView targetText = null;
				String maxAnswer = answers.get(0)._Answer;
				int maxAnswerLength = answers.get(0)._Answer.length();
				for (int i = 0; i < answers.size(); i++) {
					if (answers.get(i)._Answer.length() > maxAnswerLength) {
						maxAnswerLength = answers.get(i)._Answer.length();
						maxAnswer = answers.get(i)._Answer;
					}
				}
				int answersCount = answersGuideLinear.getChildCount();
				for (int i = 0; i <= answersCount; i++) {
					View ansItem = answersGuideLinear.getChildAt(i);
					if (ansItem instanceof TextView) {
						TextView ansItemText = (TextView) ansItem;
						if (ansItemText.getText().equals(maxAnswer))
							targetText = ansItemText;
					}
				}

				int maxWidth = (int) (Measuredwidth * 0.7f);
				int maxHeight = (int) (answersHeight * weightAnswers / 100f);
				int min = 2;
				int fontSize = resizeTextUp(targetText, maxWidth, maxHeight, min);
				answersCount = answersGuideLinear.getChildCount();
				for (int i = 0; i <= answersCount; i++) {
					View ansItem = answersGuideLinear.getChildAt(i);
					if (ansItem instanceof TextView) {
						TextView ansItemText = (TextView) ansItem;
						ansItemText.setTextSize(fontSize);
					}
				}

				int titleMaxWidth = (int) (Measuredwidth * 0.9f);
				int titleMaxHeight = (int) (Measuredheight * 0.15f);
				int sizeForQuestion = (int) (fontSize / 0.7f);
				questTitle.setTypeface(typeFace);
				questTitle.setTextSize(sizeForQuestion);

				sizeForQuestion = resizeTextDown2Lines(questTitle, titleMaxWidth, titleMaxHeight,
						sizeForQuestion);
				fontSize = 0;
				answersCount = answersGuideLinear.getChildCount();
				for (int i = 0; i <= answersCount; i++) {
					View ansItem = answersGuideLinear.getChildAt(i);
					if (ansItem instanceof TextView) {
						TextView ansItemText = (TextView) ansItem;
						if (ansItemText.getText().equals(maxAnswer))
							fontSize = resizeTextDown(ansItemText,
									(int) (Measuredwidth * .7f),
									maxHeight,
									(int) (sizeForQuestion * 0.8f));
					}
				}
				answersCount = answersGuideLinear.getChildCount();
				for (int i = 0; i <= answersCount; i++) {
					View ansItem = answersGuideLinear.getChildAt(i);
					if (ansItem instanceof TextView) {
						TextView ansItemText = (TextView) ansItem;
						ansItemText.setTextSize(fontSize);
					}
				}
				int progBarSize = (int) (sizeForQuestion * 0.5f);
				progBarText.setTextSize(progBarSize);
			}
		}
	}

	private void displayCurrentNo() {
		// Example: _No "2" with 5 questionnaires shows "3/5", the 3 in the bar colour and "/5" in
		// the question colour, and sets progress to 3 of 5.
		if (questionnariesXml.Questionnaries.size() != 1) {
			// number of the current question, _No is zero-based
			int no = Integer.parseInt(questionnaries.get(count)._No) + 1;
			// count of full questions
			int size = questionnaries.size();
			// convert to string to put inside Spannable instance
			Spannable noSpan = new SpannableString(Integer.toString(no));
			// convert to string to put inside Spannable instance
			Spannable sizeSpan = new SpannableString("/" + Integer.toString(size));
			// color the number with the progress bar color
			noSpan.setSpan(new ForegroundColorSpan(getColorStripped(
							style._ProgBarColor)), 0, noSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			// make first text
			progBarText.setText(noSpan);
			// color the total with the question color
			sizeSpan.setSpan(new ForegroundColorSpan(getColorStripped(style._QuestionColor)),
					0,
					sizeSpan.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			progBar.setProgress(no);
			// append text at the end of the noSpan
			progBarText.append(sizeSpan);
		}
	}

	public static Spanned getColoredSpanned(String text, int color) {
		String input = "<font color='" + color + "'>" + text + "</font>";
		return Html.fromHtml(input);
	}

	/**
	 * Loads the question and answers of the current questionnaire in the
	 * language chosen by the user.
	 */
	private void CheckLanguages() {
		// Rebuilt on every question change; the list copy keeps references to the same
		// Questionnaire objects, so answers stored on them persist.
		questions.clear();
		answers.clear();
		/**
		 * make lists of Answers and Questions
		 */
		questionnaries = new ArrayList<Questionnaire>(questionnariesXml.Questionnaries);
		// With one question every answer is taken regardless of language, and answers is replaced
		// by a new list.
		if (questionnaries.get(count)._Questions.size() > 1) {

			for (Question quest : questionnaries.get(count)._Questions) {
				// this is the language from Set Language activity
				if (quest._Language.equals(usersLanguage)) {
					questions.add(quest);
					// Always the first match, so later matches are ignored.
					question = questions.get(0);
				}
			}
			// Without a question in the user's language the first one is asked, with the answers
			// in its language.
			if (questions.isEmpty())
				question = questionnaries.get(count)._Questions.get(0);
			for (Answer ans : questionnaries.get(count)._Answers) {
				// the language of the question asked
				if (ans._Language.equals(question._Language)) {
					answers.add(ans);
				}
			}
		} else {
			question = questionnaries.get(count)._Questions.get(0);
			answers = new ArrayList<Answer>(questionnaries.get(count)._Answers);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it
		// is present.
		getMenuInflater().inflate(R.menu.questionnarie_activity_m, menu);
		return true;
	}

	private void ChangeQuestionnarie() {
		// Reloads question and answers for the new count before anything is drawn.
		CheckLanguages();
		if (count <= questionnaries.size()) {
			if(questionnariesXml.Questionnaries.size()!=1)
				displayCurrentNo();
			questTitle.setTypeface(typeFace);
			questTitle.setText(question._Question);
			// hide All four layouts to display the type of question
			smileysLinear.setVisibility(View.GONE);
			answersLinear.setVisibility(View.GONE);
			rateLinear.setVisibility(View.GONE);
			thumbLinear.setVisibility(View.GONE);
			// Text questions get their boxes rebuilt; icon questions get the title size and all
			// icons reset to unmarked.
			if (!questionnaries.get(count)._IsSmiley.equals("true")
					&& !questionnaries.get(count)._IsRate.equals("true")
					&& !questionnaries.get(count)._IsThumb.equals("true")) {
				setAnswersList();
				// display text question layout
				smileysLinear.setVisibility(View.GONE);
				answersLinear.setVisibility(View.VISIBLE);
			} else if (questionnaries.get(count)._IsSmiley.equals("true")) {
				initTitleFontSize();
				// uncheck all Smileys ImageViews
				clearSmileysSelection();
				// display Smiley Layout
				smileysLinear.setVisibility(View.VISIBLE);
			} else if (questionnaries.get(count)._IsRate.equals("true")) {
				initTitleFontSize();
				// uncheck all Rate ImageViews
				clearRateSelection();
				// display Rate Layout
				rateLinear.setVisibility(View.VISIBLE);
			} else if (questionnaries.get(count)._IsThumb.equals("true")) {
				initTitleFontSize();
				// uncheck all Thumb ImageViews
				clearThumbSelection();
				// display Thumb Layout
				thumbLinear.setVisibility(View.VISIBLE);
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void setEnabledBtn(boolean enabled, ImageView img, int drawable) {
		img.setClickable(enabled);
		img.setEnabled(enabled);
		img.setBackgroundResource(drawable);
	}

	private void SetupQuestResult() {
		// Loads stored results when the file exists, else starts an empty holder for this session.
		if (PmHelper.FileExist("QuestResultJson.txt", getApplicationContext()))
			_questResultJson = QuestResultJson.ReadJson(getApplicationContext());
		else
			_questResultJson = new QuestResultJson();
	}

	public void ClearQuestResultJson_n_Save() {
		_questResultJson._QuestResults.clear();
		_questResultJson.SaveJson(getApplicationContext());
	}

	/**
	 * Each pass makes one result per questionnaire with the current local date and hour; they
	 * join the in-memory list and are stored only when the runnable fires.
	 */
	private void SaveQuestionnaries() {
		final ArrayList<QuestResult> results = new ArrayList<QuestResult>();
		for (Questionnaire questionnaire : questionnaries) {
			QuestResult questResult = new QuestResult();

			String uuid = UUID.randomUUID().toString();
			questResult._ID = uuid;
			questResult._QuestionnarieID = questionnaire._ID;
			// Each result takes the questionnaire's answer id as it stands at this point.
			questResult._AnswerID = questionnaire._AnswerID;
			questResult._BranchID = MyApplication.getPmUser()._BranchID;
			questResult._DeviceID = MyApplication.getDevice()._ID;
			questResult._FreeComment = "";

			Calendar cal = Calendar.getInstance();
			questResult._Year = String.valueOf(cal.get(Calendar.YEAR));
			// Calendar months start at 0, so March is stored as "3".
			questResult._Month = String.valueOf(cal.get(Calendar.MONTH) + 1);
			questResult._Day = String.valueOf(cal.get(Calendar.DAY_OF_MONTH));
			questResult._Hours = String.valueOf(cal.get(Calendar.HOUR_OF_DAY));

			questResult._Gender = "Unrecognized";
			questResult._Age = "Unrecognized";

			results.add(questResult);
		}
		displayFinish(true);

		finishQuestHandler = new Handler();

		finishQuestRunnable = new Runnable() {
			public void run() {
				// The whole in-memory list, stored results included, is handed to
				// addQuestResultList before returning to MediaActivity.
				_questResultJson._QuestResults.addAll(results);
				DatabaseHandler.getInstance(
						QuestionnarieActivityM.this.getApplicationContext()).addQuestResultList(
						_questResultJson._QuestResults);
				GoBack();
			}
		};

		runOnUiThread(new Runnable() {
			public void run() {
				// Delayed 5000 ms so the thank-you page stays up; the back arrow can remove the
				// runnable within that time.
				finishQuestHandler.postDelayed(finishQuestRunnable, 5000);
			}
		});
	}

	private void GoBack() {
		try {
			// NEW_TASK with CLEAR_TOP, so a MediaActivity already in the task is reused with the
			// activities above it cleared; any failure to start is caught and only logged.
			Intent intent = new Intent(getApplicationContext(),
					MediaActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} catch (Exception e) {
			Log.d("", "");
		}
	}

	/**
	 * return false to continue
	 */
	private boolean CheckIfNotSelected() {
		// Returns true and shows a prompt at the top of the window when the current question has
		// no answer; callers go on only when it returns false.
		if (questionnaries.get(count)._AnswerID == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(true);
			builder.setMessage("Please select an answer");
			builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			final AlertDialog dialogW = builder.create();
			dialogW.show();
			WindowManager.LayoutParams lp = dialogW.getWindow()
					.getAttributes();
			lp.gravity = Gravity.TOP;
			lp.y = 1;
			lp.verticalMargin = 0f;
			dialogW.getWindow().setAttributes(lp);
			return true;
		}
		return false;
	}

	/**
	 * Despite their names, minWidth and minHeight are the upper bounds the text grows towards.
	 */
	private int resizeTextUp(
			TextView targetText, 
			int minWidth, 
			int minHeight,
			int smallestTextSize) {

		targetText.setTextSize(2);
		targetText.measure(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		int height = targetText.getMeasuredHeight();
		int width = targetText.getMeasuredWidth();
		int size = smallestTextSize;
		// Grows 1 sp at a time while both measured height and width stay under their bounds, and
		// returns the first size at which either is reached or passed; e.g. bounds 700x100 with
		// widths 690 at 30 sp and 715 at 31 sp give 31.
		while (height < minHeight && width < minWidth) {
			targetText.setTextSize(++size);
			targetText.measure(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			height = targetText.getMeasuredHeight();
			width = targetText.getMeasuredWidth();
		}
		targetText.setTextSize(size);
		return size;
	}

	private int resizeTextUp2Lines(
			TextView targetText,
			int minWidth,
			int minHeight,
			int smallestTextSize) {
		targetText.setTextSize(2);
		targetText.measure(0, 0);

		int size = smallestTextSize;
		// The measured height is compared with 2.5 times minHeight.
		int height = targetText.getMeasuredHeight();
		while (targetText.getLineHeight() * 2 < minHeight && height <= minHeight * 2.5) {
			targetText.setTextSize(++size);
			targetText.measure(0, 0);
			targetText.invalidate();
			height = targetText.getMeasuredHeight();
		}
		targetText.setTextSize(--size - 5);
		return size - 5;
	}

	/**
	 * Starts at biggestTextSize and shrinks 1 sp at a time until both measured height and width
	 * are within the bounds, returning that first fitting size.
	 */
	private int resizeTextDown(
			TextView targetText, 
			int minWidth, 
			int minHeight,
			int biggestTextSize) {

		targetText.setTextSize(biggestTextSize);
		targetText.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		int height = targetText.getMeasuredHeight();
		int width = targetText.getMeasuredWidth();
		int size = biggestTextSize;
		while (height > minHeight || width > minWidth) {
			targetText.setTextSize(--size);
			targetText.measure(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			height = targetText.getMeasuredHeight();
			width = targetText.getMeasuredWidth();
		}
		targetText.setTextSize(size);
		return size;
	}

	/**
	 * Returns the pixel height of the text wrapped at width.
	 */
	private int getTextHeight(TextView targetText, CharSequence text, float textSize, float width) {
		Context context = targetText.getContext();
		Resources resources;
		// Falls back to system resources when the view has no context.
		if (context == null) {
			resources = Resources.getSystem();
		} else {
			resources = context.getResources();
		}
		DisplayMetrics dm = resources.getDisplayMetrics();
		TextPaint paintForMeasure = new TextPaint();
		paintForMeasure.set(targetText.getPaint());
		paintForMeasure.setTextSize(textSize);
		// COMPLEX_UNIT_PX leaves the value unchanged, so textSize is taken as pixels.
		paintForMeasure.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, textSize, dm));

		StaticLayout layout = new StaticLayout(text, paintForMeasure, (int) width,
				Layout.Alignment.ALIGN_NORMAL, 1, 0, true);

		return layout.getHeight();
	}

	/**
	 * Shrinks the title until two of its lines fit minHeight, checking the view's laid-out width
	 * against minWidth.
	 */
	private int resizeTextDown2Lines(
			TextView targetText,
			int minWidth,
			int minHeight,
			int biggestTextSize) {

		int size = biggestTextSize;
		targetText.setTextSize(size);
		targetText.measure(0, 0);
		getTextHeight(targetText, targetText.getText(), size, minWidth);
		int height = targetText.getLineHeight() * 2;
		int width = targetText.getWidth();
		// Example: from 30 sp with a 100 px limit, shrinking stops once two line heights are 100
		// px or less, say at 25 sp, and 26 is then set and returned.
		while (height > minHeight && width <= minWidth) {
			targetText.setTextSize(--size);
			targetText.measure(0, 0);
			getTextHeight(targetText, targetText.getText(), size, minWidth);
			height = targetText.getLineHeight() * 2;
			width = targetText.getWidth();
		}
		targetText.setTextSize(size + 1);
		return size + 1;
	}
}
