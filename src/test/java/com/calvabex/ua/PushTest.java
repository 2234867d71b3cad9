package com.calvabex.ua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calvabex.AppRunner;
import com.calvabex.activity.MFActivity;
import com.calvabex.activity.NotificationSettings;
import com.calvabex.activity.NotificationSubSettings;
import com.calvabex.activity.SplashScreen;
import com.calvabex.activity.StoryView;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.utils.SectionHandler;
import com.calvabex.waay.R;
import com.google.android.gms.iid.InstanceID;
import com.urbanairship.UAirship;
import com.urbanairship.push.BaseIntentReceiver;
import com.urbanairship.push.PushMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;

/** Push: setup for "ua" and "whiz", the categories screens, receiving a push and opening its story. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Every call must give the same base url, since the tests build story urls from it more
		// than once and compare them.
		AppRunner.startServer();
		// In the "whiz" build the app's start (run before this method) may have begun registering: let it end first.
		AppRunner.waitUntil(() -> !(Boolean) field(WhizInterface.class, "connectionStarted")
				|| (Boolean) field(WhizInterface.class, "initialized"), 20000);
		// Robolectric keeps static fields between tests: start the push code afresh, as a new process would.
		reset(PushNotificationData.class, "pushReady", false, "initWaiting", false, "initializeCalled", false);
		reset(PushNotification.class, "pushReady", false);
		reset(UAInterface.class, "initialized", false, "pushReady", false);
		reset(WhizInterface.class, "initialized", false, "connectionStarted", false, "started", false, "gcmToken", null);
		// With both cleared, the push SDK takes off again in this test instead of keeping an
		// airship from an earlier one.
		reset(UAirship.class, "sharedAirship", null, "application", null);
		// The tests treat 0 as the app being off screen and 1 as on screen.
		reset(MFActivity.class, "mVisibleActivityCount", 0);
		// The assertions read these statics, so a value left by an earlier test could pass them.
		StoryView.mContentList = null;
		StoryView.mSection = null;
	}

	/** Job 1, "ua": the SDK takes off at the start; "Yes" in the opt-in dialog hands the default tags and "on" to it. */
	@Test
	public void uaSetupTakesTheOptInChoice() {
		PushNotification.startUp(app); // what MFApp.onCreate does
		AppRunner.launchToSectionFront();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("opt-in dialog", dialog);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The choice is handled off this thread, so the checks below must wait for it.
		AppRunner.waitUntil(PushNotification::ready, 10000);
		// The set is compared whole, so an extra or missing tag fails.
		assertEquals(new HashSet<String>(Arrays.asList("breaking", "v1")), UAirship.shared().getPushManager().getTags());
		assertTrue(UAirship.shared().getPushManager().isPushEnabled());
		assertEquals(app.getResources().getInteger(R.integer.pushEnabled),
				new ConfigPrefs.UserPrefs(app).getUserPrefsForPushNotifications());
	}

	/** Tags from a list at a url: a failed fetch keeps the list fetched before. */
	@Test
	public void aFailedFetchOfTheTagListKeepsTheOneBefore() {
		PushNotification.startUp(app);
		AppRunner.launchToSectionFront();
		ConfigPrefs.AppPrefs prefs = new ConfigPrefs.AppPrefs(app);
		// The tag list is to be fetched from files/no-tags.json on the test server, and that fetch
		// is expected to fail.
		prefs.setNotificationJSON("{\"url\":\"" + AppRunner.startServer() + "files/no-tags.json\",\"default\":[\"breaking\"]}");
		String before = "[{\"name\":\"Breaking News\",\"tag\":\"breaking\"}]";
		// This is the list from an earlier fetch, and the check at the end needs it unchanged.
		prefs.setNotificationJSONUrl(before);
		// Both prefs are in place before "Yes", and the wait below lets the fetch end before the
		// check.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRunner.waitUntil(PushNotification::ready, 10000);
		assertEquals(before, prefs.getNotificationJSONUrl());
	}

	/** "No" reaches the service as "off". */
	@Test
	public void uaOptOutTurnsPushOff() {
		PushNotification.startUp(app);
		AppRunner.launchToSectionFront();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppRunner.waitUntil(PushNotification::ready, 10000);
		assertFalse(UAirship.shared().getPushManager().isPushEnabled());
	}

	/** Job 1, "whiz" (values-mcc997 sets pushSystem): the start posts the InstanceID token to whizPushUrl; "Yes" hands the default tags and "on" over. */
	@Test
	@Config(qualifiers = "mcc997")
	public void whizSetupAtTheStartTakesTheOptInChoice() throws Exception {
		readyWhiz();
		// The same sender gives the same token, so it can be compared with what was stored and
		// posted.
		String token = InstanceID.getInstance(app).getToken(app.getString(R.string.whizGcmSender), "GCM");
		assertEquals(token, new ConfigPrefs.AppPrefs(app).getWhizGcmKey()); // kept only once the server took it
		// A GET on whizPushUrl gives back what the served endpoint recorded, and the token post
		// must be among it.
		String recorded = get(app.getString(R.string.whizPushUrl));
		// This is a text match, so the key order and spacing of the posted JSON count.
		assertTrue(recorded, recorded.contains("{\"token\":\"" + token + "\",\"pub_id\":\"1\",\"sender_id\":\"000000000000\"}"));
		assertTrue(WhizInterface.isEnablePush());
		// WhizInterface.setTags keeps nothing (the whiz server takes no tags): the tags are the stored choice.
		assertEquals("{\"enabled\":[\"breaking\"]}", new ConfigPrefs.UserPrefs(app).getEnabledNotificationTags());
	}

	/** At the start, an old GCM id in the user prefs has the old push prefs deleted. */
	@Test
	public void oldPushPrefsAreDeletedAtTheStart() {
		SharedPreferences user = app.getSharedPreferences("WHIZ_USER_PREFS", 0);
		user.edit().putString("android_gcm_id", "old-id").putString("android_ua_app_key", "old-key").commit();
		// This runs the start again, with the old prefs already written.
		app.onCreate();
		assertFalse(user.contains("android_gcm_id"));
		assertFalse(user.contains("android_ua_app_key"));
	}

	/** Job 2: check boxes, a sub-menu and Back; the chosen tags reach the push service. */
	@Test
	public void categoriesReachThePushService() {
		readyUa();
		NotificationSettings settings = Robolectric.buildActivity(NotificationSettings.class).setup().get();
		// Rows are found by their visible text, so changing a label in the resources breaks these
		// tests.
		ListView list = (ListView) settings.findViewById(R.id.notificationMenu);
		((CheckBox) row(list, "Sports").findViewById(R.id.notificationMenuItemCheck)).performClick();

		// The "Teams" group opens NotificationSubSettings; its choice comes back as the result.
		list.performItemClick(null, position(list, "Teams"), 0);
		Intent sub = shadowOf(settings).getNextStartedActivityForResult().intent;
		assertEquals(NotificationSubSettings.class.getName(), sub.getComponent().getClassName());
		NotificationSubSettings subSettings = Robolectric.buildActivity(NotificationSubSettings.class, sub).setup().get();
		ListView subList = (ListView) subSettings.findViewById(R.id.notificationMenu);
		((CheckBox) row(subList, "Valley Rovers").findViewById(R.id.notificationMenuItemCheck)).performClick();
		// Robolectric does not route the result to the caller, so the code and intent are handed
		// back by hand.
		subSettings.onBackPressed();
		shadowOf(settings).receiveResult(sub, shadowOf(subSettings).getResultCode(), shadowOf(subSettings).getResultIntent());
		// One team was picked, so the group's count reads "1".
		assertEquals("1", ((TextView) row(list, "Teams").findViewById(R.id.notificationMenuItemSubMenuCount)).getText().toString());

		// The tags go to the service on the Back key, so the check must follow it.
		settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// "rovers" comes from the "Valley Rovers" row picked in the sub-menu.
		assertEquals(new HashSet<String>(Arrays.asList("breaking", "sports", "rovers", "v1")),
				UAirship.shared().getPushManager().getTags());
	}

	/** Remove all, undo and defaults change the edits only; the service gets them on Back. */
	@Test
	public void removeAllUndoAndDefaults() {
		readyUa();
		NotificationSettings settings = Robolectric.buildActivity(NotificationSettings.class).setup().get();
		ListView list = (ListView) settings.findViewById(R.id.notificationMenu);
		((CheckBox) row(list, "Local News").findViewById(R.id.notificationMenuItemCheck)).performClick();
		list.performItemClick(null, position(list, "Remove All Notifications"), 0);
		assertFalse(((CheckBox) row(list, "Breaking News").findViewById(R.id.notificationMenuItemCheck)).isChecked());
		// Undo goes back to the state at opening, which drops the earlier "Local News" click as
		// well.
		list.performItemClick(null, position(list, "Undo Changes"), 0);
		assertTrue(((CheckBox) row(list, "Breaking News").findViewById(R.id.notificationMenuItemCheck)).isChecked());
		assertFalse(((CheckBox) row(list, "Local News").findViewById(R.id.notificationMenuItemCheck)).isChecked());
		((CheckBox) row(list, "Sports").findViewById(R.id.notificationMenuItemCheck)).performClick();
		// The defaults override the "Sports" click made just before.
		list.performItemClick(null, position(list, "Use Default Notifications"), 0);
		// This uses the back button view rather than the key, so both ways of leaving must send
		// the tags.
		settings.findViewById(R.id.back).performClick();
		assertEquals(new HashSet<String>(Arrays.asList("breaking", "v1")), UAirship.shared().getPushManager().getTags());
		assertTrue(settings.isFinishing());
	}

	/** The sound and vibration switches reach the push service. */
	@Test
	public void soundAndVibrationSwitches() {
		readyUa();
		NotificationSettings settings = Robolectric.buildActivity(NotificationSettings.class).setup().get();
		ListView list = (ListView) settings.findViewById(R.id.notificationMenu);
		((CheckBox) row(list, "Notification Sound").findViewById(R.id.notificationMenuItemCheck)).performClick();
		((CheckBox) row(list, "Receive Notifications").findViewById(R.id.notificationMenuItemCheck)).performClick();
		// Only sound and push were switched; vibration keeps its earlier value.
		assertFalse(UAirship.shared().getPushManager().isSoundEnabled());
		assertTrue(UAirship.shared().getPushManager().isVibrateEnabled());
		assertFalse(UAirship.shared().getPushManager().isPushEnabled());
	}

	/** Job 3: a GCM message while the app is not on screen; its notification opens SplashScreen, then the story. */
	@Test
	public void gcmPushOpensItsStory() throws Exception {
		// The key is stored before startUp, so the start finds one already there.
		new ConfigPrefs.AppPrefs(app).setWhizGcmKey("registered-before");
		WhizInterface.startUp(app);
		WhizInterface.setPushEnabled(true);
		String storyUrl = AppRunner.startServer() + "story/cd-1002";

		Notification notification = receiveGcm("Floods: river levels fall", storyUrl);
		assertEquals("Floods: river levels fall", shadowOf(notification).getContentText().toString());
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(SplashScreen.class.getName(), tap.getComponent().getClassName());
		assertEquals(storyUrl, tap.getStringExtra("WhizStoryUrl"));
		// A second push while the first waits: each notification keeps its own story.
		Notification second = receiveGcm("Footbridge approved", AppRunner.startServer() + "story/cd-1001");
		assertEquals(AppRunner.startServer() + "story/cd-1001", shadowOf(second.contentIntent).getSavedIntent().getStringExtra("WhizStoryUrl"));
		// This is read again after the second push. Matching PendingIntents share one set of
		// extras, so it fails if both notifications use the same one.
		tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(storyUrl, tap.getStringExtra("WhizStoryUrl"));

		assertOpensStory(tap, storyUrl);
	}

	/** Job 3 with the app on screen ("whiz" build): the notification opens StoryView at once, on the pushed story. */
	@Test
	@Config(qualifiers = "mcc997")
	public void whizPushWhileOnScreenOpensStoryView() {
		readyWhiz(); // SectionFront stays on screen
		String storyUrl = AppRunner.startServer() + "story/cd-1002";
		Intent tap = shadowOf(receiveGcm("Floods: river levels fall", storyUrl).contentIntent).getSavedIntent();
		assertEquals(StoryView.class.getName(), tap.getComponent().getClassName());
		assertTrue(tap.getBooleanExtra("isLaunchedFromUA", false));
		// A missing ContentIdPosition gives -1, and get(-1) then throws instead of passing.
		assertEquals(storyUrl, StoryView.mContentList.get(tap.getIntExtra("ContentIdPosition", -1)).getUri());
	}

	/** Job 3, push SDK: OPENED with a bit.ly link; SplashScreen expands it through the replacement and opens the story. */
	@Test
	public void uaOpenedWithShortLinkOpensItsStory() {
		readyUa();
		Bundle payload = new Bundle();
		payload.putString(PushMessage.EXTRA_ALERT, "Footbridge approved");
		payload.putString("whizurl", "http://bit.ly/cbx-footbridge");
		// The package and category are set so the broadcast reaches this app's receiver.
		app.sendBroadcast(new Intent(BaseIntentReceiver.ACTION_NOTIFICATION_OPENED).setPackage(app.getPackageName())
				.addCategory(app.getPackageName()).putExtra(BaseIntentReceiver.EXTRA_PUSH_MESSAGE, payload));
		Intent splash = AppRunner.nextStartedActivity(5000);
		assertEquals(SplashScreen.class.getName(), splash.getComponent().getClassName());
		// SplashScreen receives the short link unexpanded and expands it itself.
		assertEquals("http://bit.ly/cbx-footbridge", splash.getStringExtra("StoryURL"));

		assertOpensStory(splash, AppRunner.startServer() + "story/cd-1001");
	}

	/** The push SDK's OPENED without a link, the app closed: the app starts. */
	@Test
	public void uaOpenedWithoutLinkStartsTheApp() {
		// readyUa leaves the visible count at 0, so the app counts as closed.
		readyUa();
		Bundle payload = new Bundle();
		payload.putString(PushMessage.EXTRA_ALERT, "Weekend weather");
		app.sendBroadcast(new Intent(BaseIntentReceiver.ACTION_NOTIFICATION_OPENED).setPackage(app.getPackageName())
				.addCategory(app.getPackageName()).putExtra(BaseIntentReceiver.EXTRA_PUSH_MESSAGE, payload));
		assertEquals(SplashScreen.class.getName(), AppRunner.nextStartedActivity(5000).getComponent().getClassName());
	}

	/** Job 3 with the app on screen: the push SDK's OPENED opens StoryView at once, on the expanded link's story. */
	@Test
	public void uaOpenedWhileOnScreenOpensStoryView() throws Exception {
		readyUa();
		reset(MFActivity.class, "mVisibleActivityCount", 1); // SectionFront is on screen
		Bundle payload = new Bundle();
		payload.putString("whizurl", "http://bit.ly/cbx-floods");
		app.sendBroadcast(new Intent(BaseIntentReceiver.ACTION_NOTIFICATION_OPENED).setPackage(app.getPackageName())
				.addCategory(app.getPackageName()).putExtra(BaseIntentReceiver.EXTRA_PUSH_MESSAGE, payload));
		Intent story = AppRunner.nextStartedActivity(10000);
		assertEquals(StoryView.class.getName(), story.getComponent().getClassName());
		assertEquals(AppRunner.startServer() + "story/cd-1002",
				StoryView.mContentList.get(story.getIntExtra("ContentIdPosition", -1)).getUri());
	}

	// ----- helpers -----

	/** Runs SplashScreen with the push's intent and checks that it opens StoryView on the story of the default section. */
	private void assertOpensStory(Intent splashIntent, String storyUrl) {
		AppRunner.run(SplashScreen.class, splashIntent);
		Intent story = AppRunner.nextStartedActivity(20000);
		assertEquals(StoryView.class.getName(), story.getComponent().getClassName());
		assertTrue(story.getBooleanExtra("isLaunchedFromUA", false));
		assertEquals(storyUrl, StoryView.mContentList.get(story.getIntExtra("ContentIdPosition", -1)).getUri());
		// The story opens inside the default section, not the section it may belong to.
		assertEquals(SectionHandler.getDefaultSection().mSectionId, StoryView.mSection.mSectionId);
	}

	/** The start with push on: the push SDK started, the categories read, "Yes" in the opt-in dialog. */
	private void readyUa() {
		PushNotification.startUp(app);
		AppRunner.launchToSectionFront();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRunner.waitUntil(PushNotification::ready, 10000);
		reset(MFActivity.class, "mVisibleActivityCount", 0); // the app leaves the screen
	}

	/** The start of the "whiz" build, as a new process runs it: MFApp picks the service, the opt-in dialog's "Yes". */
	private void readyWhiz() {
		app.onCreate();
		AppRunner.launchToSectionFront();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The key is kept only once the server took the token, so ready() alone comes too early.
		AppRunner.waitUntil(() -> PushNotification.ready() && new ConfigPrefs.AppPrefs(app).getWhizGcmKey() != null, 20000);
	}

	/** A GCM message through WhizPushReceiver and WhizPushMessageHandler; the notification it posts. */
	private Notification receiveGcm(String message, String url) {
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
				.addCategory(app.getPackageName()).putExtra("message", message).putExtra("whizurl", url));
		// Robolectric only records started services, so the handler is built and started by hand
		// below.
		AppRunner.waitUntil(() -> shadowOf(app).peekNextStartedService() != null, 5000);
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(WhizPushMessageHandler.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(WhizPushMessageHandler.class, service).create().startCommand(0, 1);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// This is a one-element array because the lambda cannot assign a local variable.
		Notification[] posted = new Notification[1];
		// Notifications are matched by their text, so two pushes in one test need different
		// messages.
		AppRunner.waitUntil(() -> (posted[0] = shadowOf(nm).getAllNotifications().stream()
				.filter(n -> message.equals(shadowOf(n).getContentText().toString())).findFirst().orElse(null)) != null, 5000);
		return posted[0];
	}

	/**
	 * Each call builds a new row with no view to reuse, so isChecked reads the state the adapter
	 * holds.
	 */
	private static View row(ListView list, String text) {
		return list.getAdapter().getView(position(list, text), null, list);
	}

	/**
	 * This returns the first row holding a view whose text equals the given text exactly, and
	 * fails the test if there is none.
	 */
	private static int position(ListView list, String text) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (findText(adapter.getView(i, null, list), text)) return i;
		}
		throw new AssertionError("no row " + text);
	}

	private static boolean findText(View v, String text) {
		// A CheckBox is a TextView, so its own label is matched here and its children are never
		// searched.
		if (v instanceof TextView) return text.equals(((TextView) v).getText().toString());
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				if (findText(g.getChildAt(i), text)) return true;
			}
		}
		return false;
	}

	private static String get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			// The body is decoded as UTF-8 whatever charset the server names.
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * This handles static fields only, since it reads with a null instance.
	 */
	private static Object field(Class<?> cls, String name) {
		try {
			Field f = cls.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * The arguments are name and value pairs. An odd count throws, and each value must fit its
	 * field's type.
	 */
	private static void reset(Class<?> cls, Object... namesAndValues) {
		try {
			for (int i = 0; i < namesAndValues.length; i += 2) {
				Field f = cls.getDeclaredField((String) namesAndValues[i]);
				f.setAccessible(true);
				f.set(null, namesAndValues[i + 1]);
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
