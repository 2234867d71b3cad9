/*
 * Drives the Settings screen under Robolectric. Each test opens it from the section front through
 * openSettings, fills and taps its views, and checks the text it shows, the activities it starts
 * and the status Subscription reports for the PREMIUM product. The static helpers openSettings,
 * logIn and prompt are also called by the other account tests, so any change to them reaches those
 * tests too. Logins finish after the click returns, so the login tests poll with
 * AppRunner.waitUntil instead of asserting at once.
 */
package com.calvabex.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.calvabex.AppRunner;
import com.calvabex.activity.About;
import com.calvabex.activity.SectionFront;
import com.calvabex.activity.Settings;
import com.calvabex.activity.Webkit;
import com.calvabex.loginmanager.Subscription;
import com.calvabex.stubserver.ContentServer;
import com.calvabex.waay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Settings as the section selector's settings button opens it: its items, logging in and out against /login. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/** Launches the app and opens Settings from the section selector of SectionFront. */
	static Settings openSettings() {
		SectionFront front = AppRunner.launchToSectionFront();
		front.findViewById(R.id.settings).performClick();
		// The click only starts the activity, so the helper waits for the intent with a 5000
		// limit. The assert makes a wrong target fail here rather than later in the calling test.
		Intent intent = AppRunner.nextStartedActivity(5000);
		assertEquals(Settings.class.getName(), intent.getComponent().getClassName());
		// Settings is built from the very intent SectionFront sent, so any extras SectionFront
		// puts on it reach the activity.
		return AppRunner.run(Settings.class, intent);
	}

	/**
	 * Sets both fields and taps the button without waiting for a result, so callers poll for the
	 * prompt or a toast afterwards. Empty strings are passed through unchanged, which is how the
	 * missing-credential checks are reached.
	 */
	static void logIn(Settings settings, String userName, String password) {
		((EditText) settings.findViewById(R.id.userName)).setText(userName);
		((EditText) settings.findViewById(R.id.password)).setText(password);
		settings.findViewById(R.id.login).performClick();
	}

	/**
	 * The prompt text tells the states apart: it starts with "Logged in as" after a login and with
	 * "Subscribers" while the form is showing.
	 */
	static String prompt(Settings settings) {
		return ((TextView) settings.findViewById(R.id.loginPrompt)).getText().toString();
	}

	@Test
	public void showsTheItemsTheConfigTurnsOn() {
		Settings settings = openSettings();
		// All nine listed views must be visible in the default build.
		for (int id : new int[] { R.id.aboutApp, R.id.credits, R.id.feedback, R.id.terms, R.id.privacyPolicy, R.id.loginHelp,
				R.id.faq, R.id.loginLayout, R.id.forgotPassword })
			assertEquals(View.VISIBLE, settings.findViewById(id).getVisibility());
		// useIAP is off in this build: no subscription block; no Gigya key: no social login
		assertEquals(View.GONE, settings.findViewById(R.id.subItemsLayout).getVisibility());
		assertEquals(View.GONE, settings.findViewById(R.id.socialLoginLayout).getVisibility());

		// Each click is followed by exactly one read of the next started activity. Robolectric
		// queues started intents, so an unread one would be returned by the next read and break
		// the pairing.
		settings.findViewById(R.id.terms).performClick();
		Intent web = shadowOf(settings).getNextStartedActivity();
		assertEquals(Webkit.class.getName(), web.getComponent().getClassName());
		// The expected URL is built from ContentServer.baseUrl() rather than written out, so it
		// follows whichever server the test runs against.
		assertEquals(ContentServer.baseUrl() + "files/pages/terms.html", web.getStringExtra("WebKitUrl"));
		settings.findViewById(R.id.forgotPassword).performClick();
		assertEquals("Forgot Password", shadowOf(settings).getNextStartedActivity().getStringExtra("Title"));
		settings.findViewById(R.id.aboutApp).performClick();
		assertEquals(About.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		settings.findViewById(R.id.feedback).performClick();
		Intent mail = shadowOf(settings).getNextStartedActivity();
		assertEquals("feedback@calvabex-daily.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}

	@Test
	public void logsInThenOutAndUnlocksThePaidSection() {
		Settings settings = openSettings();
		// The status starts at no subscription, so the SL_SUBSCRIBED checked below can only come
		// from the login.
		assertEquals(Subscription.Status.SL_NO_SUBSCRIPTION, Subscription.getStatus(settings, "PREMIUM"));

		logIn(settings, "reader", "valley-news");
		AppRunner.waitUntil(() -> prompt(settings).startsWith("Logged in as"), 10000);
		assertEquals("Logged in as: reader", prompt(settings));
		assertEquals("Log Out", ((TextView) settings.findViewById(R.id.login)).getText().toString());
		// The status is read only once the button is enabled again, which marks the end of the
		// login work, rather than as soon as the label changes.
		AppRunner.waitUntil(() -> settings.findViewById(R.id.login).isEnabled(), 5000);
		assertEquals(Subscription.Status.SL_SUBSCRIBED, Subscription.getStatus(settings, "PREMIUM"));

		// The same button now logs out. Its toast and the reshown form are checked without
		// waiting, so this path completes within the click.
		settings.findViewById(R.id.login).performClick();
		assertEquals("Logged out.", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, settings.findViewById(R.id.userNameLayout).getVisibility());
		assertEquals(Subscription.Status.SL_NO_SUBSCRIPTION, Subscription.getStatus(settings, "PREMIUM"));
	}

	@Test
	public void refusesWrongOrMissingCredentials() {
		Settings settings = openSettings();
		// An empty user name is refused whatever the password. The next call sets a name and
		// leaves the password empty to reach the second check.
		logIn(settings, "", "x");
		AppRunner.waitUntil(() -> "Please enter username.".equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 5000);
		logIn(settings, "reader", "");
		AppRunner.waitUntil(() -> "Please enter password.".equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 5000);

		logIn(settings, "reader", "wrong");
		// String.valueOf turns a missing toast into "null", so startsWith is never called on null
		// while the answer is still pending.
		AppRunner.waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Incorrect"), 10000);
		assertEquals("Incorrect username/password. Please try again.", ShadowToast.getTextOfLatestToast());
		// the busy state ends and the form stays
		AppRunner.waitUntil(() -> settings.findViewById(R.id.login).isEnabled(), 5000);
		// The prompt is back to its "Subscribers" text, so the form stays in place after a refused
		// login.
		assertTrue(prompt(settings).startsWith("Subscribers"));
	}

	@Test
	public void aLapsedProductDoesNotUnlock() {
		Settings settings = openSettings();
		// This account logs in successfully, but its product has lapsed, so the status settles at
		// SL_LIMITED rather than SL_SUBSCRIBED.
		logIn(settings, "lapsed", "old-times");
		AppRunner.waitUntil(() -> prompt(settings).startsWith("Logged in as"), 10000);
		AppRunner.waitUntil(() -> settings.findViewById(R.id.login).isEnabled(), 5000);
		assertEquals(Subscription.Status.SL_LIMITED, Subscription.getStatus(settings, "PREMIUM"));
	}
}
