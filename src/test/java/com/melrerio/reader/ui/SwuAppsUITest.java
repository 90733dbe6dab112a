/*
 * Tests SwuAppsUI. Tapping an app and confirming its dialog downloads that app's apk over TLS and
 * starts the install. A download with the https proxy down shows a failure toast and starts
 * nothing.
 */
package com.melrerio.reader.ui;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.melrerio.reader.R;
import com.melrerio.reader.ReaderTestCase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SwuAppsUITest extends ReaderTestCase {
	private SwuAppsUI apps;

	@Before
	public void open() {
		apps = Robolectric.buildActivity(SwuAppsUI.class).setup().get();
	}

	/**
	 * Taps the app's view, then the positive button of the dialog with the given title.
	 */
	private void download(int app, String title) {
		apps.findViewById(app).performClick();
		dialog(title).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void eachAppDownloadsItsApkAndStartsTheInstall() throws Exception {
		// Each case pairs a view id with its confirmation title and the name of the apk that is
		// served and expected on disk.
		Object[][] cases = { { R.id.app1, "星辰GMAT黄历", "gmat.apk" }, { R.id.app2, "星辰查考位", "ibt.apk" } };
		for (Object[] c : cases) {
			download((Integer) c[0], (String) c[1]);
			assertInstalls(apps, "stubs/data/portal/mdl/" + c[2]);
			assertTrue(server.tlsRequests.contains("www.apps-portal.example/mdl/" + c[2]));
		}
	}

	@Test
	public void aFailedDownloadShowsItsToast() throws Exception {
		withProxyDown("https", () -> {
			download(R.id.app1, "星辰GMAT黄历");
			waitUntil(() -> "无法下载应用，请检查网络连接".equals(ShadowToast.getTextOfLatestToast()));
			assertNull(shadowOf(apps).getNextStartedActivity());
		});
	}
}
