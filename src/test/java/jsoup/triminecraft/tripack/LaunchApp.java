/*
 * Drives the whole app from its launcher intent inside Robolectric and prints each screen, so a
 * run can be followed tap by tap. System properties steer it: "country" sets the network country,
 * "offline" clears the active network, and "taps" is a semicolon list. Each entry in that list is
 * either a visible text to click or an allow/deny answer to the last permission request. After
 * every step, show builds any activity the app asked for, drains background and main-thread work,
 * and prints the visible texts, the last toast and the worlds folder. System.exit is turned into
 * AppExit, after which the alarm the app scheduled is reported.
 */
package jsoup.triminecraft.tripack;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.security.Permission;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The start, with Robolectric as the host: see the README. */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
	private final Application app = RuntimeEnvironment.getApplication();
	private final File worlds = new File(Environment.getExternalStorageDirectory(), "games/com.mojang/minecraftWorlds");
	/**
	 * The activity that show built last; permission answers and screen() act on it.
	 */
	private Activity shown;

	@Test
	public void launch() throws Exception {
		appserver.AppServer.start();
		// With no "country" property the empty code is used, which counts as an unknown country.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso(System.getProperty("country", ""));
		if (Boolean.getBoolean("offline")) {
			shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		}
		// Created before launch so that show can list it; File.list() on a missing folder returns
		// null.
		worlds.mkdirs();
		// Set before the launch so that an exit from any screen lands in the catch below instead
		// of ending the JVM.
		trapExit();
		try {
			app.startActivity(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
			// The leading "launch" entry makes the first pass only print the first screen; for
			// example, taps=Next;allow gives three passes: the launch, a click on the text Next,
			// then a granted permission.
			for (String tap : ("launch;" + System.getProperty("taps", "")).split(";")) {
				System.out.println("\n> " + tap);
				if (tap.equals("allow") || tap.equals("deny")) {
					ShadowActivity.PermissionsRequest request = shadowOf(shown).getLastRequestedPermission();
					int result = tap.equals("allow") ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
					// Permissions are granted to the shadow app only on allow, so later permission
					// checks agree with the result handed to the activity.
					shadowOf(app).grantPermissions(tap.equals("allow") ? request.requestedPermissions : new String[0]);
					shown.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
				} else if (!tap.equals("launch")) {
					// Matching ignores case and looks only at shown views, in the dialog when one
					// is showing.
					View view = walk(screen(), tap);
					if (view == null) {
						throw new AssertionError("no shown view reads " + tap);
					}
					view.performClick();
				}
				show();
			}
		} catch (AppExit exit) {
			System.out.println("app exited; alarm set to start " + alarmIntent().getComponent().getShortClassName());
		} finally {
			// Cleared in every case so that later code in the same JVM can exit normally.
			System.setSecurityManager(null);
		}
	}

	private void show() throws Exception {
		settle();
		// Robolectric does not start activities by itself, so each queued intent for this package
		// is built and set up here and becomes shown. Other intents are only printed. settle runs
		// after each one because a new activity can queue more work or intents.
		for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; settle()) {
			if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
				shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			} else if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
				System.out.println("permission asked: " + String.join(", ", next.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)));
			} else {
				System.out.println("intent sent out of the app: " + next.getAction() + " " + next.getData());
			}
		}
		// The suffix tells whether a showing dialog, rather than the activity window, is being
		// printed.
		System.out.println("screen " + shown.getLocalClassName() + (screen() == shown.getWindow().getDecorView() ? ":" : ", dialog:"));
		walk(screen(), null);
		if (ShadowToast.getLatestToast() != null) {
			System.out.println("last toast: " + ShadowToast.getTextOfLatestToast());
		}
		System.out.println("worlds folder: " + String.join(", ", worlds.list()));
	}

	/**
	 * Uses the latest dialog while it is showing, else the shown activity's window.
	 */
	private View screen() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return (dialog != null && dialog.isShowing() ? dialog.getWindow() : shown.getWindow()).getDecorView();
	}

	/** The shown view that reads text; with none, prints the shown texts. */
	private static View walk(View view, String text) {
		// Only shown, non-empty TextViews are read, buttons included since they extend TextView; a
		// hidden parent is never descended into.
		if (view.isShown() && view instanceof TextView && ((TextView) view).length() > 0) {
			String read = ((TextView) view).getText().toString();
			if (text == null) {
				System.out.println("  " + read.replace("\n", "\n  "));
			} else if (read.equalsIgnoreCase(text)) {
				return view;
			}
		}
		// Depth-first with children in order, so the first match in layout order wins.
		for (int i = 0; view.isShown() && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = walk(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Waits for background tasks, then runs what was posted to the main looper. */
	static void settle() throws InterruptedException {
		// The first idle runs pending main-thread work, which may start AsyncTasks. The marker
		// queued on SERIAL_EXECUTOR runs only after tasks queued before it, so the latch opens
		// when those tasks are done, or after 20 seconds. The second idle then delivers their
		// onPostExecute calls and any posted callbacks.
		shadowOf(Looper.getMainLooper()).idle();
		CountDownLatch tasksDone = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(tasksDone::countDown);
		tasksDone.await(20, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Intent alarmIntent() {
		AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		// Takes the next scheduled alarm's PendingIntent and the intent saved in it; this throws
		// if no alarm was set.
		return shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
	}

	/** System.exit throws AppExit until the security manager is reset. */
	static void trapExit() {
		// checkPermission accepts everything, so only exiting is blocked; the default manager's
		// checks would otherwise refuse the run's other actions.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				throw new AppExit();
			}
		});
	}

	/**
	 * A SecurityException subclass, the type checkExit is declared to throw, so callers can catch
	 * exactly an exit attempt.
	 */
	static class AppExit extends SecurityException {
	}
}
