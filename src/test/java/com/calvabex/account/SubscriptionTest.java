/*
 * Exercises in-app subscriptions under the mcc999 qualifier, where Settings shows the subscription
 * block. Each test instance makes its own RSA key pair and signs purchase JSON with SHA1withRSA.
 * The matching public key goes in as google_license_key, either in the stored inapp_params
 * (useTestKey, for activities opened afterwards) or in a copy of publication.json
 * (serveWithTestKey, for the check at launch). Static setters on InAppBillingService decide what
 * the store reports as owned or bought. unpaid clears them, together with the contentserver.data
 * property, after each test.
 */
package com.calvabex.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.android.vending.billing.InAppBillingService;
import com.calvabex.AppRunner;
import com.calvabex.activity.CreateAccount;
import com.calvabex.activity.LinkAccount;
import com.calvabex.activity.Settings;
import com.calvabex.activity.SubscriptionPromptWebview;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.waay.R;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.time.Duration;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The subscription build (values-mcc999 sets useIAP): purchase, restore, inventory at launch, create and link account.
 * The billing stand-in answers unpaid; a test signs its own purchase with its own key pair to show the check in force.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mcc999")
public class SubscriptionTest {

	/**
	 * This product id is used both as the owned SKU and inside the purchase JSON, so the two
	 * always agree.
	 */
	private static final String SKU_1M = "calvabex.daily.sub.1m";

	/**
	 * JUnit makes a new instance for each test method, so every test signs with a fresh key pair.
	 */
	private final KeyPair mKeys = keyPair();

	private static KeyPair keyPair() {
		// Checked exceptions are wrapped so the generator can be called from a field initializer.
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(1024);
			return generator.generateKeyPair();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns the signature as Base64 text, the form handed to InAppBillingService next to the
	 * data. getBytes uses the platform charset, which gives the same bytes as UTF-8 for this
	 * ASCII-only JSON.
	 */
	private static String sign(PrivateKey key, String data) throws Exception {
		Signature sig = Signature.getInstance("SHA1withRSA");
		sig.initSign(key);
		sig.update(data.getBytes());
		return Base64.getEncoder().encodeToString(sig.sign());
	}

	/**
	 * The sku is spliced into the JSON unescaped, so it must not contain quotes. purchaseState 0
	 * is the only state these tests produce.
	 */
	private static String purchase(String sku) {
		return "{\"orderId\":\"GPA.0001\",\"packageName\":\"com.calvabex.waay\",\"productId\":\"" + sku
				+ "\",\"purchaseTime\":1715000000000,\"purchaseState\":0,\"purchaseToken\":\"tok-1\"}";
	}

	private String publicKey() {
		// getEncoded gives the X.509 SubjectPublicKeyInfo bytes of the RSA key, Base64-encoded
		// here.
		return Base64.getEncoder().encodeToString(mKeys.getPublic().getEncoded());
	}

	/** The stored config's inapp_params with this test's public key as google_license_key. */
	private void useTestKey() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// inapp_params is itself a JSON string, so it is parsed, its google_license_key is added
		// or replaced, and it is written back as a string.
		String params = new ConfigPrefs.AppPrefs(app).getInAppConfig();
		String withKey = new JSONObject(params).put("google_license_key", publicKey()).toString();
		// commit writes synchronously, so the new key is stored before the calling test's next
		// step. The config must already be saved, which is why callers open Settings first.
		app.getSharedPreferences(ConfigPrefs.AppPrefs.PREF_ID, 0).edit().putString("inapp_params", withKey).commit();
	}

	@After
	public void unpaid() {
		InAppBillingService.setOwnedPurchase(null, null, null);
		InAppBillingService.setNextBuyPaid(null, null);
		System.clearProperty("contentserver.data");
	}

	/** Settings' buy button, then the prompt's monthly buy link. */
	private SubscriptionPromptWebview tapBuyLink() throws Exception {
		Settings settings = SettingsTest.openSettings();
		// The key is swapped in after launch has stored the config and before the buy flow starts.
		useTestKey();
		assertEquals(View.VISIBLE, settings.findViewById(R.id.subItemsLayout).getVisibility());
		settings.findViewById(R.id.buySubButton).performClick();
		Intent intent = shadowOf(settings).getNextStartedActivity();
		assertEquals(SubscriptionPromptWebview.class.getName(), intent.getComponent().getClassName());

		SubscriptionPromptWebview prompt = AppRunner.run(SubscriptionPromptWebview.class, intent);
		WebView web = (WebView) prompt.findViewById(R.id.subscriptionHtml);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Subscribe to Calvabex Daily"));
		// The looper is drained before and after the link, first to finish setting up the page and
		// then to run the purchase flow the link starts.
		shadowOf(Looper.getMainLooper()).idle();
		// true means the WebViewClient handled the buy link itself instead of loading it in the
		// page.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://publisher.example/buy1m"));
		shadowOf(Looper.getMainLooper()).idle();
		return prompt;
	}

	@Test
	public void aBuyLinkRunsThePurchaseFlowAndTheStoreAnswersUnpaid() throws Exception {
		// No paid answer is set, so the purchase ends unpaid.
		SubscriptionPromptWebview prompt = tapBuyLink();
		// the store's purchase screen is left without paying: nothing bought, nothing unlocked
		assertFalse(new ConfigPrefs.UserPrefs(prompt).isSubscribedToFreeContent());
		assertNull(shadowOf(prompt).getNextStartedActivity());
		assertFalse(prompt.isFinishing());
	}

	@Test
	public void aPaidBuySubscribesAndOpensCreateAccount() throws Exception {
		String data = purchase(SKU_1M);
		// The next buy returns this data signed with the private half of the key now in
		// inapp_params, so it passes the signature check.
		InAppBillingService.setNextBuyPaid(data, sign(mKeys.getPrivate(), data));
		SubscriptionPromptWebview prompt = tapBuyLink();
		assertTrue(new ConfigPrefs.UserPrefs(prompt).isSubscribedToFreeContent());
		assertEquals(CreateAccount.class.getName(), shadowOf(prompt).getNextStartedActivity().getComponent().getClassName());
		assertTrue(prompt.isFinishing());
	}

	@Test
	public void restoreFromSettingsMarksTheSubscription() {
		// as the inventory at launch leaves it for a verified purchase that the server does not know
		com.calvabex.activity.SectionFront front = AppRunner.launchToSectionFront();
		// Sets the restore flag directly, as launch would for such a purchase.
		new ConfigPrefs.UserPrefs(front).setRestoreSubscription(true);
		front.findViewById(R.id.settings).performClick();
		Settings settings = AppRunner.run(Settings.class, AppRunner.nextStartedActivity(5000));
		assertTrue(settings.findViewById(R.id.restoreSubButton).isEnabled());
		settings.findViewById(R.id.restoreSubButton).performClick();
		// Three seconds of looper time let the delayed restore work run and show its dialog.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		AlertDialog done = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Subscription Restored Successfully", shadowOf(done).getMessage().toString());
		done.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // its only button, "Ok"
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(new ConfigPrefs.UserPrefs(settings).isSubscribedToFreeContent());
		// Once restored, the button is disabled, so a second restore is not offered.
		assertFalse(settings.findViewById(R.id.restoreSubButton).isEnabled());
	}

	@Test
	public void aStorysRestoreLinkMarksTheSubscriptionAndUnlocksTheStory() {
		com.calvabex.activity.SectionFront front = PaywallTest.launch();
		// as the inventory at launch leaves it for a verified purchase that the server does not know
		ConfigPrefs.UserPrefs prefs = new ConfigPrefs.UserPrefs(front);
		prefs.setRestoreSubscription(true);
		com.calvabex.activity.StoryView story = PaywallTest.openPaidStory(front, "cd-1601");
		WebView web = PaywallTest.storyWeb(story);
		// The paywall page carries a whiz:restore link, and the client claims it instead of
		// loading it.
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("whiz:restore"));
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "whiz:restore"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		AlertDialog done = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Subscription Restored Successfully", shadowOf(done).getMessage().toString());
		done.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // its only button, "Ok"
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(prefs.isSubscribedToFreeContent());
		// The restore flag is cleared once the subscription is marked.
		assertFalse(prefs.isRestoreSubscription());
		// the pages are built again, now with the full story
		assertTrue(shadowOf(PaywallTest.storyWeb(story)).getLastLoadDataWithBaseURL().data.contains("borrow four million"));
	}

	/** Serves a copy of the data whose inapp_params carry this test's public key, so SplashScreen checks with it. */
	private void serveWithTestKey() throws Exception {
		// Edits publication.json in the data copy. The inapp_params inside its config is a JSON
		// string, so it is parsed, given the key and serialized again before the file is rewritten
		// as UTF-8.
		Path pub = AppRunner.dataCopy().toPath().resolve("publication.json");
		JSONObject json = new JSONObject(new String(Files.readAllBytes(pub), StandardCharsets.UTF_8));
		JSONObject config = json.getJSONObject("config");
		config.put("inapp_params", new JSONObject(config.getString("inapp_params")).put("google_license_key", publicKey()).toString());
		Files.write(pub, json.toString().getBytes(StandardCharsets.UTF_8));
	}


	@Test
	public void theInventoryAtLaunchWritesTheSubscriptionPrefs() throws Exception {
		serveWithTestKey();
		ConfigPrefs.UserPrefs prefs = new ConfigPrefs.UserPrefs(RuntimeEnvironment.getApplication());
		// Both flags start true, so seeing them false proves the launch inventory wrote them.
		prefs.setSubscribedToFreeContent(true);
		prefs.setRestoreSubscription(true);
		AppRunner.launchToSectionFront();
		// nothing owned: the subscription prefs are cleared
		AppRunner.waitUntil(() -> !prefs.isSubscribedToFreeContent() && !prefs.isRestoreSubscription(), 10000);
	}

	@Test
	public void aVerifiedPurchaseIsOfferedForRestoreAndAWronglySignedOneIsNot() throws Exception {
		serveWithTestKey();
		String data = purchase(SKU_1M);
		// An owned purchase signed with the matching key makes launch set the restore flag but not
		// the subscribed flag, since the server does not know the purchase yet.
		InAppBillingService.setOwnedPurchase(SKU_1M, data, sign(mKeys.getPrivate(), data));
		ConfigPrefs.UserPrefs prefs = new ConfigPrefs.UserPrefs(RuntimeEnvironment.getApplication());
		AppRunner.launchToSectionFront();
		AppRunner.waitUntil(prefs::isRestoreSubscription, 10000);
		assertFalse(prefs.isSubscribedToFreeContent());

		// The same data signed by an unrelated key fails the check. The restore flag left true by
		// the first launch must turn false after the second.
		InAppBillingService.setOwnedPurchase(SKU_1M, data, sign(keyPair().getPrivate(), data));
		AppRunner.launchToSectionFront();
		AppRunner.waitUntil(() -> !prefs.isRestoreSubscription(), 10000);
	}

	private static void fill(android.app.Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	@Test
	public void createAccountChecksItsFieldsAndLinksThePurchase() throws Exception {
		SettingsTest.openSettings();
		useTestKey();
		// This Google account is the one expected as the linked account at the end.
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("reader@example.com", "com.google"));
		String data = purchase(SKU_1M);
		InAppBillingService.setOwnedPurchase(SKU_1M, data, sign(mKeys.getPrivate(), data));
		CreateAccount create = AppRunner.run(CreateAccount.class, new Intent(RuntimeEnvironment.getApplication(), CreateAccount.class));
		// Draining the looper lets CreateAccount finish its startup before the first click.
		shadowOf(Looper.getMainLooper()).idle();

		// Each click stops at the first failing field, in the order first name, email format,
		// matching passwords. Every step fills just enough to reach the next check.
		create.findViewById(R.id.createAccount).performClick();
		assertEquals("Please enter First Name", ShadowToast.getTextOfLatestToast());
		fill(create, R.id.firstName, "Ada");
		fill(create, R.id.lastName, "Reader");
		fill(create, R.id.email, "ada.example.com");
		create.findViewById(R.id.createAccount).performClick();
		assertEquals("Please enter a valid email address", ShadowToast.getTextOfLatestToast());
		fill(create, R.id.email, "ada@example.com");
		fill(create, R.id.userName, "ada");
		fill(create, R.id.password, "one");
		fill(create, R.id.verifyPassword, "two");
		create.findViewById(R.id.createAccount).performClick();
		assertEquals("Passwords do not match!", ShadowToast.getTextOfLatestToast());

		fill(create, R.id.verifyPassword, "one");
		create.findViewById(R.id.createAccount).performClick();
		// The success layout appears only after the server answers, and the toast names the new
		// user name.
		AppRunner.waitUntil(() -> create.findViewById(R.id.successMessageLayout).getVisibility() == View.VISIBLE, 10000);
		assertEquals("Your account ada is created and linked to your subscription.", ShadowToast.getTextOfLatestToast());
		assertEquals("reader@example.com", new ConfigPrefs.UserPrefs(create).getLinkedGoogleAccount());
	}

	@Test
	public void linkAccountLinksThePurchaseToAKnownReader() throws Exception {
		SettingsTest.openSettings();
		useTestKey();
		String data = purchase(SKU_1M);
		InAppBillingService.setOwnedPurchase(SKU_1M, data, sign(mKeys.getPrivate(), data));
		// CreateAccount's "I already have an account" passes its caller on
		Intent fromStory = new Intent(RuntimeEnvironment.getApplication(), CreateAccount.class).putExtra("CallerActivity", com.calvabex.activity.StoryView.class);
		CreateAccount create = AppRunner.run(CreateAccount.class, fromStory);
		create.findViewById(R.id.linkAccount).performClick();
		Intent intent = shadowOf(create).getNextStartedActivity();
		// The caller is passed on, and FORWARD_RESULT makes LinkAccount's result go to
		// CreateAccount's own caller rather than back to CreateAccount.
		assertEquals(com.calvabex.activity.StoryView.class, intent.getSerializableExtra("CallerActivity"));
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);

		LinkAccount link = AppRunner.run(LinkAccount.class, intent);
		shadowOf(Looper.getMainLooper()).idle();
		fill(link, R.id.userName, "reader");
		link.findViewById(R.id.linkAccount).performClick();
		// A missing password is refused at once. The wrong password that follows has to wait for
		// the server's answer.
		assertEquals("Please enter Password", ShadowToast.getTextOfLatestToast());
		fill(link, R.id.password, "wrong");
		link.findViewById(R.id.linkAccount).performClick();
		AppRunner.waitUntil(() -> "Incorrect username or password.".equals(ShadowToast.getTextOfLatestToast()), 10000);
		fill(link, R.id.password, "valley-news");
		link.findViewById(R.id.linkAccount).performClick();
		// A successful link finishes LinkAccount, and its toast names the linked reader.
		AppRunner.waitUntil(link::isFinishing, 10000);
		AppRunner.waitUntil(() -> "Your subscription is linked to reader.".equals(ShadowToast.getTextOfLatestToast()), 5000);
	}
}
