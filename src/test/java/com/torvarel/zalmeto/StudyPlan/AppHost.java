package com.torvarel.zalmeto.StudyPlan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import accountserver.AccountServer;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.torvarel.zalmeto.bean.User;
import com.torvarel.zalmeto.control.CommonUserControler;

import java.io.File;
import java.io.FileOutputStream;
import java.net.BindException;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the app's screens in the host (Robolectric) against the account server stand-in, as a user
 * would: from the launcher the manifest declares, following each screen the app starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {
	protected Application app;

	/** Waits (a minute at most) while another run on this machine holds the port. */
	@BeforeClass
	public static void startServer() throws Exception {
		// Retries every second while the port is taken; the 61st BindException (i == 60) is
		// rethrown, so the wait lasts about a minute. Any other exception from start() fails at
		// once.
		for (int i = 0;; i++) {
			try {
				AccountServer.start();
				return;
			} catch (BindException e) {
				if (i == 60)
					throw e;
				Thread.sleep(1000);
			}
		}
	}

	@AfterClass
	public static void stopServer() {
		// The server lives for the whole class, so every test method in it shares its accounts and
		// posts.
		AccountServer.stop();
	}

	@Before
	public void setUpHost() {
		// the host's clock starts at 1970: set it to today, as the app sees it on a device
		SystemClock.setCurrentTimeMillis(new Date().getTime());
		// Taken again before each test, as Robolectric gives each test a fresh application.
		app = RuntimeEnvironment.getApplication();
	}

	protected SharedPreferences prefs() {
		// Tests read the app's state from this file, such as the payment flag and the flower and
		// message counts.
		return app.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
	}

	/** Registers an account through the app's client, which logs it in. */
	protected User register(String name) {
		// The reply arrives through a callback; the box holds the result code and the registered
		// user for the wait below.
		AtomicReference<Object[]> box = new AtomicReference<>();
		User user = new User();
		user.setUserName(name);
		user.setUserPsw("secret1");
		user.setDriverCode("device-" + name);
		new CommonUserControler(app).doRegister(user, (res, registered) -> box.set(new Object[] { res, registered }));
		waitFor(() -> box.get() != null);
		assertEquals("1", box.get()[0]);
		return (User) box.get()[1];
	}

	/** The screen the launcher opens, as the manifest declares it. */
	protected Activity launch() throws Exception {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertNotNull("no launcher activity", intent);
		return open(intent);
	}

	/** Starts the screen of this intent and runs it to resumed. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T open(Intent intent) throws Exception {
		// The intent must name an explicit component, or getComponent() returns null here.
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		// setup() takes the screen through create, start and resume before it is returned.
		T activity = (T) Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}

	/** The next screen this one started, opened; fails when it started none. */
	protected static <T extends Activity> T next(Activity from) throws Exception {
		// Taking the intent removes it from the shadow's queue, so each started screen is followed
		// once.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull(from.getClass().getSimpleName() + " started no screen", intent);
		return open(intent);
	}

	/** Runs what is queued on the main thread. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper, where the server's answers arrive, until done (10 s at most). */
	public static void waitFor(BooleanSupplier done) {
		// 500 rounds of at most 20 ms sleep give about 10 s, plus the time spent idling. The check
		// after idle() skips the sleep once the answer is in.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			idle();
			if (!done.getAsBoolean()) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
			}
		}
		assertTrue("no answer", done.getAsBoolean());
	}

	/** Runs a step of the user's while the device has no network, then brings the network back. */
	protected void withoutNetwork(Runnable step) {
		ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getActiveNetworkInfo();
		// With no active network info the app sees no connection; the saved info is put back after
		// the step.
		shadowOf(manager).setActiveNetworkInfo(null);
		step.run();
		shadowOf(manager).setActiveNetworkInfo(network);
	}

	/** Lets the answers of requests in flight arrive (one second). */
	public static void settle() throws InterruptedException {
		// Ten rounds of 100 ms with no condition: unlike waitFor, this never fails.
		for (int i = 0; i < 10; i++) {
			Thread.sleep(100);
			idle();
		}
	}

	/** Draws the screen into target/screens/name.png. */
	protected static File screenshot(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView().getRootView();
		// A window not yet laid out has zero size, and createBitmap rejects a zero dimension, so
		// 480x800 is used then.
		int width = root.getWidth() > 0 ? root.getWidth() : 480;
		int height = root.getHeight() > 0 ? root.getHeight() : 800;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
