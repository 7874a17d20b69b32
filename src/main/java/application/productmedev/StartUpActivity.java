/*
 * Decides where the app goes at launch. Each time the screen starts, it collects the permissions
 * the app declares and, on Android M and later, checks runtime permissions, overlay drawing, usage
 * access and the battery-optimization exemption. It then leads the user through the system dialog
 * and the settings screens in that order, and the last three can each be skipped. When everything
 * is granted or skipped, or a user and device are already loaded, an Rx observable starts the
 * service on an io thread and returns a route string. That route opens the login screen, the main
 * screen or an error dialog on the main thread. The error dialog alternates with a
 * password-checked exit dialog. initUIAsync must run before callUIAsync, which subscribes to the
 * observable it builds.
 */
package application.productmedev;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.Menu;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import application.classlib.Device;
import application.classlib.PmUser;
import application.helpers.EncryptionUtility;
import application.helpers.PDec;
import application.helpers.PmHelper;
import application.helpers.Prefs;
import application.services.ProductMeService;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class StartUpActivity extends Activity {

	/**
	 * Request codes that onRequestPermissionsResult and onActivityResult use to tell which request
	 * came back; the switch there matches the literal 1.
	 */
	int PERMISSIONS_CODE = 1;
	int canDrawOverlaysCode = 5;
	int hasUsageAccessCode = 8;
	int batteryOptCode = 9;

	/**
	 * Set to true only by the SKIP buttons and never reset here, so a skipped step is not asked
	 * for again while this activity instance lives.
	 */
	boolean usageAccessSkip = false;
	boolean batteryOptSkip = false;
	boolean displayoverotherAppsSkip = false;

	/**
	 * Upper limit on how many declared permissions are checked. onCreate lowers it when Google
	 * Play services are missing, and start() reallocates perms2Check to match.
	 */
	int numOfPerms = 61;
	String[] perms2Check = new String[numOfPerms];

	/**
	 * Route string from the last UIAsync run; set in onNext and read by afterUiAsync when the
	 * observable completes.
	 */
	String asyncResult;

	Observable uiAsyncObservable = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		WindowManager.LayoutParams windowParams = PmHelper.getWindowSizeForStrip(this);
		if (windowParams != null){
			getWindow().setAttributes(windowParams);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setBackgroundDrawable(new ColorDrawable(getResources()
					.getColor(android.R.color.white)));

			getActionBar().setLogo(R.drawable.productme_icon);
			getActionBar().setTitle("");
			// getIdentifier returns 0 when no such id exists, which the check below guards
			// against.
			int titleId = Resources.getSystem().getIdentifier("action_bar_title","id", "android");

			if (titleId > 0) {
				TextView titleTextView = (TextView) findViewById(titleId);
				if (titleTextView != null){
					titleTextView.setTextColor(Color.BLACK);
				}
			}
		}

		setContentView(R.layout.activity_start_up);

		// onCreate runs before onStart, so start() already sees the lowered count.
		boolean gmsAvailable = PmHelper.isGooglePlayServicesAvailable(this);
		if(!gmsAvailable) {
			numOfPerms = 60;
		}

	}

	private void start() {

		PmUser pmUser = MyApplication.getPmUser();
		Device device = MyApplication.getDevice();

		// A loaded user and device skip every permission check and go straight to routing.
		boolean goNext = pmUser != null && device != null;

		if (!goNext) {
			perms2Check = new String[numOfPerms];
			PackageInfo pi = null;
			try {
				pi = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			// Copies the first numOfPerms declared permissions, or all of them if fewer are
			// declared. For example, with 61 as the limit, 40 declared give an array of 40 and 70
			// declared give the first 61. If package info is unavailable, the array keeps
			// numOfPerms empty slots.
			int length2Copy = numOfPerms;
			if (pi !=  null && pi.requestedPermissions != null) {
				if (pi.requestedPermissions.length < numOfPerms) {
					perms2Check = new String[pi.requestedPermissions.length];
					length2Copy = pi.requestedPermissions.length;
				}
				System.arraycopy(pi.requestedPermissions, 0, perms2Check, 0, length2Copy);
			}

			// Below Android M, permissions are granted at install, so routing starts at once.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
				if (perms2Check.length > 0) {
					boolean initialized = true;
					if (hasPermissions(this, perms2Check)) {
					} else {
						initialized = false;
					}
					if (!Settings.canDrawOverlays(this)) {
						initialized = false;
					}
					if (!isUsageAccessGranted()) {
						initialized = false;
					}
					if (!isBatteryOptGranted()) {
						initialized = false;
					}

					// If any of the four checks fails, the runtime request goes first, even when
					// only a settings item is missing; onRequestPermissionsResult then continues
					// with the settings prompts.
					if (!initialized) {
						ActivityCompat.requestPermissions(this, perms2Check, PERMISSIONS_CODE);
					} else {
						initUIAsync();
						callUIAsync();
					}

				} else {
					initUIAsync();
					callUIAsync();
				}

			} else {
				initUIAsync();
				callUIAsync();
			}

		}
		else {
			initUIAsync();
			callUIAsync();
		}

	}

	/**
	 * Offered when some permission can no longer be requested, so the only route is the app's
	 * system details page; this dialog has no skip.
	 */
	public void manualAcceptPermsDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		builder.setMessage("\nIn order for the application to operate properly please permit the permissions through Settings screen.\n\nSelect Permissions -> Enable permissions -> Press back");
		builder.setTitle("");
		builder.setNegativeButton("PERMIT MANUALLY", (dialog, which) -> {

			Intent intent = new Intent();
			intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			Uri uri = Uri.fromParts("package", getPackageName(), null);
			intent.setData(uri);
			startActivity(intent);

		});
		AlertDialog alert = builder.create();


		alert.show();
		// The dialog is moved to the top of the screen after show(), once its window exists.
		WindowManager.LayoutParams params = alert.getWindow().getAttributes();
		params.gravity = Gravity.TOP;
		params.y = 1;
		params.verticalMargin = 0.0f;
		alert.getWindow().setAttributes(params);
	}

	/**
	 * The overlay settings screen reports back through onActivityResult with canDrawOverlaysCode;
	 * SKIP moves on to the next missing item.
	 */
	public void promptForDrawOverOtherApps() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		builder.setMessage("\nIn order for the application to operate properly please permit the permission for Display over other apps through Settings screen.\n\nEnable ProductMe -> Press back");
		builder.setTitle("");
		builder.setPositiveButton("PERMIT MANUALLY", (dialog, which) -> {
			Intent intent = new Intent(
					Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
					Uri.parse("package:" + getPackageName()));
			startActivityForResult(intent, canDrawOverlaysCode);
		});
		builder.setNegativeButton("SKIP", (dialog, which) -> {
			displayoverotherAppsSkip = true;
			skippedDrawOverApps();
			dialog.dismiss();
		});
		AlertDialog alert = builder.create();
		alert.show();
		WindowManager.LayoutParams params = alert.getWindow().getAttributes();
		params.gravity = Gravity.TOP;
		params.y = 1;
		params.verticalMargin = 0.0f;
		alert.getWindow().setAttributes(params);
	}

	/**
	 * Usage access is the second prompt in the order: overlay, usage access, battery.
	 */
	public void promptForUsageAccess() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		builder.setMessage("\nIn order for the application to be able to block unwanted device uses please permit the permission for Usage Access.\n\nEnable ProductMe -> Press back");
		builder.setTitle("");
		builder.setPositiveButton("PERMIT MANUALLY", (dialog, which) -> {
			Intent intent = new Intent(
					Settings.ACTION_USAGE_ACCESS_SETTINGS);
			startActivityForResult(intent, hasUsageAccessCode);
			dialog.dismiss();
		});
		builder.setNegativeButton("SKIP", (dialog, which) -> {
			usageAccessSkip = true;
			skippedUsageAccess();
			dialog.dismiss();
		});
		AlertDialog alert = builder.create();
		alert.show();
		WindowManager.LayoutParams params = alert.getWindow().getAttributes();
		params.gravity = Gravity.TOP;
		params.y = 1;
		params.verticalMargin = 0.0f;
		alert.getWindow().setAttributes(params);
	}

	/**
	 * Battery optimization is the last prompt, so skipping it always leads to routing.
	 */
	public void promptForBatteryOptimization() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		builder.setMessage("\nIn order for the application to be able to operate properly at all times please allow it to be ignored by battery otimizations .\n\nEnable ProductMe -> Press back");
		builder.setTitle("");
		builder.setPositiveButton("PERMIT MANUALLY", (dialog, which) -> {
			Intent intent = new Intent();
			intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
			String packageName = getPackageName();
			intent.setData(Uri.parse("package:" + packageName));
			startActivityForResult(intent, batteryOptCode);
			dialog.dismiss();
		});
		builder.setNegativeButton("SKIP", (dialog, which) -> {
			batteryOptSkip = true;
			skippedBatteryOpt();
			dialog.dismiss();
		});
		AlertDialog alert = builder.create();
		alert.show();
		WindowManager.LayoutParams params = alert.getWindow().getAttributes();
		params.gravity = Gravity.TOP;
		params.y = 1;
		params.verticalMargin = 0.0f;
		alert.getWindow().setAttributes(params);
	}

	/**
	 * Nothing follows battery in the order, so this goes straight to routing.
	 */
	private void skippedBatteryOpt() {
		initUIAsync();
		callUIAsync();
	}

	private void skippedUsageAccess() {
		if (!isBatteryOptGranted() && !batteryOptSkip) {
			promptForBatteryOptimization();
		} else{
			initUIAsync();
			callUIAsync();
		}
	}

	/**
	 * Moves to the next item in the overlay, usage, battery order that is neither granted nor
	 * skipped, and routes when none is left.
	 */
	private void skippedDrawOverApps() {

		if (!isUsageAccessGranted() && !usageAccessSkip) {
			promptForUsageAccess();
		} else if (!isBatteryOptGranted() && !batteryOptSkip) {
			promptForBatteryOptimization();
		} else {
			initUIAsync();
			callUIAsync();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// neverShow marks a denial where no rationale may be shown, meaning the user blocked
		// further asking; shouldShow becomes false for a denial that can still be asked again.
		boolean neverShow = false;
		boolean shouldShow = true;
		switch (requestCode) {
			case 1: {
				for (int i = 0; i < permissions.length; i++) {
					if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
						if (!shouldShowRequestPermissionRationale(permissions[i])) {
							neverShow = true;
						} else {
							shouldShow = false;
						}
					}
				}
			}
		}
		// A blocked permission has priority and sends the user to the app settings; otherwise,
		// denials that can still be asked are requested again at once.
		if (neverShow) {
			manualAcceptPermsDialog();
		} else if (!shouldShow) {
			ActivityCompat.requestPermissions(StartUpActivity.this, permissions, PERMISSIONS_CODE);
		} else {

			if (!Settings.canDrawOverlays(this) && !displayoverotherAppsSkip) {
				promptForDrawOverOtherApps();
			} else if (!isUsageAccessGranted() && !usageAccessSkip) {
				promptForUsageAccess();
			} else if (!isBatteryOptGranted() && !batteryOptSkip) {
				promptForBatteryOptimization();
			} else if (perms2Check.length > 0) {
				boolean initialized = true;
				if (hasPermissions(this, perms2Check)) {
				} else {
					initialized = false;
				}
				if (!Settings.canDrawOverlays(this) && !displayoverotherAppsSkip) {
					initialized = false;
				}

				if (!initialized) {
					ActivityCompat.requestPermissions(this, perms2Check, PERMISSIONS_CODE);
				} else if (isUsageAccessGranted() || usageAccessSkip) {
					initUIAsync();
					callUIAsync();
				}
			} else {
				initUIAsync();
				callUIAsync();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Each result first re-checks its own item and shows the same prompt again until it is
		// granted or skipped, then moves down the order. Only one of the three request codes
		// matches per call.
		if (requestCode == canDrawOverlaysCode) {
			if (!Settings.canDrawOverlays(this) && !displayoverotherAppsSkip) {
				promptForDrawOverOtherApps();
			} else if (!isUsageAccessGranted() && !usageAccessSkip) {
				promptForUsageAccess();
			} else if (!isBatteryOptGranted() && !batteryOptSkip) {
				promptForBatteryOptimization();
			} else if (perms2Check.length > 0) {
				boolean initialized = true;
				if (hasPermissions(this, perms2Check)) {
				} else {
					initialized = false;
				}
				if (!Settings.canDrawOverlays(this)) {
					initialized = false;
				}

				if (!initialized) {
					ActivityCompat.requestPermissions(this, perms2Check, PERMISSIONS_CODE);
				} else {
					initUIAsync();
					callUIAsync();
				}
			} else {
				initUIAsync();
				callUIAsync();
			}
		}

		if (requestCode == hasUsageAccessCode) {
			if (!isUsageAccessGranted() && !usageAccessSkip) {
				promptForUsageAccess();
			} else if (!isBatteryOptGranted() && !batteryOptSkip) {
				promptForBatteryOptimization();
			} else if (perms2Check.length > 0) {
				boolean initialized = true;
				if (hasPermissions(this, perms2Check)) {
				} else {
					initialized = false;
				}
				// Overlay counts as settled here when it is either granted or skipped.
				if (Settings.canDrawOverlays(this) || displayoverotherAppsSkip) {
				} else {
					initialized = false;
				}

				if (!initialized) {
					ActivityCompat.requestPermissions(this, perms2Check, PERMISSIONS_CODE);
				} else {
					initUIAsync();
					callUIAsync();
				}
			} else {
				initUIAsync();
				callUIAsync();
			}
		}

		if (requestCode == batteryOptCode) {

			if (!isBatteryOptGranted() && !batteryOptSkip) {
				promptForBatteryOptimization();
			} else if (perms2Check.length > 0) {
				boolean initialized = true;
				if (hasPermissions(this, perms2Check)) {
				} else {
					initialized = false;
				}
				if (Settings.canDrawOverlays(this) || displayoverotherAppsSkip) {
				} else {
					initialized = false;
				}

				if (!initialized) {
					ActivityCompat.requestPermissions(this, perms2Check, PERMISSIONS_CODE);
				} else {
					initUIAsync();
					callUIAsync();
				}
			} else {
				initUIAsync();
				callUIAsync();
			}
		}
	}

	/**
	 * True when the app is on the system's battery-optimization exemption list.
	 */
	private boolean isBatteryOptGranted() {
		PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		String packageName = getPackageName();
		if(powerManager.isIgnoringBatteryOptimizations(packageName)) {
			return true;
		} else {
			return  false;
		}
	}

	/**
	 * Returns true for a null context, a null array or an empty array, and false at the first
	 * permission that is not granted.
	 */
	private boolean hasPermissions(Context context, String... permissions) {
		if (context != null && permissions != null) {
			for (String permission : permissions) {
				if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
					return false;
				}
			}
		}
		return true;
	}

	private boolean isUsageAccessGranted() {
		try {
			PackageManager packageManager = getPackageManager();
			ApplicationInfo applicationInfo = packageManager.getApplicationInfo(getPackageName(), 0);
			AppOpsManager appOpsManager = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
			// At KITKAT and below no check runs, and mode stays 0, which equals MODE_ALLOWED, so
			// access counts as granted there.
			int mode = 0;
			if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.KITKAT) {
				mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
						applicationInfo.uid, applicationInfo.packageName);
			}
			return (mode == AppOpsManager.MODE_ALLOWED);

		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Performs the same usage-stats app-op check as isUsageAccessGranted.
	 */
	private boolean isAccessGranted() {
		try {
			PackageManager packageManager = getPackageManager();
			ApplicationInfo applicationInfo = packageManager.getApplicationInfo(getPackageName(), 0);
			AppOpsManager appOpsManager = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
			int mode = 0;
			if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.KITKAT) {
				mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
						applicationInfo.uid, applicationInfo.packageName);
			}
			return (mode == AppOpsManager.MODE_ALLOWED);

		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	private void initUIAsync() {

		// Builds a cold observable: every subscribe runs UIAsync again on an io thread and
		// delivers its result on the main thread.
		uiAsyncObservable = Observable.create(subscriber -> {
			subscriber.onNext(UIAsync());
			subscriber.onCompleted();
		}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());

	}

	private void callUIAsync() {
		// onNext stores the route before onCompleted calls afterUiAsync. An error is ignored, and
		// after an error onCompleted is not called, so no route is followed.
		uiAsyncObservable.subscribe(o ->
						asyncResult = (String) o,
				throwable -> {
				},
				this::afterUiAsync
		);
	}

	/**
	 * Runs off the main thread. It clears two flags, starts the service, and picks the route. The
	 * returned strings must match the cases in afterUiAsync.
	 */
	private String UIAsync() {
		Prefs.setPref(PDec.IN_ASKME, false);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startForegroundService(new Intent(this.getApplicationContext(), ProductMeService.class));
		} else {
			startService(new Intent(this.getApplicationContext(), ProductMeService.class));
		}
		Prefs.setPref(PDec.CLOSED_FROM_CRASH, false);
		String result;

		// The exception flag is cleared as it is read, so only one run shows the error dialog;
		// later runs take the normal route.
		if (Prefs.getBoolean(PDec.EXCEPTION_MSG, false)) {
			Prefs.setPref(PDec.EXCEPTION_MSG, false);

			result = "showAlertDialog";
		} else {
			PmUser pmUser = MyApplication.getPmUser();
			Device device = MyApplication.getDevice();

			if (pmUser != null && device != null) {
				result = "MainActivity";
			} else {
				result = "LoginActivity";
			}
		}
		return result;
	}

	private void afterUiAsync() {
		switch (asyncResult) {
			case "showAlertDialog":
				// Any active lock is stopped first so the error dialog can be used.
				if (ProductMeService.lockDeviceController != null) {
					ProductMeService.lockDeviceController.stopLock();
				}
				showAlertDialog();
				break;
			case "LoginActivity":
				// The next screen starts without finishing this one.
				Intent loginIntent = new Intent(this, LoginActivity.class);
				startActivity(loginIntent);
				break;
			case "MainActivity":
				Intent mainActivityIntent = new Intent(this, MainActivity.class);
				startActivity(mainActivityIntent);
				break;

		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		// start() runs on every onStart, including when the user comes back from a settings
		// screen, so the checks are repeated each time.
		start();
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true shows the menu, but no items are added to it.
		return true;
	}

	/**
	 * The dialog cannot be cancelled, so the user must choose. Continue subscribes again, which
	 * reruns UIAsync with the exception flag now cleared.
	 */
	public void showAlertDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(StartUpActivity.this);
		builder.setCancelable(false);
		builder.setTitle("Error");
		builder.setMessage("ProductMe has stopped.Press ok to continue.");
		builder.setPositiveButton("Continue", (dialog, which) -> {
			callUIAsync();
			dialog.dismiss();
		});
		builder.setNegativeButton("Exit", (dialog, which) -> {
			showExitDialog();
			dialog.dismiss();
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	public void showExitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(StartUpActivity.this);
		builder.setCancelable(false);
		builder.setTitle("Exit");
		builder.setMessage("Enter your password below to close ProductMe");

		final EditText input = new EditText(StartUpActivity.this);
		builder.setView(input);

		// The positive button is labelled "Cancel" and returns to the error dialog; the negative
		// button, labelled "OK", checks the password.
		builder.setPositiveButton("Cancel", (dialog, which) -> {
			showAlertDialog();
			dialog.dismiss();
		});

		builder.setNegativeButton("OK", (dialog, which) -> {
			String passAttempt = input.getText().toString();
			PmUser pmUser = MyApplication.getPmUser();
			String _Password = null;
			// A null current user also throws inside this try, so it ends in the same null
			// password.
			try {
				// A decrypt failure leaves no password, which no entry matches.
				_Password = EncryptionUtility.decrypt(pmUser._Password, EncryptionUtility.key);
			} catch (Exception ex) {
				_Password = null;
			}
			// The entry is trimmed before comparison. On a match, CLOSED_FROM_CRASH is set to true
			// and the process exits.
			if (passAttempt.trim().equals(_Password)) {
				Prefs.setPref(PDec.CLOSED_FROM_CRASH, true);
				System.exit(0);
				dialog.dismiss();
			} else {
				showWrongPassAlertDialog(StartUpActivity.this, "Exit", "Wrong Password. Please try again.");
				dialog.dismiss();
			}

		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * The dialog can be cancelled: OK reopens the exit dialog, while Back closes it and leaves no
	 * dialog on screen.
	 */
	public void showWrongPassAlertDialog(Context context, String title, String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCancelable(true);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setPositiveButton("OK", (dialog, which) -> {
			showExitDialog();
			dialog.dismiss();
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();

	}
}
