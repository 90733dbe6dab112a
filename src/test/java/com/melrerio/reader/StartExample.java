/*
 * Starts the app from its launch screen and waits for the first tab's hot-topics list to fill. It
 * then prints every visible text of the tab bar and the tab and draws both into one PNG.
 */
package com.melrerio.reader;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.melrerio.reader.ui.LaunchUI;
import com.melrerio.reader.ui.MainTabUI;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start example, run by the README's start command and not by the test run: the app's first
 * screen as a user sees it, its texts printed and a picture saved to target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample extends ReaderTestCase {
	@Test
	public void showMainScreen() throws Exception {
		LaunchUI launch = Robolectric.buildActivity(LaunchUI.class).setup().get();
		// LaunchUI asks for MainTabUI, which is then started from that intent.
		MainTabUI main = next(launch, MainTabUI.class);
		TabHost host = main.getTabHost();
		Activity tab = startTab(host, host.getCurrentTab());
		View bar = main.findViewById(R.id.main_tab_group);
		ListView hot = tab.findViewById(R.id.list_hot_topics);
		// The list fills in the background, so the texts and the picture wait until it has rows.
		waitUntil(() -> hot.getCount() > 0);

		System.out.println("== tab buttons ==");
		printTexts(bar);
		System.out.println("== current tab: " + tab.getClass().getSimpleName() + " ==");
		View screen = tab.getWindow().getDecorView();
		printTexts(screen);

		// The picture is as tall as the tab's window plus the tab bar, which is drawn below the
		// window after the translate.
		Bitmap png = Bitmap.createBitmap(screen.getWidth(), screen.getHeight() + bar.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(png);
		// A new ARGB_8888 bitmap is transparent, so it is filled white first.
		canvas.drawColor(Color.WHITE);
		screen.draw(canvas);
		canvas.translate(0, screen.getHeight());
		bar.draw(canvas);
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			png.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved target/start.png");
	}

	private static void printTexts(View v) {
		// A view that is invisible or gone is skipped along with all its children.
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println("  " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				printTexts(((ViewGroup) v).getChildAt(i));
	}
}
