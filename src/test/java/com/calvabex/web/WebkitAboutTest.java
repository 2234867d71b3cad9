/*
 * Runs the in-app browser and About under Robolectric, with pages served by the local server that
 * AppRunner starts. It checks, through the WebView shadows, which url or inline data each page
 * loaded and how the prev, refresh and back controls reach the WebView. It also checks the headers
 * that a web section sends once the reader has logged in.
 */
package com.calvabex.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.calvabex.AppRunner;
import com.calvabex.activity.About;
import com.calvabex.activity.SectionFront;
import com.calvabex.activity.Webkit;
import com.calvabex.ui.SectionSelector;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.waay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** The in-app browser (Webkit) and About, on the served publication. */
@RunWith(RobolectricTestRunner.class)
public class WebkitAboutTest {

	/**
	 * Builds the intent Webkit reads. WebKitUrl is left out when url is null, so
	 * creditsAndMissingUrl can see the page shown without one; Title is put even when it is null.
	 */
	private static Webkit webkit(String url, String title) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Webkit.class);
		if (url != null) intent.putExtra("WebKitUrl", url);
		intent.putExtra("Title", title);
		return AppRunner.run(Webkit.class, intent);
	}

	@Test
	public void webkitLoadsItsUrlAndNavigates() {
		String base = AppRunner.startServer();
		Webkit page = webkit(base + "files/pages/help.html", "Help");
		WebView web = (WebView) page.findViewById(R.id.webkit);
		assertEquals(base + "files/pages/help.html", shadowOf(web).getLastLoadedUrl());
		assertEquals("Help", ((TextView) page.findViewById(R.id.title)).getText().toString());
		web.loadUrl(base + "files/pages/terms.html");
		shadowOf(web).setCanGoBack(true); // a page followed from help.html
		page.findViewById(R.id.prev).performClick();
		// The shadow records each goBack call, so a count of one shows that the single click on
		// prev reached the WebView.
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		page.findViewById(R.id.refresh).performClick();
		// refresh is checked the same way, by the count of reload calls on the WebView.
		assertEquals(1, shadowOf(web).getReloadInvocations());
		page.findViewById(R.id.back).performClick();
		assertTrue(page.isFinishing());
	}

	@Test
	public void backAfterOneFollowedLinkReturnsToTheFirstPage() {
		String base = AppRunner.startServer();
		Webkit page = webkit(base + "files/pages/help.html", "Help");
		WebView web = (WebView) page.findViewById(R.id.webkit);
		// With two history entries pushed, there is a page to return to, so Back is expected to
		// call goBack once and leave the activity open instead of finishing it.
		shadowOf(web).pushEntryToHistory(base + "files/pages/help.html");
		shadowOf(web).pushEntryToHistory(base + "files/pages/terms.html"); // a link followed from help.html
		page.onBackPressed();
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertFalse(page.isFinishing());
	}

	@Test
	public void creditsAndMissingUrl() {
		// __CREDITS__ is not loaded as a url: the page is built as inline data, so it is read
		// through getLastLoadData rather than getLastLoadedUrl.
		WebView credits = (WebView) webkit("__CREDITS__", "Credits").findViewById(R.id.webkit);
		assertTrue(shadowOf(credits).getLastLoadData().data.contains("Credits"));
		// With no WebKitUrl extra, Webkit still loads inline data, here an error page containing
		// "Oops!".
		WebView none = (WebView) webkit(null, "Nothing").findViewById(R.id.webkit);
		assertTrue(shadowOf(none).getLastLoadData().data.contains("Oops!"));
	}

	@Test
	public void webSectionOpensWebkitWithTheLoginHeaders() {
		SectionFront front = AppRunner.launchToSectionFront();
		ConfigPrefs.UserPrefs user = new ConfigPrefs.UserPrefs(front);
		user.setLoggedIn(true);
		user.setLoginName("reader@calvabex-daily.example");
		user.setPassword("a rather long password for the valley");
		new SectionSelector(front).setCurrentSection(109); // "Contact Us", atype webkit
		// Selecting the section starts Webkit through the normal activity flow; the test waits up
		// to 10 seconds for that intent.
		Intent intent = AppRunner.nextStartedActivity(10000);
		assertEquals(Webkit.class.getName(), intent.getComponent().getClassName());
		assertTrue(intent.getBooleanExtra("WebkitSection", false));
		Webkit page = AppRunner.run(Webkit.class, intent);
		WebView web = (WebView) page.findViewById(R.id.webkit);
		assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("files/pages/contact.html"));
		Map<String, String> headers = shadowOf(web).getLastAdditionalHttpHeaders();
		String auth = headers.get("Authorization");
		// The header must hold "Basic " plus base64 of name:password on one line. Base64.DEFAULT
		// inserts line breaks when encoding, and this 68-character pair encodes to about 92
		// characters, so a break would show up here.
		assertFalse(auth.contains("\n"));
		assertEquals("reader@calvabex-daily.example:a rather long password for the valley",
				new String(android.util.Base64.decode(auth.substring("Basic ".length()), android.util.Base64.DEFAULT)));
		assertEquals("true", headers.get("Whiz-Logged-In"));
	}

	@Test
	public void aboutShowsTheAboutTextAndWhizLogoOpensWebkit() {
		AppRunner.launchToSectionFront();
		About about = AppRunner.run(About.class, new Intent(RuntimeEnvironment.getApplication(), About.class));
		// About loads its text with a base url, so the html is read through
		// getLastLoadDataWithBaseURL.
		String html = shadowOf((WebView) about.findViewById(R.id.aboutText)).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("Calvabex Daily brings you the news"));
		assertTrue(html.contains("href=\"mailto:newsdesk@calvabex-daily.example\"")); // plain text, linked
		about.findViewById(R.id.whizLogo).performClick();
		// The logo click is expected to start Webkit at once, so the next started activity is read
		// without waiting.
		Intent next = shadowOf(about).getNextStartedActivity();
		assertEquals(Webkit.class.getName(), next.getComponent().getClassName());
	}
}
