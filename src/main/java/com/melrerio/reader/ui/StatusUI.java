/*
 * Shows one status and its comments in a single list, where row 0 renders the status fields read
 * from the intent extras and each later row renders one comment. Loading runs on two worker
 * threads: one fetches the comment list and one downloads the middle-size image. Both post what =
 * 1 to the same Handler, which runs on the UI thread, stores the comment list when one is attached
 * and calls notifyDataSetChanged so getView redraws from the shared fields. The back button
 * finishes the activity.
 */
package com.melrerio.reader.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melrerio.reader.R;
import com.melrerio.reader.util.ConnectionUtil;
import com.melrerio.reader.util.ImageDownloader;
import com.melrerio.reader.util.TimeFormatter;
import com.melrerio.reader.util.Zlog;
import com.melrerio.reader.weibo.WeiboCrawler;

import java.util.List;

import weibo4j.model.Comment;

public class StatusUI extends BaseUI {
	private StatusUIAdapter adapter;

	private String originTimeText;
	private String originStatusText;
	private String originImage;
	private String originCountText;
	private long originId;
	private String originRetweetedText;
	private String middleImage;
	/**
	 * Written by ImageLoader on its worker thread and read by getView; while it is null, the
	 * header shows a placeholder drawable.
	 */
	private Bitmap bitmap;
	private Handler handler;
	/**
	 * Null until the first CommentLoader result arrives; getCount treats null as a list with only
	 * the header row.
	 */
	private List<Comment> comments;
	private Intent intent;

	private void setTitle() {
		ImageButton btnBack = (ImageButton) findViewById(R.id.title_btn_left);
		btnBack.setImage(R.drawable.back_button);
		btnBack.setVisibility(View.VISIBLE);

		ImageButton btnRefresh = (ImageButton) findViewById(R.id.title_btn_right);
		btnRefresh.setImage(R.drawable.refresh_icon);
		// Refresh stays hidden, so the listener below can rerun both loaders only if the button is
		// made visible.
		btnRefresh.setVisibility(View.GONE);

		findViewById(R.id.title_to_top).setVisibility(View.INVISIBLE);

		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		btnRefresh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				adapter.refresh();
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView, since window features can't be requested after content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.page_status);

		// Runs after setContentView because it looks up the title views inside that layout.
		setTitle();
		Bundle data = this.getIntent().getExtras();
		originStatusText = data.getString("text");
		originTimeText = data.getString("time");
		originCountText = data.getString("count");
		middleImage = data.getString("mid_image");
		originImage = data.getString("ori_image");
		// The id arrives as a string extra; a missing or non-numeric value makes Long.valueOf
		// throw inside onCreate.
		originId = Long.valueOf(data.getString("id"));
		Zlog.d("Get status id = " + originId);
		originRetweetedText = data.getString("rt_text");

		adapter = new StatusUIAdapter();

		ListView list = (ListView) findViewById(R.id.weibo_list);
		list.setAdapter(adapter);

		// Created in onCreate, so it handles messages on the UI thread. ImageLoader's messages
		// carry no obj, so they leave comments untouched and only trigger a redraw.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					if (msg.obj != null)
						comments = (List<Comment>) msg.obj;
					adapter.notifyDataSetChanged();
					break;
				}
			}
		};

		// The handler must already be assigned here, because both loaders post to it as soon as
		// their threads finish.
		if (ConnectionUtil.isAvailable(this)) {
			adapter.refresh();
		} else {
			Toast.makeText(this, R.string.cannot_connect_network,
					2000).show();
		}
	}

	public class StatusUIAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// One extra row for the status header, e.g. 5 comments give 6 rows and a null list
			// gives 1.
			return comments == null ? 1 : comments.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than data; getView reads the activity fields
			// directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout itemView;

			// Header and comment rows inflate the same layout, so any recycled view may be reused
			// for either kind. That is why each branch sets the gravity and the visibility of
			// every shared child.
			if (convertView == null) {
				itemView = (LinearLayout) LayoutInflater.from(StatusUI.this)
						.inflate(R.layout.status_list_item, null);
			} else {
				itemView = (LinearLayout) convertView;
			}

			if (position == 0) {
				itemView.setGravity(Gravity.CENTER);

				itemView.findViewById(R.id.user).setVisibility(View.GONE);
				TextView createdTimeView = (TextView) itemView
						.findViewById(R.id.time);
				createdTimeView.setText(originTimeText);

				((TextView) itemView.findViewById(R.id.text))
						.setText(originStatusText);
				ImageView status_image = (ImageView) itemView
						.findViewById(R.id.image);
				// An empty mid_image means the status has no picture. Otherwise the image is
				// shown, and tapping it opens ImageUI with the original-size URL.
				if (middleImage.length() > 0) {
					LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					param.setMargins(15, 40, 0, 40);
					status_image.setLayoutParams(param);

					// Limits the image to 80% of the row's current width, e.g. a 600 px row gives
					// 480.
					status_image.setMaxWidth((int) (itemView.getWidth() * 0.8));
					status_image.setVisibility(View.VISIBLE);
					if (bitmap != null) {
						status_image.setImageBitmap(bitmap);
					} else {
						status_image.setImageResource(R.drawable.notfound84);
					}
					status_image.invalidate();
					status_image.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							intent = new Intent(StatusUI.this, ImageUI.class);
							intent.putExtra("url", originImage);
							startActivity(intent);
						}
					});
				} else {
					status_image.setVisibility(View.GONE);
				}

				// An empty rt_text means there is no retweeted text, so the nested retweet block
				// is hidden.
				if (!originRetweetedText.equals("")) {
					itemView.findViewById(R.id.layout_in_retweet).setVisibility(
							View.VISIBLE);
					((TextView) itemView.findViewById(R.id.text_in_retweet))
							.setText(originRetweetedText);

				} else {
					itemView.findViewById(R.id.layout_in_retweet).setVisibility(
							View.GONE);
				}

				itemView.findViewById(R.id.num_of_comment).setVisibility(View.VISIBLE);
				((TextView) itemView.findViewById(R.id.num_of_comment))
						.setText(originCountText);
			} else {
				// Row 0 is the header, so row n shows comments.get(n - 1), e.g. row 3 shows the
				// third comment.
				Comment comment = comments.get(position - 1);
				// A recycled header row is centered; a comment row has the layout's own gravity.
				itemView.setGravity(Gravity.NO_GRAVITY);

				itemView.findViewById(R.id.user).setVisibility(View.VISIBLE);
				((TextView) itemView.findViewById(R.id.user)).setText(comment
						.getUser().getName());
				String timeText=TimeFormatter.getTimeDescription(comment
						.getCreatedAt());
				TextView createdTimeView = (TextView) itemView
						.findViewById(R.id.time);
				createdTimeView.setText(timeText);
				((TextView) itemView.findViewById(R.id.text)).setText(comment
						.getText());
				// Hides the header-only children that a recycled header row would otherwise still
				// show.
				itemView.findViewById(R.id.image).setVisibility(View.GONE);
				itemView.findViewById(R.id.layout_in_retweet).setVisibility(
						View.GONE);
				itemView.findViewById(R.id.num_of_comment).setVisibility(View.GONE);
			}

			return itemView;
		}

		/**
		 * The two threads run independently and may finish in either order. Each one posts its own
		 * redraw, so the list updates twice.
		 */
		public void refresh() {
			new Thread(new CommentLoader()).start();
			new Thread(new ImageLoader()).start();
		}
	}

	public class ImageLoader implements Runnable {

		@Override
		public void run() {
			// Whatever the download returns, null included, is stored as is; getView falls back to
			// the placeholder when it is null.
			bitmap = ImageDownloader.getBitmapFromUrl(middleImage);
			Message msg = new Message();
			msg.what = 1;
			handler.sendMessage(msg);

		}
	}

	public class CommentLoader implements Runnable {

		@Override
		public void run() {
			Message msg = new Message();
			msg.what = 1;
			// The list is handed to the UI thread, which swaps it in as it notifies the adapter.
			msg.obj = WeiboCrawler.getCommentsById(originId);
			handler.sendMessage(msg);
		}

	}
}
