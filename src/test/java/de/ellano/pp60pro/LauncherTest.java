/*
 * Checks the launcher activity two ways: its first screen, rendered with native graphics into a
 * PNG whose visible texts are also printed, and its two line buttons, which hand off to the start
 * screen. The render test resolves the launcher entry through the package manager as the system
 * does, then lays the window out by hand, since nothing else gives it a size in this test.
 * collectTexts walks the view tree in child order and feeds both the printout and the assertions.
 */
package de.ellano.pp60pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app the way Android does, through its launcher activity. Run alone it is the
 * README's start command: it draws the first screen to target/launcher.png and prints its texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherTest {

	@Test
	public void startShowsLauncherScreen() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Asks which activities of this app answer MAIN with the LAUNCHER category; exactly one
		// must.
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
		assertEquals(1, found.size());
		// The resolved package and class make the intent explicit before the activity is built
		// with it.
		launch.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
		Activity activity = Robolectric.buildActivity(StartupActivityLine.class, launch).setup().get();

		View root = activity.getWindow().getDecorView();
		// Exact 480 × 800 specs followed by layout give every view a size, so draw paints the
		// whole screen into the bitmap.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/launcher.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality value of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		List<String> texts = new ArrayList<>();
		collectTexts(root, texts);
		System.out.println("Launcher screen drawn to " + png.getAbsolutePath());
		for (String text : texts) System.out.println("  " + text);

		assertTrue(texts.contains(activity.getString(R.string.app_name)));
		assertTrue(((TextView) activity.findViewById(R.id.projectAbout)).getText().toString().startsWith(activity.getString(R.string.version)));
		for (int id : new int[]{R.id.projectEasy, R.id.projectPro}) {
			Button button = activity.findViewById(id);
			// getCompoundDrawables is ordered left, top, right, bottom: each line button must
			// carry an icon on both sides.
			assertNotNull(button.getCompoundDrawables()[0]);
			assertNotNull(button.getCompoundDrawables()[2]);
		}
	}

	@Test
	public void lineButtonsStartTheStartScreenWithTheirLine() {
		String[] lines = {"easy", "pro"};
		int[] buttons = {R.id.projectEasy, R.id.projectPro};
		for (int i = 0; i < 2; i++) {
			// A fresh launcher per button, because each click finishes the one it was made on.
			Activity activity = Robolectric.buildActivity(StartupActivityLine.class).setup().get();
			activity.findViewById(buttons[i]).performClick();
			Intent next = shadowOf(activity).getNextStartedActivity();
			assertEquals(StartupActivity_easy_pro.class.getName(), next.getComponent().getClassName());
			// The extra named "easy" carries the line's name for both buttons, easy or pro.
			assertEquals(lines[i], next.getStringExtra("easy"));
			assertTrue(activity.isFinishing());
		}
	}

	/**
	 * Depth first, in child order; an invisible view is skipped along with all its children, and
	 * empty texts are left out.
	 */
	private static void collectTexts(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
