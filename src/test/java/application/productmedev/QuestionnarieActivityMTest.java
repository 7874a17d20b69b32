/*
 * Robolectric tests drive the questionnaire activity through its four answer kinds (text buttons,
 * smileys, rating stars and thumbs) and check the title, the text sizes and the results it stores.
 * The start helper puts a user and device in the application cache, installs a lock controller,
 * saves the questionnaire JSON under the "Content_" subfolder and launches the activity with that
 * subfolder and English as extras. Each test then clicks or taps views and reads back the screen,
 * or reads the results PmHelper returns as upload JSON. The quest helper writes the JSON for one
 * questionnaire with an English question and answers.
 */
package application.productmedev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

import application.classlib.Device;
import application.classlib.PmUser;
import application.classlib.QuestResult;
import application.classlib.QuestResultJson;
import application.classlib.QuestionnarieXml;
import application.controllers.LockDeviceController;
import application.helpers.PmHelper;
import application.services.ProductMeService;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the text answers are sized by measuring them
public class QuestionnarieActivityMTest {

    /** One questionnaire of each kind: text, smiley, rate, thumb. */
    private static final String QUESTIONNAIRES = "{Questionnaries:["
            + quest("Q1", "0", "false", "false", "false", "Y", "N")
            + "," + quest("Q2", "1", "true", "false", "false", "S1", "S2", "S3", "S4", "S5")
            + "," + quest("Q3", "2", "false", "true", "false", "R1", "R2", "R3", "R4", "R5")
            + "," + quest("Q4", "3", "false", "false", "true", "Down", "Up") + "]}";

    /**
     * Traced: Q1 gets Y, then N after going back; smiley2 gives S2; rate4 gives R4; Q4 gets thumb1
     * (Down), then thumb2 (Up) after going back. The stored answers expected are N, S2, R4 and Up.
     */
    @Test
    public void answeredToTheEndTheResultsWaitInTheDatabaseForTheNextUploadAndTheShowComesBack() {
        Context context = RuntimeEnvironment.getApplication();
        QuestionnarieActivityM quest = start(QUESTIONNAIRES);
        TextView title = quest.findViewById(R.id.questTitle);
        assertEquals("Q1?", title.getText().toString());

        // A text answer is the view in answersGuideLinear tagged with its answer ID, and clicking
        // it moves straight on to the next questionnaire.
        quest.answersGuideLinear.findViewWithTag("Y").performClick();
        assertEquals("Q2?", title.getText().toString());
        touch(quest.findViewById(R.id.btnLeft)); // back to the first one, which is asked again
        assertEquals("Q1?", title.getText().toString());
        quest.answersGuideLinear.findViewWithTag("N").performClick();
        touch(quest.findViewById(R.id.smiley2)); // smiley icons are numbered 0..4 from smiley1
        // The fourth star is stored as R4, but the next questionnaire appears only once the main
        // looper has been advanced.
        touch(quest.findViewById(R.id.rate4));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the stars stay a second
        assertEquals("Q4?", title.getText().toString());
        touch(quest.findViewById(R.id.thumb1));
        // Answering the last questionnaire shows the thank-you page, linearFinish, rather than
        // another question.
        assertEquals(View.VISIBLE, quest.findViewById(R.id.linearFinish).getVisibility());
        touch(quest.findViewById(R.id.btnLeft)); // back from the thank-you page to the last one
        touch(quest.findViewById(R.id.thumb2));
        quest.onConfigurationChanged(quest.getResources().getConfiguration()); // turned while the thank-you page waits
        // Five seconds of looper time let the thank-you page run out, even after the rotation. By
        // then the results are in the database and MediaActivity has been started, as checked
        // below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        // Only four results come back although Q1 and Q4 were each answered twice, so only the
        // last answer to each questionnaire is kept.
        QuestResultJson upload = new Gson().fromJson(PmHelper.GetQuestResultsInJson(context), QuestResultJson.class);
        assertEquals(4, upload._QuestResults.size());
        String[] answers = {"N", "S2", "R4", "Up"};
        for (int i = 0; i < 4; i++) {
            QuestResult result = upload._QuestResults.get(i);
            assertEquals("Q" + (i + 1), result._QuestionnarieID);
            assertEquals(answers[i], result._AnswerID);
            // The branch and device IDs come from the user and device that start put in the
            // application cache.
            assertEquals("B1", result._BranchID);
            assertEquals("D1", result._DeviceID);
        }
        assertEquals(MediaActivity.class.getName(),
                shadowOf(quest).getNextStartedActivity().getComponent().getClassName());
    }

    /** Asked in English, a questionnaire written in German and French only. */
    @Test
    public void withoutTheChosenLanguageTheFirstIsAskedWithItsAnswers() {
        // The questionnaire has only German and French texts while the intent asks for "en", so
        // the German question and only its German answer are expected.
        QuestionnarieActivityM quest = start("{Questionnaries:[{_ID:Q1,_Name:Q1,_No:0,_IsSmiley:false,_IsRate:false,"
                + "_IsThumb:false,_HasFreeText:false,_Questions:[{_ID:Q1de,_Language:de,_Question:'Gut?'},"
                + "{_ID:Q1fr,_Language:fr,_Question:'Bien?'}],_Answers:[{_ID:Ja,_Language:de,_Answer:Ja},"
                + "{_ID:Oui,_Language:fr,_Answer:Oui}]}]}");
        TextView title = quest.findViewById(R.id.questTitle);
        assertEquals("Gut?", title.getText().toString());
        TextView yes = quest.answersGuideLinear.findViewWithTag("Ja");
        // Native graphics mode gives the title and answer real, positive text sizes.
        assertTrue(title.getTextSize() > 0 && yes.getTextSize() > 0);
        assertNull(quest.answersGuideLinear.findViewWithTag("Oui"));
    }

    /** An icon questionnaire keeps the title's own size on a screen of density 2. */
    @Test
    @Config(qualifiers = "xhdpi")
    public void anIconQuestionnaireKeepsTheTitleSize() {
        // The xhdpi qualifier sets density 2. The expected size is a plain TextView's default size
        // in the same context, within half a pixel.
        QuestionnarieActivityM quest = start("{Questionnaries:[" + quest("Q4", "0", "false", "false", "true", "Down", "Up") + "]}");
        assertEquals(new TextView(quest).getTextSize(), ((TextView) quest.findViewById(R.id.questTitle)).getTextSize(), 0.5f);
    }

    /**
     * The user, device and lock controller are set, and the questionnaires saved, before the
     * activity is built, so they exist when the activity is created. setup() takes it through
     * create, start and resume.
     */
    private static QuestionnarieActivityM start(String questionnaires) {
        Context context = RuntimeEnvironment.getApplication();
        PmUser user = new PmUser();
        user._CompanyID = "C1";
        user._BranchID = "B1";
        Device device = new Device();
        device._ID = "D1";
        MyApplication.setPmUser(user);
        MyApplication.setDevice(device);
        ProductMeService.lockDeviceController = new LockDeviceController();
        new Gson().fromJson(questionnaires, QuestionnarieXml.class).SaveXml(context, "Content_");
        Intent intent = new Intent(context, QuestionnarieActivityM.class)
                .putExtra("SelectedLanguage", "en").putExtra("subfolder", "Content_");
        return Robolectric.buildActivity(QuestionnarieActivityM.class, intent).setup().get();
    }

    /** A tap on the middle of the view, through the activity's window. */
    private static void touch(View view) {
        // Idling first runs any pending layout, so the view has its final position and size before
        // the tap point is computed.
        shadowOf(Looper.getMainLooper()).idle();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // For example, a 60 by 20 view at window position (100, 40) is tapped at (130, 50).
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        Activity activity = (Activity) view.getContext();
        // A down and an up at the same point, both with time 0 and no modifier keys, form one tap.
        // The events reach the view through the activity's normal touch dispatch.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * The names and most values are unquoted; Gson accepts them because its fromJson reads
     * leniently. The question's ID is the given id plus "q", and its text is the id plus "?".
     */
    private static String quest(String id, String no, String smiley, String rate, String thumb, String... answers) {
        StringBuilder json = new StringBuilder("{_ID:" + id + ",_Name:" + id + ",_No:" + no + ",_IsSmiley:" + smiley
                + ",_IsRate:" + rate + ",_IsThumb:" + thumb + ",_HasFreeText:false,"
                + "_Questions:[{_ID:" + id + "q,_Language:en,_Question:'" + id + "?'}],_Answers:[");
        // A comma follows each answer whose value differs from the last answer's value. Every
        // answer list passed here has distinct values.
        for (String answer : answers)
            json.append("{_ID:").append(answer).append(",_Language:en,_Answer:").append(answer).append("}")
                    .append(answer.equals(answers[answers.length - 1]) ? "" : ",");
        return json.append("]}").toString();
    }
}
