package com.melrerio.reader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TabHost;

import com.melrerio.reader.db.MyAudioDB;
import com.melrerio.reader.db.MyFavoriteDB;
import com.melrerio.reader.manager.FS;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import stub.StubServer;

/**
 * Base of the app's tests: one stand-in server for the whole run, the SD card mounted, and the
 * app's process-wide singletons made anew for each test, as a new process would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ReaderTestCase {
	protected static StubServer server;

	@Before
	public void setUpReader() throws Exception {
		if (server == null)
			server = StubServer.startAll();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Constructor<FS> fs = FS.class.getDeclaredConstructor();
		fs.setAccessible(true);
		setStatic(Class.forName(FS.class.getName() + "$InstanceHolder"), "instance", fs.newInstance());
		setStatic(MyAudioDB.class, "instance", null);
		setStatic(MyFavoriteDB.class, "instance", null);
	}

	protected static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Runs the main looper until cond holds, as background tasks finish; fails after 10 s. */
	protected static void waitUntil(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Starts the screen the activity asked for last, as the system would. */
	protected static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !type.getName().equals(intent.getComponent().getClassName()))
			throw new AssertionError("expected " + type.getSimpleName() + ", got " + intent);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Starts tab i of the host from its spec's intent, as the TabHost would. */
	protected static Activity startTab(TabHost host, int i) {
		host.setCurrentTab(i);
		Intent intent = shadowOf(shadowOf(host).getCurrentTabSpec()).getContentAsIntent();
		try {
			return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class), intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}
}
