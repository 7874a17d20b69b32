/*
 * Holds one questionnaire answer with its branch, device, free comment, gender and age. Its date
 * and time are split into separate year, month, day, hour, minute and second strings.
 */
package application.classlib;

public class QuestResult {
    public QuestResult() {
    }

    /**
     * The parameter secs is stored in _Seconds. Every value is kept as the string given, so no
     * date or number check is made here.
     */
    public QuestResult(String ID, String questionnarieID, String answerID, String branchID,
                       String deviceID, String freeComment, String year, String month,
                       String day, String hours, String minutes, String secs, String gender,
                       String age) {
        _ID = ID;
        _QuestionnarieID = questionnarieID;
        _AnswerID = answerID;
        _BranchID = branchID;
        _DeviceID = deviceID;
        _FreeComment = freeComment;
        _Year = year;
        _Month = month;
        _Day = day;
        _Hours = hours;
        _Minutes = minutes;
        _Seconds = secs;
        _Gender = gender;
        _Age = age;
    }


    public String _ID;
    public String _QuestionnarieID;
    public String _AnswerID;
    public String _BranchID;
    public String _DeviceID;
    public String _FreeComment;
    public String _Year;
    public String _Month;
    public String _Day;
    public String _Hours;
    public String _Minutes;
    public String _Seconds;
    public String _Gender;
    public String _Age;
}
