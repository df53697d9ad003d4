/*
 * Checks, under Robolectric, the consent screen that the launcher opens: which network countries
 * get it, how its text, link and decline label are built, and what each answer does. Each case
 * sets the shadow TelephonyManager's network country before building the activity through open. It
 * then reads the shadow application's started-activity queue to see whether MainActivity was
 * launched. The statics Country_EEA and PolicyUser outlive any one activity, so they are cleared
 * before every test and before each loop pass.
 */
package jsoup.triminecraft.tripack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GDPRActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void resetStatics() {
		// Without zeroing these, an earlier case's country decision or answer would carry into the
		// next case.
		GDPRActivity.Country_EEA = 0;
		GDPRActivity.PolicyUser = 0;
	}

	/**
	 * The country must be set before setup(), because setup runs the activity's creation, and that
	 * is where the test expects the country choice to be made.
	 */
	private GDPRActivity open(String country) {
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso(country);
		return Robolectric.buildActivity(GDPRActivity.class).setup().get();
	}

	private void assertMainActivityStarted() {
		// Pops one intent from the queue; with an empty queue this throws, so it is used only
		// where a launch is expected.
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void appStartsWithYandexAppStartAndTheLauncherShowsConsent() {
		assertTrue(app instanceof YandexAppStart);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(GDPRActivity.class.getName(), launch.getComponent().getClassName());
		assertNotNull(Robolectric.buildActivity(GDPRActivity.class, launch).setup().get().findViewById(R.id.tv_text));
	}

	@Test
	public void listedOrUnknownCountryShowsTheConsentScreen() {
		// The empty code stands for a missing network country, and it gets the screen just as the
		// listed codes do.
		for (String country : new String[]{"de", "gr", "gb", "hr", ""}) {
			resetStatics();
			GDPRActivity activity = open(country);
			Spanned text = (Spanned) ((TextView) activity.findViewById(R.id.tv_text)).getText();
			assertEquals(app.getString(R.string.gdpr_main_text, app.getString(R.string.app_name)), text.toString());
			URLSpan[] links = text.getSpans(0, text.length(), URLSpan.class);
			assertEquals(1, links.length);
			// Only the trailing words carry a link, and it points at the policy page on the port
			// that AppServer listens on.
			assertEquals("Learn more.", text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
			assertEquals("http://127.0.0.1:18431/tripack_policy_quadro.html", links[0].getURL());

			Spanned no = (Spanned) ((TextView) activity.findViewById(R.id.tv_no)).getText();
			assertEquals(app.getString(R.string.gdpr_disagree).toUpperCase(), no.toString());
			// The decline label is upper-cased and underlined from its first character to its
			// last.
			UnderlineSpan underline = no.getSpans(0, no.length(), UnderlineSpan.class)[0];
			assertEquals(0, no.getSpanStart(underline));
			assertEquals(no.length(), no.getSpanEnd(underline));
			// Nothing is launched while the screen waits for an answer.
			assertNull(shadowOf(app).getNextStartedActivity());
		}
	}

	@Test
	public void countryOutsideTheListOpensMainActivityAtOnce() {
		// For "us" no layout is inflated, so tv_text is absent, and MainActivity is started at
		// once.
		assertNull(open("us").findViewById(R.id.tv_text));
		assertMainActivityStarted();

		resetStatics();
		// Upper-case "DE" still counts as listed, so the country match ignores case.
		assertNotNull(open("DE").findViewById(R.id.tv_text));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void agreeOrDeclineOpensMainActivityAndOnlyDeclineSetsPolicyUser() {
		// Both answers run through the same checks: PolicyUser ends at 1 only for tv_no and stays
		// 0 for tv_yes, and both answers start MainActivity and finish the consent screen.
		for (int answer : new int[]{R.id.tv_yes, R.id.tv_no}) {
			resetStatics();
			GDPRActivity activity = open("de");
			activity.findViewById(answer).performClick();
			assertEquals(Integer.valueOf(answer == R.id.tv_no ? 1 : 0), GDPRActivity.PolicyUser);
			assertMainActivityStarted();
			assertTrue(activity.isFinishing());
		}
	}
}
