package com.solletia.kuaiwan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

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
public abstract class StoreTestCase {

	@Before
	public void startStore() throws Exception {
		StoreServer.start();
		StoreServer.setRefusing(false);
		for (Class<?> c : new Class<?>[] { KuaiWanDb.class, KuaiWanPrefs.class, FileUpdate.class,
				ImageLoader.class, SystemNotifierManager.class }) {
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
		TempConstants.IS_LOGIN = false;
		TempConstants.personInfo = null;
		TempConstants.loginHardModel = null;
		TempConstants.online_token = "";
		TabMainActivity.flash_rom_tab = -1;
		// The host's part: with the sdk-sandbox activity flag on, LocalActivityManager's launches
		// ask for the system's sandbox package, which Robolectric's package manager lacks.
		Field flags = Class.forName("com.android.sdksandbox.flags.Flags").getDeclaredField("FEATURE_FLAGS");
		flags.setAccessible(true);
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
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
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
		waitFor(() -> splash.isFinishing());
		return shadowOf(splash).getNextStartedActivity();
	}

	/** Starts the app after its first run, so the splash leads straight to the main screen. */
	static TabMainActivity startMain() {
		KuaiWanPrefs.getInstance(app()).putBooleanValueForSetting("had_showed_help", true);
		return Robolectric.buildActivity(TabMainActivity.class, launch()).setup().get();
	}

	/**
	 * The child screen a group shows now. The host's part: Robolectric answers getParent() from its
	 * shadow, which LocalActivityManager's launches leave unset, so the group is given to it here.
	 */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T child(ActivityGroup group) {
		T activity = (T) group.getLocalActivityManager().getCurrentActivity();
		shadowOf(activity).setParent(group);
		return activity;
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
		File apk = File.createTempFile(packageName, ".apk");
		info.applicationInfo.sourceDir = apk.getPath();
		info.applicationInfo.publicSourceDir = apk.getPath();
		shadowOf(app().getPackageManager()).installPackage(info);
	}
}
