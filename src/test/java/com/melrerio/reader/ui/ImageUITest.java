/*
 * Opens ImageUI with an image URL extra and checks that the downloaded bitmap is shown at its full
 * 640 by 480 size.
 */
package com.melrerio.reader.ui;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.melrerio.reader.R;
import com.melrerio.reader.ReaderTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ImageUITest extends ReaderTestCase {
	@Test
	public void downloadsAndShowsTheImage() {
		Intent intent = new Intent().putExtra("url", "http://ww.wbimg.example/large/5e1fa001.png");
		ImageView image = Robolectric.buildActivity(ImageUI.class, intent).setup().get().findViewById(R.id.image);
		// The download finishes off the main thread, so the width is polled before the height is
		// read.
		waitUntil(() -> bitmapWidth(image) == 640);
		assertEquals(480, ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight());
	}
}
