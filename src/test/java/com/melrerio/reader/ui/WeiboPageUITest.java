/*
 * Robolectric checks of one Weibo account page. They cover the banner counts and picture, the
 * timeline with its thumbnails, loading more and refreshing, and following and unfollowing. They
 * also cover two refreshes racing a slow thumbnail download, and reopening from the cached
 * timeline with no network. Before each test, openPage opens the first account's page and waits
 * for its first 21 rows.
 */
package com.melrerio.reader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.melrerio.reader.R;
import com.melrerio.reader.ReaderTestCase;
import com.melrerio.reader.weibo.WeiboConfig;

import java.io.File;
import java.lang.Thread.UncaughtExceptionHandler;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class WeiboPageUITest extends ReaderTestCase {
	private WeiboPageUI page;
	private ListView list;

	@Before
	public void openPage() throws Exception {
		page = openWeiboPage(0);
		list = page.findViewById(R.id.page_weibo_list);
		waitUntil(() -> list.getCount() == 21);
	}

	/**
	 * Shared by the online and offline tests, so both must show the same counts, a 50-pixel-wide
	 * banner picture and the same first post.
	 */
	private void assertBanner() {
		assertEquals("Weibo : 30", text(page.getWindow().getDecorView(), R.id.page_weibo_banner_weibo_tv));
		assertEquals("Follower : 15230", text(page.getWindow().getDecorView(), R.id.page_weibo_banner_follower_tv));
		waitUntil(() -> bitmapWidth(page.findViewById(R.id.page_weibo_banner_iv)) == 50);
		assertEquals("图书馆本周六开放至晚十点，欢迎自习", text(row(list, 0), R.id.text));
	}

	@Test
	public void showsTheBannerTheTimelineAndMore() {
		assertBanner();
		assertEquals("转发:3 | 评论:3", text(row(list, 0), R.id.num_of_comment));
		waitUntil(() -> bitmapWidth(row(list, 0).findViewById(R.id.image)) == 120);
		assertEquals(View.GONE, row(list, 1).findViewById(R.id.image).getVisibility());

		// Clicking row 20, the last, loads more and the list grows from 21 to 31 rows. The refresh
		// button then brings it back to 21.
		row(list, 20).performClick();
		waitUntil(() -> list.getCount() == 31);
		assertEquals("新学期快乐！", text(row(list, 29), R.id.text));
		clickTitleButton(page, R.id.title_btn_right);
		waitUntil(() -> list.getCount() == 21);
	}

	@Test
	public void followThenUnfollow() {
		ImageView follow = page.findViewById(R.id.page_weibo_banner_gz);
		waitUntil(() -> follow.getVisibility() == View.VISIBLE);
		assertEquals(R.drawable.gz_button, shadowOf(follow.getDrawable()).getCreatedFromResId());
		follow.performClick();
		waitUntil(() -> shadowOf(follow.getDrawable()).getCreatedFromResId() == R.drawable.qxgz_button);
		assertEquals("关注 山城学苑 成功", ShadowToast.getTextOfLatestToast());
		follow.performClick();
		waitUntil(() -> shadowOf(follow.getDrawable()).getCreatedFromResId() == R.drawable.gz_button);
		assertEquals("取消关注 山城学苑 成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refreshWhileAThumbnailDownloads() throws Exception {
		// once the first image pass is over, a refresh's pass waits on a thumbnail while the next
		// refresh changes the list
		waitUntil(new File(WeiboConfig.weiboJsonDir, "2718281828")::exists);
		for (File f : new File(WeiboConfig.weiboImageDir).listFiles())
			f.delete();
		List<Thread> passes = new Vector<>();
		List<Throwable> died = new Vector<>();
		CountDownLatch gate = new CountDownLatch(1);
		// Each thumbnail request records its thread and blocks on the gate. Interrupts are
		// swallowed until the gate opens and are then set again, so a pass can end only when the
		// test releases it.
		onRequest(uri -> {
			if (uri.getPath().startsWith("/thumbnail/")) {
				passes.add(Thread.currentThread());
				// a slow download, which interrupts do not end
				boolean interrupted = false;
				while (gate.getCount() > 0)
					try {
						gate.await();
					} catch (InterruptedException e) {
						interrupted = true;
					}
				if (interrupted)
					Thread.currentThread().interrupt();
			}
		});
		UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// Exceptions that escape background threads are collected here, so a crashed pass fails
		// the assertion below.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> died.add(e));
		try {
			clickTitleButton(page, R.id.title_btn_right);
			waitUntil(() -> passes.size() == 1);
			clickTitleButton(page, R.id.title_btn_right);
			waitUntil(() -> passes.size() == 2);
			// At this point both passes are blocked on a thumbnail. Releasing them together makes
			// the earlier pass finish after the second refresh has changed the list.
			gate.countDown();
			passes.get(0).join(10000);
			passes.get(1).join(10000);
		} finally {
			// Released and restored again here, so a failed wait neither leaves threads blocked
			// nor keeps the collecting handler for later tests.
			gate.countDown();
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
		// An empty ArrayList equals an empty Vector, because List equality compares only the
		// elements.
		assertEquals(new ArrayList<>(), died);
		waitUntil(() -> bitmapWidth(row(list, 0).findViewById(R.id.image)) == 120);
	}

	@Test
	public void reloadsTheCachedPageOffline() {
		File cache = new File(WeiboConfig.weiboJsonDir, "2718281828");
		// The file can exist before it is fully written, so this polls until it parses to all 21
		// entries. Read or parse errors count as not yet.
		waitUntil(() -> {
			try {
				return new JSONArray(new String(Files.readAllBytes(cache.toPath()), "UTF-8")).length() == 21;
			} catch (Exception e) {
				return false;
			}
		});
		// With no active network, the rebuilt activity, given the same intent, must show
		// everything from the cache, including the first thumbnail at once.
		shadowOf((ConnectivityManager) page.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		page = Robolectric.buildActivity(WeiboPageUI.class, page.getIntent()).setup().get();
		list = page.findViewById(R.id.page_weibo_list);
		waitUntil(() -> list.getCount() == 21);
		assertBanner();
		assertEquals(120, bitmapWidth(row(list, 0).findViewById(R.id.image)));

		// Offline, loading more shows a dialog that closes again, while the page stays open and
		// the list keeps its 21 rows.
		row(list, 20).performClick();
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertFalse(page.isFinishing());
		assertEquals(21, list.getCount());
	}
}
