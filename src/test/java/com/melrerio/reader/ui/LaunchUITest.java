/*
 * Checks that LaunchUI finishes itself after starting MainTabUI. It also checks that the main
 * screen's five tabs hold the expected activities in order.
 */
package com.melrerio.reader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TabHost;

import com.melrerio.reader.R;
import com.melrerio.reader.ReaderTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LaunchUITest extends ReaderTestCase {
	@Test
	public void launchOpensMainTabWithFiveTabsThatTheButtonsSwitch() {
		LaunchUI launch = Robolectric.buildActivity(LaunchUI.class).setup().get();
		MainTabUI main = next(launch, MainTabUI.class);
		assertTrue(launch.isFinishing());

		TabHost host = main.getTabHost();
		Class<?>[] screens = { TabHotUI.class, TabForumUI.class, TabAudioUI.class, TabWeiboUI.class,
				TabMoreUI.class };
		for (int i = 0; i < screens.length; i++) {
			host.setCurrentTab(i);
			// Each tab spec's content is an intent, so its component class name identifies the
			// screen shown in tab i.
			assertEquals(screens[i].getName(), shadowOf(shadowOf(host).getCurrentTabSpec())
					.getContentAsIntent().getComponent().getClassName());
		}
		host.setCurrentTab(0);
		// Clicking the tab3 view must switch the host to index 3.
		main.findViewById(R.id.tab3).performClick();
		assertEquals(3, host.getCurrentTab());
	}
}
