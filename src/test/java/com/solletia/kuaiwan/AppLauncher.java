/*
 * Walks the app's first run by hand: builds the splash, feeds the activity it started into the
 * help screen, jumps to the last help page and taps its button, then opens each main tab in turn.
 * After every step print flattens the visible view tree into one line of texts and app drawable
 * names on standard output. The run reads as a transcript and asserts nothing.
 */
package com.solletia.kuaiwan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solletia.kuaiwan.ui.view.KwFlingGallery;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start for a reader (README): runs SplashActivity from the manifest with the store
 * stand-in up, follows it through help to the main screen and prints what each screen shows.
 * Not a test of its own: run it with mvn test -Dtest=AppLauncher.
 */
public class AppLauncher extends StoreTestCase {

	@Test
	public void run() {
		// setup runs the activity through create, start and resume, so the splash begins its own
		// timers here.
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		print(splash);
		waitFor(() -> splash.isFinishing());
		// Help is built from the exact intent the splash started, so its extras arrive as in a
		// real launch.
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class,
				shadowOf(splash).getNextStartedActivity()).setup().get();
		print(help);
		KwFlingGallery pages = help.findViewById(R.id.shot_img_show_gallery);
		// Selecting the last page and then waiting until it is the first visible one lets the
		// gallery lay it out before its button is looked up.
		pages.setSelection(pages.getCount() - 1);
		waitFor(() -> pages.getFirstVisiblePosition() == pages.getCount() - 1);
		// The selected view is the page on show; clicking its experience button is what makes help
		// start the main screen read below.
		pages.getSelectedView().findViewById(R.id.experience).performClick();
		TabMainActivity main = Robolectric.buildActivity(TabMainActivity.class,
				shadowOf(help).getNextStartedActivity()).setup().get();
		for (int tab : new int[] { R.id.tab_main_hall, R.id.tab_main_guide, R.id.tab_main_personal_center,
				R.id.tab_main_kuaiwan }) {
			main.findViewById(tab).performClick();
			// The deadline is fixed once before waiting, giving each tab about 1.5 seconds for its
			// loads to answer before it is printed.
			long answered = System.currentTimeMillis() + 1500;
			waitFor(() -> System.currentTimeMillis() > answered);
			print(main);
		}
	}

	private static void print(Activity activity) {
		StringBuilder text = new StringBuilder();
		collect(activity.getWindow().getDecorView(), text);
		System.out.println("== " + activity.getClass().getSimpleName() + ":" + text);
	}

	private static void collect(View view, StringBuilder text) {
		// Hidden views return at once, so INVISIBLE and GONE views drop out of the transcript
		// together with all their children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// A TextView with text ends that branch, so a button prints only its label; an empty
		// TextView falls through so its background still counts.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			text.append(" [").append(((TextView) view).getText()).append(']');
			return;
		}
		if (view instanceof ImageView) {
			art(((ImageView) view).getDrawable(), text);
		}
		// The background is checked for every view, after an ImageView's own picture, so one image
		// view can print two names.
		art(view.getBackground(), text);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), text);
			}
		}
	}

	/** The app's own art, by its resource name. */
	private static void art(Drawable drawable, StringBuilder text) {
		// Robolectric records which resource a drawable was made from; a null drawable or one not
		// built from a resource gives 0 and prints nothing.
		int id = drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
		// Only resources of the app's own package are named, so framework drawables such as
		// default backgrounds stay out.
		if (id > 0 && RuntimeEnvironment.getApplication().getPackageName().equals(
				RuntimeEnvironment.getApplication().getResources().getResourcePackageName(id))) {
			text.append(" <").append(RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id)).append('>');
		}
	}
}
