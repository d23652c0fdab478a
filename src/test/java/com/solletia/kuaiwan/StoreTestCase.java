/*
 * Prepares every Robolectric test of the app against the StoreServer routes and supplies drivers
 * for them. Before each test the server starts answering, each listed class's static self-typed
 * field is nulled, TempConstants' login state is reset, and the device gets an empty mounted
 * sdcard with free space. The @Config shadows patch host behaviour for every subclass's tests.
 * Tests pass the splash with launch or startMain, pump the main looper with waitFor, and act
 * through press, child and installPackage.
 */
package com.solletia.kuaiwan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Scroller;

import com.solletia.kuaiwan.components.FileUpdate;
import com.solletia.kuaiwan.components.ImageLoader;
import com.solletia.kuaiwan.components.SystemNotifierManager;
import com.solletia.kuaiwan.personalcenter.model.TempConstants;
import com.solletia.kuaiwan.store.KuaiWanDb;
import com.solletia.kuaiwan.store.KuaiWanPrefs;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import storeserver.StoreServer;

/**
 * Runs the app in Robolectric against the store stand-in: the server is up before each test, and
 * the app's process-wide singletons start afresh as they would in a new process.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { StoreTestCase.ShadowChildActivity.class, StoreTestCase.ShadowChildActivityGroup.class,
		StoreTestCase.ShadowInstantScroller.class })
public abstract class StoreTestCase {

	/**
	 * The host's part: a gallery's slide re-posts itself until its Scroller has run its time, which
	 * Robolectric's paused clock never lets pass while it runs the posts; the slide ends at once.
	 */
	@Implements(Scroller.class)
	public static class ShadowInstantScroller {
		@RealObject
		private Scroller real;

		@Implementation
		protected boolean computeScrollOffset() {
			if (real.isFinished()) {
				return false;
			}
			// abortAnimation puts the current position at the final one and marks the scroll
			// finished, so returning true lets the caller apply the end position once, and its
			// next call gets false.
			real.abortAnimation();
			return true;
		}
	}

	/**
	 * The host's part: Robolectric's getParent() answers only what a test set, so a child screen of
	 * an ActivityGroup gets the parent that LocalActivityManager attached it with.
	 */
	@Implements(Activity.class)
	public static class ShadowChildActivity extends ShadowActivity {
		@RealObject
		private Activity real;

		@Implementation
		@Override
		protected Activity getParent() {
			Activity parent = super.getParent();
			// mParent is where Activity keeps the parent it was attached with; for a screen
			// started outside a group it is null, so null still comes back then.
			return parent != null ? parent : (Activity) ReflectionHelpers.getField(real, "mParent");
		}
	}

	/** The same for the screens that are groups themselves (their current child stays the real one). */
	@Implements(ActivityGroup.class)
	public static class ShadowChildActivityGroup extends ShadowChildActivity {
	}

	@Before
	public void startStore() throws Exception {
		StoreServer.start();
		StoreServer.setRefusing(false);
		for (Class<?> c : new Class<?>[] { KuaiWanDb.class, KuaiWanPrefs.class, FileUpdate.class,
				ImageLoader.class, SystemNotifierManager.class }) {
			for (Field f : c.getDeclaredFields()) {
				// Only a static field whose declared type is exactly the class itself is cleared;
				// constants and other statics keep their values, and so would a field typed as an
				// interface or superclass.
				if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
		// Login state is held in statics too, so it goes back to logged out, with no person,
		// hardware model or token.
		TempConstants.IS_LOGIN = false;
		TempConstants.personInfo = null;
		TempConstants.loginHardModel = null;
		TempConstants.online_token = "";
		TabMainActivity.flash_rom_tab = -1;
		// the device: a mounted sdcard holding nothing of the app yet, free space on it and in the phone
		FileUtils.deleteQuietly(new File(com.solletia.kuaiwan.constants.Config.SDCARD_PATH_KUAIWAN));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(com.solletia.kuaiwan.constants.Config.SDCARD_ROOT_PATH, 100000, 50000, 50000);
		ShadowStatFs.registerStats(com.solletia.kuaiwan.constants.Config.ANDROID_DATA_DIRECTORY, 100000, 50000, 50000);
		// The host's part: with the sdk-sandbox activity flag on, LocalActivityManager's launches
		// ask for the system's sandbox package, which Robolectric's package manager lacks.
		Field flags = Class.forName("com.android.sdksandbox.flags.Flags").getDeclaredField("FEATURE_FLAGS");
		flags.setAccessible(true);
		// The platform's flags object is saved first so that every flag but the intercepted one
		// still answers as before; the proxy implements only the field's declared type, which is
		// what lets set accept it.
		final Object platform = flags.get(null);
		flags.set(null, Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { flags.getType() },
				(proxy, method, args) -> method.getName().equals("sandboxActivitySdkBasedContext") ? Boolean.FALSE
						: method.invoke(platform, args)));
	}

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Lets the main thread run (delayed messages included) until done holds; fails after 20 s. */
	static void waitFor(BooleanSupplier done) {
		// The deadline is wall-clock time, not the looper's paused clock; done is checked before
		// each round, so a condition already true returns at once without running anything.
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			// Each round moves the main looper's clock 50 ms and runs what fell due, then sleeps
			// 10 ms of real time so pool and server threads can deliver; a message posted 300 ms
			// ahead runs in the sixth round.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Starts the app at its launcher screen and returns the intent the splash leaves with. */
	static Intent launch() {
		final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// setup() has already run create, start and resume; the loop lets the splash's work go on
		// until it calls finish.
		waitFor(() -> splash.isFinishing());
		// Null when the splash finished without starting anything.
		return shadowOf(splash).getNextStartedActivity();
	}

	/** Starts the app after its first run, so the splash leads straight to the main screen. */
	static TabMainActivity startMain() {
		// The preference has to be written before launch() runs, since the splash decides during
		// it; the splash's intent then builds TabMainActivity, extras included.
		KuaiWanPrefs.getInstance(app()).putBooleanValueForSetting("had_showed_help", true);
		return Robolectric.buildActivity(TabMainActivity.class, launch()).setup().get();
	}

	/** Presses a key as a device sends it: down then up, to the screen's window. */
	static void press(Activity screen, int keyCode) {
		View decor = screen.getWindow().getDecorView();
		// The decor view passes keys to the activity as a device would; Back acts on the up event
		// only after its down was tracked, so both events are needed.
		decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	/** The child screen a group shows now. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T child(ActivityGroup group) {
		// Null when the group has started no child; a T other than the child's real class fails
		// with ClassCastException where the caller assigns the result.
		return (T) group.getLocalActivityManager().getCurrentActivity();
	}

	/** Installs a package in the host's package manager, as if the user had installed it. */
	static void installPackage(String packageName, int versionCode) throws Exception {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.versionCode = versionCode;
		info.versionName = "v" + versionCode;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.name = packageName;
		// A real, empty file backs both source paths; createTempFile needs a prefix of at least
		// three characters.
		File apk = File.createTempFile(packageName, ".apk");
		info.applicationInfo.sourceDir = apk.getPath();
		info.applicationInfo.publicSourceDir = apk.getPath();
		shadowOf(app().getPackageManager()).installPackage(info);
	}
}
