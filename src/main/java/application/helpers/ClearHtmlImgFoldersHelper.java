/*
 * Cleans up stale HTML folders under a folder named after the camera, in internal storage and in
 * its mirror on external storage, on a background AsyncTask. It lists that folder's subfolders,
 * skipping those ending in "_FINAL", and builds the content folder list from "Content_" plus one
 * folder per campaign name read by CampaignJson. A subfolder survives while some content folder's
 * config.json names it and its finishMillis is still ahead. Otherwise it, its "_FINAL" sibling and
 * its external copy are deleted recursively. Survivors only lose files older than an hour.
 */
package application.helpers;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import application.classlib.Campaign;
import application.classlib.CampaignJson;

import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Scanner;

public class ClearHtmlImgFoldersHelper {
	public static void clearCameraHtmlFolders(final Context context,
			final String camera) {
		// onPostExecute is empty, so callers get no signal when the cleanup ends.
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {

				try {

					Gson gson = new Gson();
					ArrayList<String> htmlFolders = getHtmlFoldersPaths(
							context, camera);
					ArrayList<String> contentFolders = getContentCampaignPaths(context);
					getHtmlFoldersPathsSDcard(context, camera);
					for (String htmlFolder : htmlFolders) {
						// a folder is kept while some campaign config still refers to it and has not expired
						boolean deleteFolder = true;
						for (String contentFolder : contentFolders) {
							if (dirContainsFile(contentFolder, "config.json")) {
								Scanner s = new Scanner(new File(contentFolder
										+ "/config.json"));
								// The "\\Z" delimiter makes next() return the whole file as one
								// token.
								String configJson = s.useDelimiter("\\Z").next();
								s.close();
								HtmlConfig config = gson.fromJson(configJson,
										HtmlConfig.class);
								File htmlDir = new File(htmlFolder);
								Calendar cal = Calendar.getInstance();
								// Only the folder's last path element is compared. finishMillis is
								// parsed as epoch milliseconds; a value that does not parse
								// throws, and the outer catch then ends the pass for all remaining
								// folders.
								if (htmlDir.getName()
										.equals(config.folderName)
										&& cal.getTimeInMillis() < Long
												.parseLong(config.finishMillis)) {
									deleteFolder = false;
								}
							}
						}
						if (deleteFolder) {
							DeleteRecursive(new File(htmlFolder));
							DeleteRecursive(new File(htmlFolder + "_FINAL"));
							// The external path is made by swapping the filesDir prefix:
							// <filesDir>/cam1/abc becomes <external>/cam1/abc.
							String sdCardPath = htmlFolder.replace(context
									.getFilesDir().getAbsolutePath().toString(),
									Environment.getExternalStorageDirectory()
											.getAbsolutePath().toString());
							DeleteRecursive(new File(sdCardPath));
						} else {
							DeleteOldFiles(new File(htmlFolder));
							String sdCardPath = htmlFolder.replace(context
									.getFilesDir().getAbsolutePath().toString(),
									Environment.getExternalStorageDirectory()
											.getAbsolutePath().toString());
							DeleteOldFiles(new File(sdCardPath));
						}

					}
				} catch (Exception e) {
					// Any failure stops the whole pass; folders not yet visited are left untouched
					// until the next call.
					MyExceptionHandler.logException(e, "CLEAR_HTML_FOLDERS", context);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {

			}

		};
		task.execute();
	}

	public static void DeleteOldFiles(File fileOrDirectory) {
		// A kept folder need not have a copy on external storage.
		if (!fileOrDirectory.exists()) {
			return;
		}
		// Only direct children are checked; a subdirectory is removed by File.delete only when it
		// is empty.
		for (File file : fileOrDirectory.listFiles()) {
			long lasmod = file.lastModified();

			Calendar cal = Calendar.getInstance();
			long tm = cal.getTimeInMillis();
			long diff = tm - lasmod;
			// 60000 * 60 is 3,600,000 ms, one hour. A lastModified of 0 means the time is unknown,
			// so that file is kept.
			if (lasmod > 0 && diff > 60000 * 60) {
				file.delete();
			} else {
				Log.d("", "");
			}

		}
	}

	public static void DeleteRecursive(File fileOrDirectory) {
		// Children go first because File.delete cannot remove a non-empty directory.
		if (fileOrDirectory.isDirectory())
			for (File child : fileOrDirectory.listFiles())
				DeleteRecursive(child);
		fileOrDirectory.delete();
	}

	public static boolean dirContainsFile(String dirPath, String filename) {
		File directory = new File(dirPath);
		if (!directory.exists()) {
			return false;
		}

		for (File file : directory.listFiles()) {
			// Only files directly inside the directory count, not those in subfolders.
			if (file.isFile() && file.getName().equals(filename)) {
				return true;
			}
		}
		return false;
	}

	public static ArrayList<String> getHtmlFoldersPaths(Context context,
			String filter) {
		String folderPath = context.getFilesDir() + "/" + filter + "/";
		ArrayList<String> dirs = new ArrayList<String>();
		listOfDirs(folderPath, dirs, "_FINAL");
		return dirs;
	}

	public static ArrayList<String> getHtmlFoldersPathsSDcard(Context context,
			String filter) {
		String sdCardPath = Environment.getExternalStorageDirectory() + "/"
				+ filter + "/";
		ArrayList<String> dirs = new ArrayList<String>();
		listOfDirs(sdCardPath, dirs, "_FINAL");
		return dirs;
	}

	public static ArrayList<String> getContentCampaignPaths(Context context) {
		ArrayList<String> dirs = new ArrayList<String>();
		// Content paths end in "_", giving "<filesDir>/Content_" and "<filesDir>/<campaign
		// name>_".
		String contentPath = context.getFilesDir() + "/Content_";
		dirs.add(contentPath);
		CampaignJson cJson = CampaignJson.ReadJson(context);
		if (cJson != null && cJson._Campaigns != null
				&& cJson._Campaigns.size() > 0) {
			for (Campaign c : cJson._Campaigns) {
				String campaignPath = context.getFilesDir() + "/" + c._Name
						+ "_";
				dirs.add(campaignPath);
			}
		}
		return dirs;
	}

	public static void listOfDirs(String rootPath,
			ArrayList<String> returnDirs, String filter) {
		File root = new File(rootPath);
		if (!root.exists()) {
			// Creating a missing root lets the listing below return no folders instead of failing.
			root.mkdirs();
		}
		for (File dir : root.listFiles()) {
			// "_FINAL" folders are skipped here because each is deleted together with its base
			// folder.
			if (dir.isDirectory() && !dir.getAbsolutePath().endsWith(filter)) {
				returnDirs.add(dir.getAbsolutePath());
			}
		}
	}

}
