/*
 * Opens the ISay report screen by calling SectionHandler's private loadSection through reflection
 * with the ISAY section from the section list. The test then fills the form, checks the refusal
 * for empty comments, and picks one photo through a chooser dialog and a result fed back by hand.
 * It confirms the disclaimer before any mail intent starts, then checks every extra of that
 * intent. The mail result is fed back to show the success toast and finishing, and a second ISay
 * shows that the name and email are kept.
 */
package com.calvabex.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.calvabex.AppRunner;
import com.calvabex.utils.SectionHandler;
import com.calvabex.waay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Job 6: the "isay" section opens ISay, which checks its fields, keeps the contact fields and e-mails the report. */
@RunWith(RobolectricTestRunner.class)
public class ISayTest {

	/**
	 * The application context is used both for its queue of started activities and for its files
	 * directory.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void isaySectionSendsTheReportWithItsPhoto() throws Exception {
		SectionFront front = AppRunner.launchToSectionFront();
		SectionHandler.NewsSection isaySection = null;
		for (SectionHandler.NewsSection s : SectionHandler.getSectionList()) {
			// If several sections have the ISAY type, the last one wins. If none has it, null is
			// passed on to loadSection.
			if (s.mSectionType == SectionHandler.SectionType.ISAY) isaySection = s;
		}
		// The parameter types must match the private method's signature exactly, or
		// getDeclaredMethod throws.
		Method loadSection = SectionHandler.class.getDeclaredMethod("loadSection", Context.class, SectionHandler.NewsSection.class, boolean.class);
		loadSection.setAccessible(true);
		loadSection.invoke(null, front, isaySection, false);
		// loadSection starts ISay through the application context, so the intent is read from the
		// application's shadow, not the activity's.
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(ISay.class.getName(), open.getComponent().getClassName());
		ISay isay = AppRunner.run(ISay.class, open);

		type(isay, R.id.name, "Ann Reader");
		type(isay, R.id.phone, "555 0100");
		type(isay, R.id.email, "ann@example.org");
		isay.findViewById(R.id.send).performClick();
		// Filling the contact fields is not enough; an empty comment is refused on its own.
		assertEquals("Please enter comments", ShadowToast.getTextOfLatestToast());

		// One photo, picked through the media chooser.
		while (shadowOf(isay).getNextStartedActivityForResult() != null) { } // what SectionFront started
		isay.findViewById(R.id.btn).performClick();
		// The chooser's positive button leads to the pick intent read below, but only after the
		// looper runs its handler.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle(); // the dialog's button handler
		Intent pick = shadowOf(isay).getNextStartedActivityForResult().intent;
		File photo = new File(app.getFilesDir(), "bridge.png");
		// A real image is copied into the files directory so the Uri points at a readable file.
		// REPLACE_EXISTING lets repeated runs overwrite it.
		Files.copy(new File("stubs/data/files/images/news-blue.png").toPath(), photo.toPath(), StandardCopyOption.REPLACE_EXISTING);
		shadowOf(isay).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		assertEquals(View.VISIBLE, isay.findViewById(R.id.photo).getVisibility());
		// After a photo is picked, the button is hidden, so only one photo can be attached.
		assertEquals(View.INVISIBLE, isay.findViewById(R.id.btn).getVisibility());

		type(isay, R.id.comments, "The new footbridge at dusk.");
		isay.findViewById(R.id.send).performClick();
		AlertDialog disclaimer = ShadowAlertDialog.getLatestAlertDialog();
		// The send click only shows the disclaimer; the mail intent starts after its positive
		// button.
		assertNull("nothing sent before the disclaimer", shadowOf(isay).getNextStartedActivityForResult());
		disclaimer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent mail = shadowOf(isay).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] {"newsdesk@calvabex-daily.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Calvabex Daily (Send Us Your News)", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The body lists name, email, phone and comments in that order, each on its own line,
		// which is not the order they were typed.
		assertEquals("Sender Name: Ann Reader\nEmail Id: ann@example.org\nPhone#: 555 0100\nComments: The new footbridge at dusk.",
				mail.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(Uri.fromFile(photo), mail.getParcelableExtra(Intent.EXTRA_STREAM));

		// Feeding RESULT_OK back for the mail intent is what counts as sent.
		shadowOf(isay).receiveResult(mail, Activity.RESULT_OK, null);
		assertEquals("Successfully sent the email.", ShadowToast.getTextOfLatestToast());
		assertTrue(isay.isFinishing());

		// The contact fields are kept for the next report.
		ISay next = AppRunner.run(ISay.class, new Intent(app, ISay.class));
		assertEquals("Ann Reader", ((EditText) next.findViewById(R.id.name)).getText().toString());
		assertEquals("ann@example.org", ((EditText) next.findViewById(R.id.email)).getText().toString());
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}
}
