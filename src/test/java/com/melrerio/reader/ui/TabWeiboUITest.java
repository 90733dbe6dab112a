/*
 * Robolectric checks of the Weibo tab. They cover signing in and out through the title button and
 * the menu, the user kept in the "WEIBO" preferences, and the account list. They also cover
 * opening a row while signed out, while signed in, and with a token the server has expired.
 * openTab builds a fresh activity for each test.
 */
package com.melrerio.reader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.melrerio.reader.R;
import com.melrerio.reader.ReaderTestCase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class TabWeiboUITest extends ReaderTestCase {
	private TabWeiboUI tab;
	private SharedPreferences prefs;
	private ListView list;

	@Before
	public void openTab() {
		tab = Robolectric.buildActivity(TabWeiboUI.class).setup().get();
		prefs = tab.getSharedPreferences("WEIBO", 0);
		list = tab.findViewById(R.id.weibo_topic_list);
	}

	/**
	 * The drawable resource on the title's right button shows the sign-in state: weibo_login while
	 * signed out and weibo_logout while signed in.
	 */
	private int titleIcon() {
		ImageView iv = ((ViewGroup) tab.findViewById(R.id.title_btn_right)).findViewById(R.id.title_btn_iv);
		return shadowOf(iv.getDrawable()).getCreatedFromResId();
	}

	/**
	 * The page opens only after work off the UI thread, so this polls with peek. Peek leaves the
	 * intent queued, and started() then takes it and checks it.
	 */
	private void assertOpens(String account) {
		waitUntil(() -> {
			Intent next = shadowOf(tab).peekNextStartedActivity();
			return next != null && next.getComponent().getClassName().equals(WeiboPageUI.class.getName());
		});
		assertEquals(account, started(tab, WeiboPageUI.class).getStringExtra("text"));
	}

	@Test
	public void loginStoresTheUserAndTheTitleButtonLogsOut() throws Exception {
		assertEquals(R.drawable.weibo_login, titleIcon());
		clickTitleButton(tab, R.id.title_btn_right);
		signIn(tab, "");
		assertEquals("测试读者", prefs.getString("weibo_screenname", null));
		assertEquals("5772156649", prefs.getString("weibo_uid", null));
		assertFalse(prefs.getString("weibo_token", "").isEmpty());
		assertEquals(R.drawable.weibo_logout, titleIcon());

		// Declining the menu's logout with the negative button must keep the user stored. The
		// title button then asks again, naming the user.
		shadowOf(tab).clickMenuItem(TabWeiboUI.WEIBO_LOGOUT);
		dialog("确认登出").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals("测试读者", prefs.getString("weibo_screenname", null));
		clickTitleButton(tab, R.id.title_btn_right);
		AlertDialog confirm = dialog("确认登出");
		assertEquals("您确定要登出测试读者的帐号?", String.valueOf(shadowOf(confirm).getMessage()));
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Polled until the token is gone. By then the screen name is also removed and the icon is
		// back to login.
		waitUntil(() -> prefs.getString("weibo_token", null) == null);
		assertNull(prefs.getString("weibo_screenname", null));
		assertEquals(R.drawable.weibo_login, titleIcon());
	}

	@Test
	public void aFailedLoginShowsTheFailurePanel() throws Exception {
		clickTitleButton(tab, R.id.title_btn_right);
		signIn(tab, "0");
		assertNull(prefs.getString("weibo_token", null));
		assertEquals(View.VISIBLE, tab.findViewById(R.id.fail_wrapper).getVisibility());
		assertEquals(R.drawable.weibo_login, titleIcon());
	}

	@Test
	public void listsTheAccountsAndARowOpensItsPage() throws Exception {
		assertEquals(3, list.getCount());
		assertEquals("山城学苑", text(row(list, 0), R.id.item_text));
		assertEquals("青柳读书会", text(row(list, 1), R.id.item_text));
		assertEquals("晨钟广播站", text(row(list, 2), R.id.item_text));
		clickRow(list, 2);
		// Opening a row while signed out asks for sign-in first, and the page opens once it
		// succeeds.
		assertEquals(2, signIn(tab, ""));
		assertOpens("晨钟广播站");
		boolean[] onUiThread = new boolean[1];
		// From here every request records whether it ran on the main looper. The |= keeps a single
		// true, so the assertion fails if any request for the second row ran there.
		onRequest(uri -> onUiThread[0] |= Looper.getMainLooper().isCurrentThread());
		clickRow(list, 1);
		assertOpens("青柳读书会");
		assertFalse("the stored token is checked on the UI thread", onUiThread[0]);
	}

	@Test
	public void anExpiredTokenSendsTheUserBackToLogin() throws Exception {
		clickTitleButton(tab, R.id.title_btn_right);
		signIn(tab, "");
		// The server now rejects the stored token. Opening a row therefore clears it, turns the
		// icon back to login and requires a new sign-in before the page opens.
		server.weibo.expire(prefs.getString("weibo_token", null));
		clickRow(list, 1);
		waitUntil(() -> prefs.getString("weibo_token", null) == null);
		assertEquals(R.drawable.weibo_login, titleIcon());
		assertEquals(1, signIn(tab, ""));
		assertOpens("青柳读书会");
	}
}
