/*
 * Runs the social login path under the mcc998 resource qualifier, where the social login block is
 * shown. The user set on the GSAPI singleton is what a sign-in answers with. The tests check the
 * prompt, the stored user prefs and the PREMIUM status that follow. Both the GSAPI user and the
 * GigyaLoginManager singleton outlive a test, so noUser resets both after each one. One test calls
 * the manager directly and drains the main looper instead of polling. The last test checks how
 * stored account info is written into a story page's script.
 */
package com.calvabex.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.calvabex.AppRunner;
import com.calvabex.activity.SectionFront;
import com.calvabex.activity.Settings;
import com.calvabex.activity.StoryView;
import com.calvabex.loginmanager.GigyaLoginManager;
import com.calvabex.loginmanager.LoginManager;
import com.calvabex.loginmanager.Subscription;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.waay.R;
import com.gigya.socialize.GSObject;
import com.gigya.socialize.android.GSAPI;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The Gigya build (values-mcc998 sets gigyaApiKey): social login through the sign-in stand-in, then /login with the sUID. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mcc998")
public class SocialLoginTest {

	@After
	public void noUser() throws Exception {
		// anUnreachableSignInServiceRefusesTheLogin uses the same credentials the first test
		// registers and expects a refusal, so a user left over from another test would break it.
		GSAPI.getInstance().setUser(null, null, null);
		// the manager is a singleton holding the context of the test that made it
		Field instance = GigyaLoginManager.class.getDeclaredField("mGigyaLoginManager");
		instance.setAccessible(true);
		// The field is static, so set ignores its object argument and null is passed for it.
		instance.set(null, null);
	}

	@Test
	public void socialLoginFetchesTheProductsOfTheLinkedAccount() throws Exception {
		// The nickname is what the prompt later shows, and data.sUID is the value expected in the
		// prefs.
		GSAPI.getInstance().setUser("social.reader@example.com", "by-gigya",
				new GSObject("{\"UID\":\"U-77\",\"nickname\":\"Sam\",\"age\":41,\"data\":{\"sUID\":\"GS-4003\"}}"));
		Settings settings = SettingsTest.openSettings();
		assertEquals(View.VISIBLE, settings.findViewById(R.id.socialLoginLayout).getVisibility());

		settings.findViewById(R.id.socialLogin).performClick();
		AppRunner.waitUntil(() -> SettingsTest.prompt(settings).startsWith("Logged in as"), 10000);
		assertEquals("Logged in as: Sam", SettingsTest.prompt(settings));
		// The status is polled on its own because it may settle after the prompt has already
		// changed.
		AppRunner.waitUntil(() -> Subscription.getStatus(settings, "PREMIUM") == Subscription.Status.SL_SUBSCRIBED, 10000);
		ConfigPrefs.UserPrefs prefs = new ConfigPrefs.UserPrefs(settings);
		assertEquals("GS-4003", prefs.getGigyaSUID());
		// A social login also sets the Facebook flag in the user prefs.
		assertEquals(true, prefs.isLoggedInWithFacebook());
	}

	/** The account info ends the login with one answer: no sUID, no subscription; no data object, a failure. */
	@Test
	public void accountInfoWithoutSUIDOrDataAnswersOnce() throws Exception {
		List<String> answers = new ArrayList<String>();
		// Each answer is reduced to ok, message and noSubscription. The social argument is left
		// out. One call adds one entry, so a single-element list proves the login answered exactly
		// once.
		LoginManager.LoginResponseListener listener = (ok, message, social, noSubscription) -> answers.add(ok + " " + message + " " + noSubscription);
		GigyaLoginManager manager = GigyaLoginManager.getInstance(RuntimeEnvironment.getApplication());
		GSAPI.getInstance().setUser("kim@example.com", "pw", new GSObject("{\"UID\":\"U-78\",\"nickname\":\"Kim\",\"data\":{}}"));
		manager.login("kim@example.com", "pw", listener);
		// Draining the main looper runs the queued login work, so the answer is in the list before
		// the assert.
		shadowOf(Looper.getMainLooper()).idle();
		// The message is the nickname. noSubscription is true because the data object has no sUID.
		assertEquals(Arrays.asList("true Kim true"), answers);

		answers.clear();
		GSAPI.getInstance().setUser("kim@example.com", "pw", new GSObject("{\"UID\":\"U-78\",\"nickname\":\"Kim\"}"));
		manager.login("kim@example.com", "pw", listener);
		shadowOf(Looper.getMainLooper()).idle();
		// With no data object at all, the login fails with a null message and noSubscription
		// false.
		assertEquals(Arrays.asList("false null false"), answers);
	}

	@Test
	public void anUnreachableSignInServiceRefusesTheLogin() {
		Settings settings = SettingsTest.openSettings();
		// The ordinary form is used with no GSAPI user set, so the sign-in finds nobody. The
		// refusal reaches the reader as the same "Incorrect" toast as a wrong password.
		SettingsTest.logIn(settings, "social.reader@example.com", "by-gigya");
		// The null check comes first because there may be no toast yet when polling starts.
		AppRunner.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null
				&& ShadowToast.getTextOfLatestToast().startsWith("Incorrect"), 10000);
		AppRunner.waitUntil(() -> settings.findViewById(R.id.login).isEnabled(), 5000);
		assertEquals(Subscription.Status.SL_NO_SUBSCRIPTION, Subscription.getStatus(settings, "PREMIUM"));
	}

	@Test
	public void anApostropheInTheAccountInfoStaysInsideTheStoryPagesScriptString() {
		SectionFront front = AppRunner.launchToSectionFront();
		// The account info is stored before the story opens, so the page is built with it.
		new ConfigPrefs.UserPrefs(front).setGigyaAccountInfoJson("{\"UID\":\"U-78\",\"nickname\":\"Sam O'Brien\"}");
		StoryView story = AppRunner.tapRow(front, 0);
		String html = shadowOf(PaywallTest.storyWeb(story)).getLastLoadDataWithBaseURL().data;
		// The literal is the text between "var str = '" and "';if(str===''". For example, "var str
		// = 'abc';if(str===''..." gives abc.
		int start = html.indexOf("var str = '") + "var str = '".length();
		String literal = html.substring(start, html.indexOf("';if(str===''", start));
		// The apostrophe must reach the script escaped with a backslash.
		assertTrue(literal.contains("Sam O\\'Brien"));
		// The regex matches any quote not preceded by a backslash. No such quote may appear, since
		// one would end the script string early.
		assertFalse(literal.matches(".*(?<!\\\\)'.*"));
	}
}
