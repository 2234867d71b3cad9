/*
 * Displays the About screen: a painted banner header and the app's about text, rendered in a
 * WebView. Text stored as HTML is shown as is; plain text has its line breaks doubled, links
 * detected, and is wrapped in an HTML page. The user's font-size preference sets the text size,
 * with a fallback for one specific display size. Tapping back or the banner closes the screen with
 * a fade, and tapping the logo opens Webkit with a fixed URL.
 */
package com.calvabex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.ConfigPrefs;

public class About extends MFActivity implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.about);

		setupAboutPage();
	}

	/**
	 * Setup About screen
	 */
	private void setupAboutPage() {

		View headerLayout = findViewById(R.id.header);
		ImageView bannerImage = (ImageView) findViewById(R.id.bannerImage);

		UIUtils.paintBanner(bannerImage, headerLayout);

		// The banner doubles as a close button, handled in onClick.
		bannerImage.setOnClickListener(this);

		findViewById(R.id.whizLogo).setOnClickListener(this);

		// Get the about text, converting plain text to HTML if needed
		String text;
		// This resource flag decides whether the stored about text is already HTML.
		boolean isHtmlFormat = getResources().getBoolean(R.bool.aboutTextIsHtml);
		if (isHtmlFormat) {
			text = new ConfigPrefs.AppPrefs(this).getAboutText();
		} else {
			// Both newline and the Unicode line separator U+2028 become blank lines before the
			// HTML conversion.
			text = new ConfigPrefs.AppPrefs(this).getAboutText().replaceAll("\n", "\n\n")
					.replaceAll("\u2028", "\n\n"); 
			SpannableString sp = new SpannableString(text);
			// Linkify.ALL marks web addresses, emails, phone numbers and map addresses as spans,
			// which Html.toHtml emits as links.
			Linkify.addLinks(sp, Linkify.ALL);
			text = "<HTML><BODY><P>" + Html.toHtml(sp) + "</P></BODY></HTML>";
		}

		WebView aboutText = (WebView) findViewById(R.id.aboutText);

		// Set text size
		int fontSize = new ConfigPrefs.UserPrefs(this).getFontSize();
		DisplayMetrics metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		WebSettings settings = aboutText.getSettings();
		// A preference above 1 is applied directly; otherwise only a 160 dpi 600x1024 display gets
		// size 4, and other screens keep the WebView default.
		if (fontSize > 1) {
			UIUtils.setWebViewTextSize(settings, fontSize);
		} else {
			if (metrics.densityDpi == DisplayMetrics.DENSITY_DEFAULT
					&& metrics.heightPixels == 1024
					&& metrics.widthPixels == 600) {
				UIUtils.setWebViewTextSize(settings, 4);
			}
		}

		// With a null base URL, the HTML is rendered as UTF-8 with no origin for relative
		// references.
		aboutText.loadDataWithBaseURL(null, text, "text/html", "UTF-8", null);
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.back || id == R.id.bannerImage) {
			finish();
			// No enter animation is used, and the closing screen fades out.
			overridePendingTransition(0, R.anim.fade_out);
		} else if (id == R.id.whizLogo) {
			Intent intent = new Intent(this, Webkit.class);
			intent.putExtra("WebKitUrl", "http://www.appmaker.example");
			intent.putExtra("Title", "");
			// CLEAR_TOP reuses an existing Webkit instance on the back stack instead of stacking
			// another.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}
}
