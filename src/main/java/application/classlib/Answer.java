/*
 * Holds one answer text with its ID and language; toString returns only the text.
 */
package application.classlib;

public class Answer {
    public String _Answer;
    public String _ID;
    public String _Language;

    public String toString(){
        return _Answer;
    }
}
