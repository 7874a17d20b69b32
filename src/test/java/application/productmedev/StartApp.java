/*
 * A command-line runner starts the stub server and runs the class's single test in Robolectric
 * through JUnitCore, then exits with 0 or 1. The test clears old PNGs, restores saved preferences,
 * grants everything an owner would and opens the launcher activity. In bounded steps it then opens
 * each activity the app starts, logs in or picks a device once each, and stops when nothing new
 * happens. show prints and draws each distinct screen and its dialog, and saveState writes the
 * preferences back to state.json for the next run.
 */
package application.productmedev;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

/**
 * The README's start command: starts the server stand-in, then runs the app in Robolectric from
 * the manifest's launcher activity, follows every activity it opens, and for each screen prints
 * its visible texts and saves a PNG. Not a test (its name does not end in Test).
 *
 * Arguments (all optional): --user NAME --password PASS logs in on the log-in screen;
 * --device NAME picks that device (else the first); --fresh forgets what an earlier run saved.
 * The device's storage (its preferences) is kept in target/start-app/state.json between runs,
 * so the next start finds the saved user and device.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class StartApp {

    // The test runs in Robolectric's sandbox class loader, so main hands the arguments over as
    // system properties, not static fields.
    String user = System.getProperty("startapp.user");
    /**
     * These fields are read from system properties when the test instance is created. Any value of
     * startapp.fresh, even an empty one, sets fresh.
     */
    String password = System.getProperty("startapp.password");
    String device = System.getProperty("startapp.device");
    boolean fresh = System.getProperty("startapp.fresh") != null;
    File outDir = new File(System.getProperty("startapp.out", "target/start-app"));

    public static void main(String[] args) throws Exception {
        // A flag that takes a value consumes the next argument through ++i, so a flag given last
        // with no value throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--user": System.setProperty("startapp.user", args[++i]); break;
                case "--password": System.setProperty("startapp.password", args[++i]); break;
                case "--device": System.setProperty("startapp.device", args[++i]); break;
                case "--fresh": System.setProperty("startapp.fresh", "true"); break;
                default: throw new IllegalArgumentException("unknown argument " + args[i]);
            }
        }
        // The output directory is made before the run because the PNGs and state.json are written
        // into it.
        new File(System.getProperty("startapp.out", "target/start-app")).mkdirs();
        stubserver.StubServer.start();
        int code;
        try {
            // The failures' stack traces are printed, and the exit code is 1 if any failure
            // occurred.
            Result result = JUnitCore.runClasses(StartApp.class);
            for (Failure failure : result.getFailures()) {
                System.out.println(failure.getTrace());
            }
            code = result.wasSuccessful() ? 0 : 1;
        } finally {
            // The server is stopped even when the run throws, but an exception then skips
            // System.exit.
            stubserver.StubServer.stop();
        }
        System.exit(code);
    }

    Application app;
    /**
     * screenNo numbers the PNG files in order, and lastSeen holds the class name and texts of the
     * last screen shown, so an unchanged screen is not saved twice.
     */
    int screenNo = 0;
    String lastSeen;

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // listFiles returns null when the directory is missing, which is treated as no old
        // screens.
        File[] oldScreens = outDir.listFiles((dir, name) -> name.endsWith(".png"));
        for (File f : oldScreens == null ? new File[0] : oldScreens) {
            f.delete();
        }
        // Preferences are restored before the launcher starts, so the app finds the user and
        // device saved by an earlier run.
        restoreState();
        grantAsOwner();

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(launch, 0);
        // The first launcher activity the manifest declares is taken, and get(0) throws if there
        // is none.
        ResolveInfo launcher = launchers.get(0);
        launch.setComponent(new ComponentName(launcher.activityInfo.packageName, launcher.activityInfo.name));
        Activity current = open(launch);

        boolean loggedIn = false;
        boolean picked = false;
        // The walk is capped at 20 steps. Each step first waits up to 3 seconds for the app to
        // start an activity.
        for (int step = 0; step < 20; step++) {
            settle(3000, () -> shadowOf(app).peekNextStartedActivity() != null);
            // Started services are drained and printed here but never run.
            for (Intent service = shadowOf(app).getNextStartedService(); service != null;
                    service = shadowOf(app).getNextStartedService()) {
                System.out.println("== starts service " + service.getComponent().getShortClassName()
                        + " (recorded; this command runs the screens only)");
            }
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                Activity opened = open(next);
                // open returns null for an intent it does not follow, so the walk stays on the
                // current screen.
                current = opened != null ? opened : current;
                continue;
            }
            // Logging in happens at most once, and only when --user was given. Picking a device is
            // likewise tried at most once.
            if (current instanceof LoginActivity && user != null && !loggedIn) {
                loggedIn = true;
                logIn((LoginActivity) current);
                continue;
            }
            if (current instanceof SelectDeviceActivity && !picked) {
                picked = true;
                pickDevice((SelectDeviceActivity) current);
                continue;
            }
            // Reaching here means no activity was started and no login or pick is left, so the
            // walk ends.
            break;
        }
        show(current); // as it is now, if it changed since it opened
        System.out.println("== the run stops at " + current.getClass().getSimpleName());
        saveState();
    }

    /** As the device's owner would: every permission the manifest asks for, overlay, usage access, battery. */
    void grantAsOwner() throws Exception {
        // requestedPermissions is null when the manifest asks for no permission, so the grant is
        // skipped then.
        PackageInfo pi = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        if (pi.requestedPermissions != null) {
            shadowOf(app).grantPermissions(pi.requestedPermissions);
        }
        ShadowSettings.setCanDrawOverlays(true);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, app.getApplicationInfo().uid,
                app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        shadowOf(power).setIgnoringBatteryOptimizations(app.getPackageName(), true);
    }

    Activity open(Intent intent) throws Exception {
        ComponentName component = intent.getComponent();
        // An intent with no component, or one no declared activity resolves, is printed and not
        // opened.
        if (component == null || app.getPackageManager().resolveActivity(intent, 0) == null) {
            System.out.println("== opens " + intent + ", which is not declared: not followed");
            return null;
        }
        System.out.println("== opens " + component.getShortClassName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(component.getClassName());
        // setup() runs create, start and resume. The settle then gives the new screen up to 2
        // seconds, ending early if it starts another activity.
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        settle(2000, () -> shadowOf(app).peekNextStartedActivity() != null);
        show(activity);
        return activity;
    }

    void logIn(LoginActivity login) throws Exception {
        System.out.println("== logs in as " + user);
        ((EditText) login.findViewById(R.id.login_username)).setText(user);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_btn).performClick();
        // Waits up to 15 seconds until the login button is visible again. A further half second
        // follows, since a condition that is never true makes settle run to its deadline, so a
        // started activity or dialog can arrive.
        settle(15000, () -> login.findViewById(R.id.login_btn).getVisibility() == View.VISIBLE);
        settle(500, () -> false);
        // Without a next activity the login screen is shown again, capturing whatever it now shows
        // after a failed login.
        if (shadowOf(app).peekNextStartedActivity() == null) {
            show(login);
        }
    }

    void pickDevice(SelectDeviceActivity select) throws Exception {
        settle(15000, () -> select.StartBtn.getVisibility() == View.VISIBLE);
        show(select);
        ListView list = (ListView) select.findViewById(R.id.select_device_list);
        if (list.getAdapter() == null || list.getAdapter().getCount() == 0) {
            System.out.println("== no device to pick");
            return;
        }
        int position = -1;
        // Items are matched by their string form against --device, and the last match wins. With
        // no --device, equals(null) is false, so the first device is used without a message.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (String.valueOf(list.getAdapter().getItem(i)).equals(device)) {
                position = i;
            }
        }
        if (position < 0) {
            if (device != null) {
                System.out.println("== the branch has no device named " + device);
            }
            position = 0;
        }
        System.out.println("== picks " + list.getAdapter().getItem(position) + " and presses " + select.StartBtn.getText());
        // The item's real view, its position and an id equal to the position are passed, as a tap
        // on that row would give.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        select.StartBtn.performClick();
        settle(1000, () -> shadowOf(app).peekNextStartedActivity() != null);
    }

    /** Lets background threads finish while the main looper runs what they post. */
    void settle(long ms, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                break;
            }
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    void show(Activity activity) throws Exception {
        screenNo++;
        // For example, the third screen shown from LoginActivity is named "03-LoginActivity".
        String name = String.format("%02d-%s", screenNo, activity.getClass().getSimpleName());
        View decor = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(decor, texts);
        String seen = activity.getClass().getName() + texts;
        if (seen.equals(lastSeen)) {
            // An unchanged screen undoes the number so the next saved screen follows on without a
            // gap.
            screenNo--;
            return;
        }
        lastSeen = seen;
        System.out.println("-- screen " + name + ": " + texts);
        draw(decor, new File(outDir, name + ".png"));

        // Only the latest dialog is considered, and only when it is showing and belongs to this
        // activity.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getOwnerActivity() == activity) {
            List<String> dialogTexts = new ArrayList<>();
            collectTexts(dialog.getWindow().getDecorView(), dialogTexts);
            System.out.println("-- dialog on " + name + ": " + dialogTexts);
            draw(dialog.getWindow().getDecorView(), new File(outDir, name + "-dialog.png"));
        }
    }

    static void collectTexts(View view, List<String> texts) {
        // Views that are not VISIBLE are skipped together with everything inside them.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            if (tv.getText().length() > 0) {
                // Only text-class fields with the text password variation are hidden. A numeric
                // password field, which has a different class, is printed as it is.
                boolean password = (tv.getInputType() & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION))
                        == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                texts.add(password ? "(password)" : tv.getText().toString());
            } else if (tv.getHint() != null) {
                // An empty field with a hint prints the hint in brackets, so empty inputs still
                // show what they ask for.
                texts.add("[" + tv.getHint() + "]");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    void draw(View view, File png) throws Exception {
        int width = app.getResources().getDisplayMetrics().widthPixels;
        int height = app.getResources().getDisplayMetrics().heightPixels;
        // A view never laid out is measured at the display's exact width and at most its height.
        // Under the class's qualifiers that is 1024 by 600 pixels.
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        // The bitmap is at least 1 by 1 because createBitmap rejects a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   saved " + png.getPath());
    }

    /** The device's storage between runs: the default preferences, as type and value. */
    File stateFile() {
        return new File(outDir, "state.json");
    }

    void restoreState() throws Exception {
        // With --fresh or no saved file, the run starts from empty preferences, and saveState
        // still overwrites the file at the end.
        if (fresh || !stateFile().exists()) {
            return;
        }
        Map<String, String[]> saved = new Gson().fromJson(
                new String(Files.readAllBytes(stateFile().toPath()), StandardCharsets.UTF_8),
                new TypeToken<LinkedHashMap<String, String[]>>() {}.getType());
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
        for (Map.Entry<String, String[]> e : saved.entrySet()) {
            // Each entry is a type name from saveState and the value as text. For example,
            // ["Integer", "5"] is put back with putInt(key, 5), and a "String" entry falls to the
            // default case.
            String type = e.getValue()[0];
            String value = e.getValue()[1];
            switch (type) {
                case "Boolean": editor.putBoolean(e.getKey(), Boolean.parseBoolean(value)); break;
                case "Integer": editor.putInt(e.getKey(), Integer.parseInt(value)); break;
                case "Long": editor.putLong(e.getKey(), Long.parseLong(value)); break;
                case "Float": editor.putFloat(e.getKey(), Float.parseFloat(value)); break;
                // A string set was saved as a JSON array, which is parsed back into a list and
                // then a HashSet.
                case "Set": editor.putStringSet(e.getKey(), new HashSet<>(new Gson().<List<String>>fromJson(value,
                        new TypeToken<List<String>>() {}.getType()))); break;
                default: editor.putString(e.getKey(), value);
            }
        }
        // commit writes the values synchronously, so they are in place before the launcher
        // activity opens.
        editor.commit();
        System.out.println("== restored the device's saved preferences from " + stateFile());
    }

    void saveState() throws Exception {
        Map<String, String[]> saved = new LinkedHashMap<>();
        for (Map.Entry<String, ?> e : PreferenceManager.getDefaultSharedPreferences(app).getAll().entrySet()) {
            Object v = e.getValue();
            // Sets are stored as a JSON array text. Every other value is stored as its simple
            // class name, such as Boolean, Long or String, with its String.valueOf text.
            if (v instanceof java.util.Set) {
                saved.put(e.getKey(), new String[] {"Set", new Gson().toJson(v)});
            } else {
                saved.put(e.getKey(), new String[] {v.getClass().getSimpleName(), String.valueOf(v)});
            }
        }
        // The file is overwritten with the preferences as they stand when the run stops.
        Files.write(stateFile().toPath(), new Gson().toJson(saved).getBytes(StandardCharsets.UTF_8));
    }
}
