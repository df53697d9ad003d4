/*
 * Tests MainActivity under Robolectric against the local page server. It covers the offline and
 * storage-permission exits, the config that fills the banner and guide pages, the interstitial
 * between pages, the map install, and the rate and policy links. start launches the server,
 * optionally grants storage, builds the activity and settles, so the config task and its callbacks
 * have run before any assertion. InterstitialAd reports load and close through posts to the main
 * looper, so every page tap is followed by settle. Exits are caught by LaunchApp's exit trap and
 * then checked through the restart alarm.
 */
package jsoup.triminecraft.tripack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;

import org.jsoup.Jsoup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Permission is granted before the build because setup is where the activity checks it;
	 * without it, the activity requests WRITE_EXTERNAL_STORAGE instead.
	 */
	private MainActivity start(boolean storagePermitted) throws Exception {
		appserver.AppServer.start();
		if (storagePermitted) {
			shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		LaunchApp.settle();
		return activity;
	}

	/** Taps the last button of a page and waits for the ad and the next page. */
	private static void tapLast(MainActivity activity, int page) throws Exception {
		ViewGroup layout = activity.findViewById(page);
		// The page's last child acts as its button: on Lay0 to Lay2 it leads on, and on Lay3 it
		// opens the policy page.
		layout.getChildAt(layout.getChildCount() - 1).performClick();
		LaunchApp.settle();
	}

	/**
	 * Passes only if running exit and then settling ends in System.exit; when nothing exits,
	 * fail() throws an AssertionError, which is not caught here. Afterwards the alarm set before
	 * exiting must target GDPRActivity, so the app restarts at the consent screen.
	 */
	private static void assertRestartsAfter(Runnable exit) throws Exception {
		LaunchApp.trapExit();
		try {
			exit.run();
			LaunchApp.settle();
			fail("the app did not exit");
		} catch (LaunchApp.AppExit expected) {
		} finally {
			System.setSecurityManager(null);
		}
		assertEquals(GDPRActivity.class.getName(), LaunchApp.alarmIntent().getComponent().getClassName());
	}

	private static String text(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void offlineDialogClosesAndRestartsTheApp() throws Exception {
		// A fresh task finished directly through onPostExecute, on an activity without storage
		// permission, must leave a dialog showing.
		start(false).new MyTask().onPostExecute(null);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// With no active network, a second start shows an AlertDialog, and its negative button
		// must exit the app and schedule the restart.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		start(true);
		final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertRestartsAfter(() -> dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick());
	}

	@Test
	public void storagePermissionIsAskedAndDenialRestartsTheApp() throws Exception {
		MainActivity activity = start(false);
		// Without the grant, the activity requests storage itself during setup.
		String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
		// A denial for request code 1 must exit the app and schedule the restart.
		assertRestartsAfter(() -> activity.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_DENIED}));
	}

	@Test
	public void configFromTheServerShowsTheBannerAndTheFirstPage() throws Exception {
		MainActivity activity = start(true);
		// The toast comes from the config load, and the banner AdView is appended as LayB's last
		// child.
		assertEquals("Loading...", ShadowToast.getTextOfLatestToast());
		ViewGroup banner = activity.findViewById(R.id.LayB);
		assertTrue(banner.getChildAt(banner.getChildCount() - 1) instanceof AdView);
		assertTrue(activity.findViewById(R.id.Lay0).isShown());
		// The same guide text fills both textView1 and textView3.
		String guide = "Open the app and tap Next.\nTap Install map to copy the map into Minecraft.\n"
				+ "Open Minecraft and choose the map in your worlds.";
		assertEquals(guide, text(activity, R.id.textView1));
		assertEquals(guide, text(activity, R.id.textView3));
	}

	@Test
	public void nextShowsTheInterstitialThenTheNextPage() throws Exception {
		MainActivity activity = start(true);
		((ViewGroup) activity.findViewById(R.id.Lay0)).getChildAt(1).performClick();
		for (int id : new int[]{R.id.Lay0, R.id.Lay1, R.id.Lay2, R.id.Lay3}) {
			assertEquals(View.GONE, activity.findViewById(id).getVisibility());
		}
		LaunchApp.settle();
		assertTrue(activity.findViewById(R.id.Lay1).isShown());
	}

	@Test
	public void guideTextFollowsTheDeviceLanguage() throws Exception {
		// Qualifiers switch the resource locale: German gets the German guide, and Polish gets the
		// English text.
		RuntimeEnvironment.setQualifiers("de");
		assertTrue(text(start(true), R.id.textView1).startsWith("Öffne die App"));
		RuntimeEnvironment.setQualifiers("pl");
		assertTrue(text(start(true), R.id.textView1).startsWith("Open the app"));
	}

	@Test
	public void interstitialThatFailsToLoadShowsErrorAndTheNextPage() throws Exception {
		MainActivity activity = start(false);
		MainActivity.MyTask config = activity.new MyTask();
		// A document whose ADS1 element is empty makes the interstitial fail to load, so the
		// activity toasts Error; the pages must still show and advance.
		config.doc = Jsoup.parse("<p id=ADS0>banner</p><p id=ADS1></p>");
		config.onPostExecute(null);
		LaunchApp.settle();
		assertEquals("Error", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.findViewById(R.id.Lay0).isShown());
		tapLast(activity, R.id.Lay0);
		assertTrue(activity.findViewById(R.id.Lay1).isShown());
	}

	@Test
	public void afterDeclineTheInterstitialIsReloadedNonPersonalised() throws Exception {
		// PolicyUser is 1 only while the activity starts, yet the reload after the tap still
		// carries npa=1, so the choice is taken at start and not read again.
		GDPRActivity.PolicyUser = 1;
		MainActivity activity = start(true);
		GDPRActivity.PolicyUser = 0;
		tapLast(activity, R.id.Lay0);
		// Reads, by reflection, the private mInterstitialAd and the request it loaded last; npa=1
		// in the AdMob extras marks that request as non-personalised.
		AdRequest reload = getField(getField(activity, "mInterstitialAd"), "request");
		assertEquals("1", reload.getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
	}

	@Test
	public void installMapUnpacksTheWorldIntoMinecraft() throws Exception {
		File worlds = new File(Environment.getExternalStorageDirectory(), "games/com.mojang/minecraftWorlds");
		// The worlds folder must exist before the install, and the map is unpacked into it under
		// "Tripack Map".
		worlds.mkdirs();
		MainActivity activity = start(true);
		tapLast(activity, R.id.Lay0);
		tapLast(activity, R.id.Lay1);
		tapLast(activity, R.id.Lay2);
		// The presence of levelname.txt shows the world was extracted, and the last page, Lay3,
		// follows.
		assertTrue(new File(worlds, "Tripack Map/levelname.txt").isFile());
		assertTrue(activity.findViewById(R.id.Lay3).isShown());
	}

	@Test
	public void rateOpensTheMarketOrElseTheWebStore() throws Exception {
		MainActivity activity = start(false);
		activity.findViewById(R.id.button4).performClick();
		// By default Robolectric records any started intent, so the market link is taken even
		// though nothing handles it.
		assertEquals("market://details?id=jsoup.triminecraft.tripack", shadowOf(app).getNextStartedActivity().getDataString());

		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=jsoup.triminecraft.tripack"));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
		// With activity checks on, an intent nobody handles fails to start; only the browser is
		// registered for the web URL, so the click must fall back to it.
		shadowOf(app).checkActivities(true);
		activity.findViewById(R.id.button4).performClick();
		assertEquals(web.getData(), shadowOf(app).getNextStartedActivity().getData());
	}

	@Test
	public void privacyPolicyOpensThePolicyPage() throws Exception {
		MainActivity activity = start(false);
		tapLast(activity, R.id.Lay3);
		// The policy link points at the page served on AppServer's port.
		assertEquals("http://127.0.0.1:18431/tripack_tripolicy.html", shadowOf(app).getNextStartedActivity().getDataString());
	}
}
