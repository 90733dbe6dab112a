/*
 * Base class of the Robolectric tests. Before each test, setUpReader resets the shared
 * StubServer's settings and request logs, restores the default proxy selector, mounts the SD card,
 * swaps in a fresh FS, and clears the database singletons and the Weibo login. The Weibo folders
 * are recomputed last because they depend on the new FS. The helpers drive the screens as the
 * system and a user would: starting the next activity, tapping rows and title buttons, answering
 * dialogs, and polling the main looper with waitUntil until background work shows its effect.
 */
package com.melrerio.reader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.melrerio.reader.R;

import com.melrerio.reader.db.MyAudioDB;
import com.melrerio.reader.db.MyFavoriteDB;
import com.melrerio.reader.manager.FS;
import com.melrerio.reader.ui.TabWeiboUI;
import com.melrerio.reader.ui.WeiboLoginUI;
import com.melrerio.reader.ui.WeiboPageUI;
import com.melrerio.reader.weibo.WeiboConfig;
import com.melrerio.reader.weibo.WeiboCrawler;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.Assert;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import stub.StubServer;

/**
 * Base of the app's tests: one stand-in server for the whole run, the SD card mounted, and the
 * app's process-wide singletons made anew for each test, as a new process would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ReaderTestCase {
	/**
	 * Started by the first test and kept for the rest of the JVM, so all tests share one server
	 * and only its settings and logs are reset.
	 */
	protected static StubServer server;
	/**
	 * Captured when the class loads, before any onRequest hook has replaced the default.
	 */
	private static final ProxySelector PROXIES = ProxySelector.getDefault();

	@Before
	public void setUpReader() throws Exception {
		if (server == null)
			server = StubServer.startAll();
		// Removes the selector an earlier test's onRequest installed, so that hook no longer sees
		// requests.
		ProxySelector.setDefault(PROXIES);
		// Both go back to 0, the value the tests that do not set them rely on.
		server.msPerKb = 0;
		server.cutAfterKb = 0;
		// The request logs are cleared so that a test's assertions see only its own requests.
		server.fileRequests.clear();
		server.tlsRequests.clear();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// FS is rebuilt through its private constructor and written into the holder's instance
		// field, so FS.getInstance() returns a new object, as it would in a new process.
		Constructor<FS> fs = FS.class.getDeclaredConstructor();
		fs.setAccessible(true);
		FS instance = fs.newInstance();
		setStatic(Class.forName(FS.class.getName() + "$InstanceHolder"), "instance", instance);
		// Setting these to null makes the next access of each database create it again instead of
		// reusing one an earlier test opened.
		setStatic(MyAudioDB.class, "instance", null);
		setStatic(MyFavoriteDB.class, "instance", null);
		WeiboCrawler.logout();
		// These folders were computed once when WeiboConfig loaded, so they are recomputed against
		// the new FS.
		WeiboConfig.weiboJsonDir = instance.getFile("weibo/json").getAbsolutePath();
		WeiboConfig.weiboImageDir = instance.getFile("weibo/images").getAbsolutePath();
	}

	protected static void setStatic(Class<?> c, String name, Object value) throws Exception {
		// getDeclaredField also finds private fields; passing null as the target works only for a
		// static field.
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Runs body with the proxy for scheme ("http" or "https") on a closed port, as with no network. */
	protected static void withProxyDown(String scheme, Runnable body) throws IOException {
		// The previous value is kept so it can be restored afterwards.
		String port = System.getProperty(scheme + ".proxyPort");
		// Binding port 0 picks a free port, and closing the socket leaves nothing listening there,
		// so connections through the proxy are refused.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty(scheme + ".proxyPort", String.valueOf(closed.getLocalPort()));
		}
		try {
			body.run();
		} finally {
			System.setProperty(scheme + ".proxyPort", port);
		}
	}

	/** Runs the main looper until cond holds, as background tasks finish; fails after 10 s. */
	protected static void waitUntil(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Idling runs the callbacks that background tasks have posted to the main thread,
			// before the condition is checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean())
				return;
			// The deadline is checked after the condition, so a condition met on the last pass
			// still succeeds.
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			try {
				// The pause lets background threads make progress between passes.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Until the test ends, hook sees the URI of each connection the app opens, on its thread. */
	protected static void onRequest(Consumer<URI> hook) {
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				// HttpURLConnection asks the default selector on every connection it opens, so the
				// hook runs on the connecting thread; the answer still comes from the saved
				// selector, so routing is unchanged.
				hook.accept(uri);
				return PROXIES.select(uri);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress sa, IOException e) {
				PROXIES.connectFailed(uri, sa, e);
			}
		});
	}

	/** The intent of the screen the activity asked for next, which must be type. */
	protected static Intent started(Activity from, Class<?> type) {
		// getNextStartedActivity removes the intent from the shadow's queue, so each call checks
		// the next one; a null intent also fails.
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !type.getName().equals(intent.getComponent().getClassName()))
			throw new AssertionError("expected " + type.getSimpleName() + ", got " + intent);
		return intent;
	}

	/** Starts the screen the activity asked for next, as the system would. */
	protected static <T extends Activity> T next(Activity from, Class<T> type) {
		// setup() takes the activity through create, start and resume with the checked intent.
		return Robolectric.buildActivity(type, started(from, type)).setup().get();
	}

	/** Starts tab i of the host from its spec's intent, as the TabHost would. */
	protected static Activity startTab(TabHost host, int i) {
		host.setCurrentTab(i);
		// A tab's content is its spec's intent, which is started here as its own activity.
		Intent intent = shadowOf(shadowOf(host).getCurrentTabSpec()).getContentAsIntent();
		try {
			return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class), intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The row view the list shows at pos. */
	protected static View row(ListView list, int pos) {
		// A new view from the adapter with no convertView, so it shows the adapter's current data
		// rather than a child the list laid out.
		return list.getAdapter().getView(pos, null, list);
	}

	protected static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The width of the bitmap an ImageView shows, or -1 when it shows no bitmap. */
	protected static int bitmapWidth(View image) {
		Drawable d = ((ImageView) image).getDrawable();
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() : -1;
	}

	/** Taps row pos of the list. */
	protected static void clickRow(ListView list, int pos) {
		// The item id comes from the list, so listeners get the same id a real tap would give.
		list.performItemClick(row(list, pos), pos, list.getItemIdAtPosition(pos));
	}

	/** Taps the picture of a title bar button (ui.ImageButton). */
	protected static void clickTitleButton(Activity a, int id) {
		((ViewGroup) a.findViewById(id)).findViewById(R.id.title_btn_iv).performClick();
	}

	/** The shown, not dismissed, alert dialog with this title; fails after 10 s. */
	protected static AlertDialog dialog(String title) {
		// A one-element array, because the lambda cannot assign a local; when several dialogs
		// match, the last one in the shown list wins.
		AlertDialog[] found = new AlertDialog[1];
		waitUntil(() -> {
			for (Dialog d : ShadowDialog.getShownDialogs())
				if (d instanceof AlertDialog && d.isShowing()
						&& title.equals(String.valueOf(((ShadowAlertDialog) shadowOf(d)).getTitle())))
					found[0] = (AlertDialog) d;
			return found[0] != null;
		});
		return found[0];
	}

	/** Answers the page-jump dialog of a paged screen with input. */
	protected static void jump(Activity a, String input) {
		// Tapping the page view opens the jump dialog; its text field gets the input before the
		// positive button is pressed.
		a.findViewById(R.id.page).performClick();
		AlertDialog d = dialog("请输入要跳转到的页数");
		((EditText) ((ShadowAlertDialog) shadowOf(d)).getView()).setText(input);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** Waits for the install of the apk the activity downloaded, which must be the one served. */
	protected static void assertInstalls(Activity a, String served) throws IOException {
		Intent[] install = new Intent[1];
		// Each poll takes the next started intent off the queue, so the first one started after
		// the download is the one checked.
		waitUntil(() -> (install[0] = shadowOf(a).getNextStartedActivity()) != null);
		// The apk is expected in the download folder on the SD card, under the served file's name.
		File apk = new File(Environment.getExternalStorageDirectory(), "download/" + new File(served).getName());
		Assert.assertEquals(Intent.ACTION_VIEW, install[0].getAction());
		Assert.assertEquals("application/vnd.android.package-archive", install[0].getType());
		Assert.assertEquals(apk.getAbsolutePath(), install[0].getData().getPath());
		// The saved file must match the served one byte for byte.
		Assert.assertArrayEquals(Files.readAllBytes(new File(served).toPath()), Files.readAllBytes(apk.toPath()));
	}

	/**
	 * Signs in on the WeiboLoginUI that from started last, as its page would: fetches the authorize
	 * URL, feeds its redirect (the code followed by codeSuffix) to the WebViewClient, and hands the
	 * login's result back to from. Returns the request code from used.
	 */
	protected static int signIn(Activity from, String codeSuffix) throws IOException {
		// The login screen is built from the intent that from started for a result, so its request
		// code can be returned.
		IntentForResult req = shadowOf(from).getNextStartedActivityForResult();
		WeiboLoginUI login = Robolectric.buildActivity(WeiboLoginUI.class, req.intent).setup().get();
		WebView web = login.findViewById(R.id.loginView);
		HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		// The redirect is not followed, so its Location header, the URL the page would go to next,
		// can be read.
		c.setInstanceFollowRedirects(false);
		// Reporting that page start to the WebViewClient stands in for the browser's navigation; a
		// non-empty codeSuffix lets a test change the code the login receives.
		shadowOf(web).getWebViewClient().onPageStarted(web, c.getHeaderField("Location") + codeSuffix, null);
		waitUntil(login::isFinishing);
		// The login's result code and intent are delivered to from the way onActivityResult would
		// receive them.
		shadowOf(from).receiveResult(req.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		return req.requestCode;
	}

	/** Taps account row pos on a new Weibo tab, signs in, and returns the page the row opens. */
	protected static WeiboPageUI openWeiboPage(int pos) throws IOException {
		TabWeiboUI tab = Robolectric.buildActivity(TabWeiboUI.class).setup().get();
		clickRow(tab.findViewById(R.id.weibo_topic_list), pos);
		// Tapping a row first asks for a login, so the page opens only after signIn hands the
		// result back.
		signIn(tab, "");
		return next(tab, WeiboPageUI.class);
	}
}
