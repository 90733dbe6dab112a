/*
 * Tests paging through a three-page forum board in ForumTopicsUI. A page is recognized by the tid
 * of its first row together with the "n/3" label, and openBoard waits for page 1 before any test
 * runs. The edge tests rely on the loading dialog: a click that starts a load shows a new dialog,
 * so an unchanged latest dialog means nothing was requested.
 */
package com.melrerio.reader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.melrerio.reader.R;
import com.melrerio.reader.ReaderTestCase;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class ForumTopicsUITest extends ReaderTestCase {
	private ForumTopicsUI ui;
	private ListView list;

	@Before
	public void openBoard() {
		Intent intent = new Intent().putExtra("text", "GMAT 备考讨论")
				.putExtra("link", "http://www.reader-app.example/apps/mobile/topics.php?fid=11");
		ui = Robolectric.buildActivity(ForumTopicsUI.class, intent).setup().get();
		list = ui.findViewById(R.id.forum_topics_list);
		waitForPage(1, "2003");
	}

	/** Waits until the list shows page, whose first topic is firstTid, and its label. */
	private void waitForPage(int page, String firstTid) {
		// Rows are Maps with a "tid" entry; matching the tid and the label together keeps the wait
		// from passing on a stale list whose label has already changed.
		waitUntil(() -> list.getCount() > 0
				&& firstTid.equals(((Map<?, ?>) list.getItemAtPosition(0)).get("tid"))
				&& text(ui.getWindow().getDecorView(), R.id.page).equals(page + "/3"));
	}

	@Test
	public void pagesThroughTheBoard() {
		assertEquals(10, list.getCount());
		assertEquals("三月考位汇总", text(row(list, 0), R.id.title));
		ui.findViewById(R.id.btn_next_page).performClick();
		waitForPage(2, "1115");
		ui.findViewById(R.id.btn_last_page).performClick();
		waitForPage(3, "1105");
		// The last page holds only 5 rows, against 10 on page 1.
		assertEquals(5, list.getCount());
		ui.findViewById(R.id.btn_prev_page).performClick();
		waitForPage(2, "1115");
		ui.findViewById(R.id.btn_first_page).performClick();
		waitForPage(1, "2003");
		jump(ui, "3");
		waitForPage(3, "1105");

		// A refresh installs a new adapter, so a changed adapter marks that it has finished, even
		// though page 3 comes back unchanged.
		ListAdapter before = list.getAdapter();
		clickTitleButton(ui, R.id.title_btn_right);
		waitUntil(() -> list.getAdapter() != before);
		waitForPage(3, "1105");
	}

	@Test
	public void pagingStopsAtTheEdges() {
		Dialog loading = ShadowDialog.getLatestDialog();
		// On page 1, neither previous nor first has anywhere to go.
		ui.findViewById(R.id.btn_prev_page).performClick();
		ui.findViewById(R.id.btn_first_page).performClick();
		assertSame(loading, ShadowDialog.getLatestDialog());

		ui.findViewById(R.id.btn_last_page).performClick();
		waitForPage(3, "1105");
		loading = ShadowDialog.getLatestDialog();
		ui.findViewById(R.id.btn_next_page).performClick();
		ui.findViewById(R.id.btn_last_page).performClick();
		assertSame(loading, ShadowDialog.getLatestDialog());
	}

	@Test
	public void jumpClampsAndIgnoresEmptyOrWrongInput() {
		// Out-of-range numbers are clamped: 99 goes to page 3 and 0 goes to page 1.
		jump(ui, "99");
		waitForPage(3, "1105");
		jump(ui, "0");
		waitForPage(1, "2003");

		for (String input : new String[] { "", "abc" }) {
			jump(ui, input);
			// no loading dialog came after the jump dialog: nothing reloads
			assertEquals("请输入要跳转到的页数",
					String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle()));
			waitForPage(1, "2003");
		}
	}
}
