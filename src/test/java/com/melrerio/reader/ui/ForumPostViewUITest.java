/*
 * Tests the thread reader, which renders each page of thread 2001 as HTML into a WebView and shows
 * the page as "n/2" in a label. Loading is asynchronous, so every check waits on both the last
 * loaded HTML and the label. The tests cover paging, jump and refresh, and a failed load that must
 * leave the shown page in place. They also cover the star, which toggles the thread in
 * MyFavoriteDB and makes it appear under the more tab.
 */
package com.melrerio.reader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import com.melrerio.reader.R;
import com.melrerio.reader.ReaderTestCase;
import com.melrerio.reader.db.MyFavoriteDB;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

public class ForumPostViewUITest extends ReaderTestCase {
	private static final String TITLE = "语法 SC 求助：which 和 that 的区别";
	/**
	 * Set by openThread; every helper reads this activity, so openThread must run first in each
	 * test.
	 */
	private ForumPostViewUI ui;

	private void openThread() {
		Intent intent = new Intent().putExtra("tid", 2001).putExtra("title", TITLE).putExtra("author", "小满");
		ui = Robolectric.buildActivity(ForumPostViewUI.class, intent).setup().get();
	}

	private ShadowWebView.LoadDataWithBaseURL page() {
		// The last loadDataWithBaseURL call recorded by the WebView's shadow, or null before any
		// page has loaded.
		return shadowOf((WebView) ui.findViewById(R.id.post_page_content)).getLastLoadDataWithBaseURL();
	}

	/** Waits until the WebView shows page n of the thread, and returns its HTML. */
	private String waitForPage(int n, String mark) {
		// Both checks are needed: the mark shows the page content arrived, and the label shows the
		// counter moved to the same page.
		waitUntil(() -> page() != null && page().data.contains(mark)
				&& text(ui.getWindow().getDecorView(), R.id.page).equals(n + "/2"));
		return page().data;
	}

	@Test
	public void rendersThePagesOfTheThread() {
		openThread();
		String html = waitForPage(1, "(10)");
		assertTrue(html.contains(">语法 SC 求助：which 和 that 的区别</div>"));
		assertFalse(html.contains(">(1)"));
		assertTrue(html.contains(">(2)</div>"));
		assertTrue(html.contains(">(5)回复(2) &quot;限定性从句用 that"));
		assertTrue(html.contains("SC 里 which 和 that 到底怎么区分？"));
		assertTrue(html.contains("src='http://www.forum-host.example/attachments/chart.png'"));
		assertTrue(html.contains("-- 小满"));

		ui.findViewById(R.id.btn_next_page).performClick();
		assertTrue(waitForPage(2, "(14)").contains(">(13)回复(3) &quot;"));
		ui.findViewById(R.id.btn_prev_page).performClick();
		waitForPage(1, "(10)");
		jump(ui, "2");
		waitForPage(2, "(14)");

		// Holds the object from the last load, so the refresh counts as done only when a new load
		// call replaces it, even if the HTML is identical.
		ShadowWebView.LoadDataWithBaseURL before = page();
		clickTitleButton(ui, R.id.title_btn_right);
		waitUntil(() -> page() != before);
		waitForPage(2, "(14)");
	}

	@Test
	public void aFailedLoadSaysSoAndKeepsThePageShown() throws Exception {
		openThread();
		waitForPage(1, "(10)");
		ShadowWebView.LoadDataWithBaseURL first = page();
		// With the http proxy down, the next-page load fails; the block waits for the failure
		// toast before the proxy comes back.
		withProxyDown("http", () -> {
			ui.findViewById(R.id.btn_next_page).performClick();
			waitUntil(() -> "加载数据失败".equals(ShadowToast.getTextOfLatestToast()));
		});
		// assertSame shows that no new load reached the WebView, and the 1/2 label shows the
		// counter did not advance, so a later next-page click still goes to page 2.
		assertSame(first, page());
		assertEquals("1/2", text(ui.getWindow().getDecorView(), R.id.page));
		ui.findViewById(R.id.btn_next_page).performClick();
		waitForPage(2, "(14)");
	}

	@Test
	public void starTogglesTheFavouriteAndTheMoreTabListsIt() {
		openThread();
		// The star's image sits inside the second right title button.
		ImageView star = ((ViewGroup) ui.findViewById(R.id.title_btn_right_2)).findViewById(R.id.title_btn_iv);
		assertEquals(R.drawable.star, shadowOf(star.getDrawable()).getCreatedFromResId());

		star.performClick();
		waitUntil(() -> shadowOf(star.getDrawable()).getCreatedFromResId() == R.drawable.star_hightlight);
		assertTrue(MyFavoriteDB.getInstance().isFavorite(2001));
		star.performClick();
		waitUntil(() -> shadowOf(star.getDrawable()).getCreatedFromResId() == R.drawable.star);
		assertFalse(MyFavoriteDB.getInstance().isFavorite(2001));
		// The third click leaves the thread a favourite, so the more tab has exactly one entry to
		// list.
		star.performClick();
		waitUntil(() -> MyFavoriteDB.getInstance().isFavorite(2001));

		TabMoreUI more = Robolectric.buildActivity(TabMoreUI.class).setup().get();
		// Row 2 of the more list opens MyFavoriteUI.
		clickRow(more.findViewById(R.id.more_list), 2);
		MyFavoriteUI favourites = next(more, MyFavoriteUI.class);
		ListView list = favourites.findViewById(R.id.forum_topics_list);
		waitUntil(() -> list.getCount() == 1);
		assertEquals(TITLE, text(row(list, 0), R.id.title));
		clickRow(list, 0);
		Intent open = started(favourites, ForumPostViewUI.class);
		assertEquals(2001, open.getIntExtra("tid", 0));
	}
}
