package application.productmedev;

/**
 * Text sizes chosen for a questionnaire page.
 */
public class FontSizes {
    /**
     * Each size stays 0 until a page sets it.
     */
    public int titleFontSize;
    public int answerFontSize;
    public int progBarTextFontSize;
}
