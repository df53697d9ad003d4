/*
 * At process start, activates YandexMetrica with the key from the xml_yandex string resource and
 * turns on automatic tracking of activities.
 */
package jsoup.triminecraft.tripack;

import android.app.Application;

import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;

public class YandexAppStart extends Application {
	@Override
	public void onCreate() {
		super.onCreate();

		YandexMetricaConfig.Builder builder =
				YandexMetricaConfig.newConfigBuilder(getString(R.string.xml_yandex));
		YandexMetrica.activate(getApplicationContext(), builder.build());
		YandexMetrica.enableActivityAutoTracking(this);

	}
}
