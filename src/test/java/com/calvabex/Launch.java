/*
 * Launches the app through AppRunner in a single Robolectric test and reports what came up: the
 * section's name and the titles in SectionFront.mContentList go to standard output, then the whole
 * window is drawn into a PNG. It asserts nothing, so it fails only when the launch times out or
 * the image cannot be written.
 */
package com.calvabex;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.calvabex.activity.SectionFront;
import com.calvabex.waay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (mvn -q test -Dtest=Launch): the content server's replacement, then the app as Android starts it,
 * through SplashScreen to SectionFront; prints what the section front lists and writes target/section_front.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void start() throws Exception {
		SectionFront front = AppRunner.launchToSectionFront();
		System.out.println("Section: " + ((TextView) front.findViewById(R.id.sectionName)).getText());
		for (int i = 0; i < SectionFront.mContentList.size(); i++) {
			System.out.println("  " + SectionFront.mContentList.get(i).getTitle());
		}
		View screen = front.getWindow().getDecorView();
		// The decor view is measured and laid out at exactly the bitmap's size, so the drawing
		// fills the 1080 x 1920 image; the NATIVE graphics mode makes draw produce real pixels.
		screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 1080, 1920);
		Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// Relative to the working directory; FileOutputStream does not create a missing target
		// folder.
		File png = new File("target/section_front.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality of 100 is ignored.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: " + png.getAbsolutePath());
	}
}
