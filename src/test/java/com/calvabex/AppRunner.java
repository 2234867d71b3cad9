package com.calvabex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.GridView;

import com.calvabex.activity.SectionFront;
import com.calvabex.activity.SplashScreen;
import com.calvabex.activity.StoryView;
import com.calvabex.alertbar.AlertBar;
import com.calvabex.appwidget.WidgetActivity;
import com.calvabex.database.Database;
import com.calvabex.pager.StoryDetailFragment;
import com.calvabex.stubserver.ContentServer;
import com.calvabex.waay.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/** Runs the app under Robolectric as Android starts it: the content server, SplashScreen, then what it starts. */
public final class AppRunner {

	public static String startServer() {
		return ContentServer.start();
	}

	/** Runs the main looper's tasks until the condition holds (the app's workers post back to it). */
	public static void waitUntil(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			// Idling runs the tasks that workers have posted so far, and the sleep gives them time
			// to post more.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			// The condition is checked after each idle and before the deadline test, so a
			// condition that holds at the deadline still passes.
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
			try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
	}

	/** The intent of the next activity that the app starts, waiting for the worker that starts it. */
	public static Intent nextStartedActivity(long timeoutMs) {
		Intent[] next = new Intent[1];
		// The array carries the intent out of the lambda. getNextStartedActivity removes the
		// intent it returns, so each call yields the next one.
		waitUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, timeoutMs);
		return next[0];
	}

	public static <T extends Activity> T run(Class<T> cls, Intent intent) {
		// setup() runs create, start, postCreate, resume and visible, as a real launch does.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/**
	 * The app's static state as a new process has it (Robolectric keeps statics between the tests of a class): its
	 * database too is opened anew, as MFApp opens it, on this test's application.
	 */
	public static void newProcess() {
		// These statics outlive a test. Left set, the next launch would start with the previous
		// test's section and lists.
		SectionFront.mSection = null;
		SectionFront.mContentList = null;
		StoryView.mContentList = null;
		StoryView.mSection = null;
		WidgetActivity.mContentList = null;
		StoryDetailFragment.mTextSize = 3;
		AlertBar.destroy();
		try {
			// The field is private, so it is reached by reflection. The old database is closed
			// before the field is cleared, so it does not stay open beside the new one.
			Field db = Database.class.getDeclaredField("mDatabase");
			db.setAccessible(true);
			SQLiteDatabase open = (SQLiteDatabase) db.get(null);
			if (open != null && open.isOpen()) open.close();
			db.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
		Database.initDatabase(RuntimeEnvironment.getApplication());
	}

	/** Starts the app, as a new process, from its launcher activity and follows it to SectionFront with its first section loaded. */
	public static SectionFront launchToSectionFront() {
		newProcess();
		startServer();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), SplashScreen.class.getName());
		run(SplashScreen.class, launcher);
		// SplashScreen starts SectionFront from a worker, so the test waits for the intent rather
		// than reading it at once.
		Intent next = nextStartedActivity(20000);
		SectionFront front = run(SectionFront.class, next);
		waitUntilLoaded(front);
		return front;
	}

	public static void waitUntilLoaded(SectionFront front) {
		GridView grid = (GridView) front.findViewById(R.id.gridView);
		waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0, 20000);
	}

	/** Taps a row of the section front's list, as a reader does, and runs the StoryView that it opens. */
	public static StoryView tapRow(SectionFront front, int row) {
		GridView grid = (GridView) front.findViewById(R.id.gridView);
		// performItemClick fires the grid's item listener the way a tap would.
		grid.performItemClick(grid.getChildAt(row), row, grid.getAdapter().getItemId(row));
		Intent intent = nextStartedActivity(5000);
		if (!StoryView.class.getName().equals(intent.getComponent().getClassName())) throw new AssertionError("started " + intent);
		StoryView story = run(StoryView.class, intent);
		// The story page counts as ready once its WebView exists.
		waitUntil(() -> story.findViewById(R.id.webView) != null, 5000);
		return story;
	}

	/** A copy of the server's data folder that the running server serves from now on (until contentserver.data is cleared). */
	public static File dataCopy() throws IOException {
		Path src = new File("stubs/data").toPath();
		Path dst = Files.createTempDirectory("data");
		try (Stream<Path> paths = Files.walk(src)) {
			for (Path p : (Iterable<Path>) paths::iterator) {
				// Files.walk lists a folder before its contents, so each folder is created, empty,
				// before its files are copied. The root maps to dst itself, which REPLACE_EXISTING
				// accepts because it is empty.
				Files.copy(p, dst.resolve(src.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		// The server reads this property, so later requests are served from the copy and a test
		// can edit data without touching stubs/data.
		System.setProperty("contentserver.data", dst.toString());
		return dst.toFile();
	}
}
