/*
 * Checks clearCameraHtmlFolders on a tree under the app's files dir. Campaign configs claim
 * subfolders of cam by folderName; a claimed folder loses files older than the cutoff and keeps
 * newer ones, and a folder no config claims is removed. The test polls for up to ten seconds until
 * the expected files are gone, then asserts.
 */
package application.helpers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ClearHtmlImgFoldersHelperTest {

    @Test
    public void keptFoldersWithNoExternalCopyAreAllTrimmedAndAnUnclaimedOneIsDeleted() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File files = context.getFilesDir();
        // finishMillis lies one hour ahead for both configs; folderName ties Content_ to cam/a and
        // the Spring campaign, listed in CampaignJson.txt, to cam/b.
        String finish = String.valueOf(System.currentTimeMillis() + 3600000L);
        write(new File(files, "CampaignJson.txt"), "{\"_Campaigns\":[{\"_Name\":\"Spring\"}]}");
        write(new File(files, "Content_/config.json"), "{\"finishMillis\":\"" + finish + "\",\"folderName\":\"a\"}");
        write(new File(files, "Spring_/config.json"), "{\"finishMillis\":\"" + finish + "\",\"folderName\":\"b\"}");
        File oldA = write(new File(files, "cam/a/old.png"), "x");
        File oldB = write(new File(files, "cam/b/old.png"), "x");
        // Backdates the old files by two hours, while new.png keeps its fresh time, so age alone
        // separates the two files in cam/a.
        oldA.setLastModified(System.currentTimeMillis() - 2 * 3600000L);
        oldB.setLastModified(System.currentTimeMillis() - 2 * 3600000L);
        File newA = write(new File(files, "cam/a/new.png"), "x");
        // No config names cam/c, so the whole folder, not just its file, is expected to go.
        File unclaimed = write(new File(files, "cam/c/x.png"), "x").getParentFile();

        ClearHtmlImgFoldersHelper.clearCameraHtmlFolders(context, "cam");
        for (int i = 0; i < 100 && (oldA.exists() || oldB.exists() || unclaimed.exists()); i++)
            Thread.sleep(100);

        assertFalse(oldA.exists());
        assertFalse(oldB.exists());
        assertFalse(unclaimed.exists());
        assertTrue(newA.exists());
    }

    private static File write(File file, String text) throws Exception {
        // Creates any missing parent folders first, so nested paths such as cam/a/old.png are
        // written in one call.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
        return file;
    }
}
