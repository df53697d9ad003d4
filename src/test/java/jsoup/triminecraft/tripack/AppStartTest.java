package jsoup.triminecraft.tripack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	@Test
	public void appStartsWithYandexAndTheLauncherShowsConsent() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof YandexAppStart);

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(GDPRActivity.class.getName(), launch.getComponent().getClassName());
		GDPRActivity activity = Robolectric.buildActivity(GDPRActivity.class, launch).setup().get();
		TextView text = (TextView) activity.findViewById(R.id.tv_text);
		assertTrue(text.getText().toString().startsWith(app.getString(R.string.app_name)));
	}
}
