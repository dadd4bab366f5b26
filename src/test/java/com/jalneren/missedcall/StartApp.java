/*
 * Launches the app on Robolectric as the phone's launcher would, with native graphics, and reports
 * what the main screen shows. It prints the action bar's tabs with the selected one marked, and
 * every visible non-empty text on the window and on any dialog that is showing. It then writes a
 * PNG screenshot to target/main-screen.png. The launcher class is taken from the package manager's
 * launch intent, so the test follows whatever activity the manifest names.
 */
package com.jalneren.missedcall;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start on Robolectric's phone: launches the manifest's launcher activity, prints what
 * the main screen shows and writes target/main-screen.png. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> launcher =
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		// Idling the main looper runs the work posted during setup before anything on the screen
		// is read.
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("Started " + launcher.getName());
		ActionBar bar = activity.getActionBar();
		// bar is null when the activity has no platform action bar; then no tabs are printed.
		for (int i = 0; bar != null && i < bar.getTabCount(); i++) {
			System.out.println("Tab: " + bar.getTabAt(i).getText()
					+ (i == bar.getSelectedNavigationIndex() ? " (selected)" : ""));
		}
		View screen = activity.getWindow().getDecorView();
		printTexts("Screen", screen);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only a dialog that is still showing is included; a latest dialog that was already
		// dismissed is ignored.
		View dialogView = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
		if (dialogView != null) {
			printTexts("Dialog", dialogView);
		}

		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(shot);
		screen.draw(canvas);
		if (dialogView != null) {
			// Dims the screen with half-opaque black, then moves the origin so that the dialog is
			// drawn centred over it.
			canvas.drawARGB(128, 0, 0, 0);
			canvas.translate((screen.getWidth() - dialogView.getWidth()) / 2f,
					(screen.getHeight() - dialogView.getHeight()) / 2f);
			dialogView.draw(canvas);
		}
		File file = new File("target/main-screen.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}

	private static void printTexts(String where, View view) {
		// Hidden views are skipped along with all their children. A text is printed only when it
		// is non-empty and at least part of it is on screen.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0
				&& view.getGlobalVisibleRect(new Rect())) {
			System.out.println(where + ": " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(where, group.getChildAt(i));
			}
		}
	}
}
