/*
 * Groups everything needed to describe files to remove into one object. It holds lists of media,
 * default content, questionnaire style and app files, plus a subfolder, an app root folder, the
 * owning app and a campaign.
 */
package application.classlib;

import application.classlib.Apps.PmApp;
import application.classlib.Apps.PmAppFile;
import application.defaultcontent.TemplateFile;

import java.util.ArrayList;

public class Files2Delete {


    public ArrayList<Media> _Files;
    public ArrayList<TemplateFile> _DefContentFiles;
    public ArrayList<QuestStyleFile> _QuestStyleFiles;
    public ArrayList<PmAppFile> _AppFiles;

    public String _SubFolder;

    public String _AppFilesRootFolder;
    public PmApp _PmAppOfAppFiles;

    public Campaign _Campaign;

    public Files2Delete() {
    }

    /**
     * Sets every field except _AppFilesRootFolder and _PmAppOfAppFiles, which stay null until they
     * are assigned directly. The lists are stored by reference, not copied.
     */
    public Files2Delete(ArrayList<Media> files,
                        ArrayList<TemplateFile> defContentFiles,
                        ArrayList<QuestStyleFile> questStyleFiles,
                        ArrayList<PmAppFile> appFiles,
                        Campaign campaign, String subFolder) {

        _Files = files;
        _DefContentFiles = defContentFiles;
        _QuestStyleFiles = questStyleFiles;
        _SubFolder = subFolder;
        _AppFiles = appFiles;
        _Campaign = campaign;
    }

}
