/*
 * Checks that the section front's header shows the city and temperature from the server's weather
 * answer, and that tapping the weather block opens the in-app web view on the details page for the
 * publication's zip code.
 */
package com.calvabex.sectionfront;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.calvabex.AppRunner;
import com.calvabex.activity.SectionFront;
import com.calvabex.activity.Webkit;
import com.calvabex.alertbar.AlertBar;
import com.calvabex.waay.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The weather in the section front's header, from the server's weather answer for the publication's zip code. */
@RunWith(RobolectricTestRunner.class)
public class WeatherTest {

	@After
	public void tearDown() {
		AlertBar.destroy();
	}

	@Test
	public void weather_showsCityAndTemperatureAndTapOpensDetails() {
		SectionFront front = AppRunner.launchToSectionFront();
		// The block becomes visible only after the weather loads, so the test waits up to 20
		// seconds for it.
		AppRunner.waitUntil(() -> front.findViewById(R.id.weatherLayout).getVisibility() == View.VISIBLE, 20000);
		assertEquals("Calvabex", ((TextView) front.findViewById(R.id.cityName)).getText().toString());
		// The temperature is shown with a degree sign after it.
		assertEquals("64\u00B0", ((TextView) front.findViewById(R.id.temperature)).getText().toString());

		front.findViewById(R.id.weatherLayout).performClick();
		Intent details = AppRunner.nextStartedActivity(5000);
		assertEquals(Webkit.class.getName(), details.getComponent().getClassName());
		// The zip code rides as a query parameter on the details link.
		assertEquals("http://127.0.0.1:18765/weather/details?zip_code=12345", details.getStringExtra("WebKitUrl"));
	}
}
