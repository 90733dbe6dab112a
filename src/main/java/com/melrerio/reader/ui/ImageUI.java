/*
 * Shows a full-screen image from the intent extra "url". A placeholder is set first. If the
 * network is available, a worker thread downloads the bitmap into the bitmap field and posts
 * message 1 to a handler created on the UI thread, which displays it. The handler is assigned
 * before the thread starts because run sends through it.
 */
package com.melrerio.reader.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import com.melrerio.reader.R;
import com.melrerio.reader.util.ConnectionUtil;
import com.melrerio.reader.util.ImageDownloader;

public class ImageUI extends BaseUI {

	private String originImageUrl;
	
	private ImageView imageView;
	private Bitmap bitmap;
	private Handler handler;
	
	private void setTitle() {
		ImageButton btnBack = (ImageButton) findViewById(R.id.title_btn_left);
		btnBack.setImage(R.drawable.back_button);
		btnBack.setVisibility(View.VISIBLE);
		
		findViewById(R.id.title_to_top).setVisibility(View.INVISIBLE);

		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		// The placeholder stays when there is no network, or until the download finishes.
		imageView.setImageResource(R.drawable.notfound200);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must precede setContentView, as Android requires for window features.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.page_image);

		originImageUrl = this.getIntent().getExtras().getString("url");
		imageView = (ImageView) findViewById(R.id.image);

		setTitle();
		
		// 初始化handler
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					imageView.setVisibility(View.VISIBLE);
					imageView.setImageBitmap(bitmap);
					imageView.invalidate();
					break;
				}
	        }
		};

		// 开启新thread开始下载图片
		if (ConnectionUtil.isAvailable(ImageUI.this)) {
			new Thread(new ImageLoader()).start();
		} else {
			Toast.makeText(ImageUI.this, R.string.cannot_connect_network, 2000)
					.show();
		}
	}

	public class ImageLoader implements Runnable {
		@Override
		public void run() {
			// The message is sent whatever the download returned, and the handler displays that
			// value.
			bitmap = ImageDownloader.getBitmapFromUrl(originImageUrl);
			Message msg = new Message();
			msg.what = 1;
			handler.sendMessage(msg);
		}
	}
}
