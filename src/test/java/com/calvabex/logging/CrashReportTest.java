package com.calvabex.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.calvabex.AppRunner;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.waay.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.net.ssl.HttpsURLConnection;

/** Job 7: crash and log reports reach the crash-report server's replacement over HTTPS (whizCrashLogger is on). */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		AppRunner.startServer(); // also serves the crash reports over HTTPS and has this JVM trust its certificate
	}

	/** An uncaught exception is kept and posted; the kept report is cleared once the server has it. */
	@Test
	public void uncaughtExceptionIsPosted() throws Exception {
		// The test only makes sense with whizCrashLogger on.
		assertTrue(app.getResources().getBoolean(R.bool.whizCrashLogger));
		Thread.setDefaultUncaughtExceptionHandler(null); // as at a start with no handler before the app's
		Logging.initialize(app);
		String marker = "crash-" + System.nanoTime();
		// The exception goes uncaught on its own thread, so it reaches the handler
		// Logging.initialize set.
		Thread worker = new Thread(() -> { throw new IllegalStateException(marker); });
		worker.start();
		// Joined, so the handler has run before the wait starts.
		worker.join();
		AppRunner.waitUntil(() -> reports().contains("java.lang.IllegalStateException: " + marker), 20000);
		// An empty string means the kept report was cleared after the server took it.
		AppRunner.waitUntil(() -> "".equals(new ConfigPrefs.AppPrefs(app).getCrashData()), 5000);
	}

	/** A report left pending by an earlier run is sent at the next start. */
	@Test
	public void pendingReportIsSentAtTheNextStart() {
		String marker = "pending-" + System.nanoTime();
		// A report kept in the shape the logger stores, as if a crash had ended an earlier run.
		new ConfigPrefs.AppPrefs(app).setCrashData("{\"exception\":\"java.lang.RuntimeException: " + marker + "\"}");
		Logging.initialize(app); // what MFApp.onCreate does
		AppRunner.waitUntil(() -> reports().contains(marker), 20000);
	}

	/** The log the previous run left is sent as a report with its text under log_cat, and deleted. */
	@Test
	public void previousRunsLogIsSent() throws Exception {
		String marker = "I/StoryView: opened " + System.nanoTime();
		File log = new File(app.getFilesDir(), "logcat.txt");
		Files.write(log.toPath(), (marker + "\n").getBytes(StandardCharsets.UTF_8));
		LogCat.initialize(app); // what Logging.initialize does with whizLogCatLogger on
		// The file is gone once initialize returns, before the report has reached the server.
		assertFalse(log.exists());
		// The line's newline arrives escaped in the JSON, which the Java literal "\\n" matches.
		AppRunner.waitUntil(() -> reports().contains("\"log_cat\":\"" + marker + "\\n\""), 20000);
	}

	/** The server's record of reports, read over HTTPS as the app sends them. */
	private String reports() {
		try {
			HttpsURLConnection c = (HttpsURLConnection) new URL(app.getString(R.string.whizCrashLoggerUrl)).openConnection();
			// A failure to read the record becomes an AssertionError rather than a report not yet
			// there.
			assertEquals(200, c.getResponseCode());
			try (InputStream in = c.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
