/*
 * Lists the saved favourite topics from MyFavoriteDB in the forum topic layout, with the page
 * navigation hidden. RefreshTask reads all favourites off the UI thread into tid, title and author
 * maps and binds them to the list. It runs on every onResume and from the refresh button. Tapping
 * a row opens ForumPostViewUI with the same three extras that ForumTopicsUI passes.
 */
package com.melrerio.reader.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.melrerio.reader.R;
import com.melrerio.reader.data.FavoriteForumMeta;
import com.melrerio.reader.db.MyFavoriteDB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyFavoriteUI extends BaseUI {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forum_topics);
		setTitle();
		ListView topicsView = (ListView) findViewById(R.id.forum_topics_list);
		topicsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ListView listView = (ListView) parent;
				@SuppressWarnings("unchecked")
				Map<String, String> map = (Map<String, String>) listView
						.getItemAtPosition(position);
				String title = map.get("title");
				int tid = Integer.parseInt(map.get("tid"));
				String author = map.get("author");
				Intent intent = new Intent(MyFavoriteUI.this, ForumPostViewUI.class);
				intent.putExtra("title", title);
				intent.putExtra("tid", tid);
				intent.putExtra("author", author);
				startActivity(intent);
			}
		});
		
		// Favourites form one list and are not paged, so the page bar is hidden.
		findViewById(R.id.post_nav).setVisibility(View.GONE);
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// onResume also follows onCreate, so this covers the first load, and the list is reread
		// each time the screen returns to the front.
		new RefreshTask().execute();
	}

	private void setTitle() {
		findViewById(R.id.title_logo).setVisibility(View.GONE);
		((TextView) findViewById(R.id.title)).setText("我的收藏");
		findViewById(R.id.title).setVisibility(View.VISIBLE);

		ImageButton btnBack = (ImageButton) findViewById(R.id.title_btn_left);
		btnBack.setImage(R.drawable.back_button);
		btnBack.setVisibility(View.VISIBLE);

		ImageButton btnRefresh = (ImageButton) findViewById(R.id.title_btn_right);
		btnRefresh.setImage(R.drawable.refresh_icon);
		btnRefresh.setVisibility(View.VISIBLE);

		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		btnRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				new RefreshTask().execute();
			}
		});
	}

	/**
	 * Same flow as the forum list task but reading the local database, and it takes no parameters.
	 */
	class RefreshTask extends AsyncTask<String, Void, List<Map<String, String>>> {

		ProgressDialog dialog;

		@Override
		protected List<Map<String, String>> doInBackground(String... params) {
			List<Map<String, String>> listData = new ArrayList<Map<String, String>>();
			try {
				// Any exception while reading is caught below, and the task then cancels itself.
				List<FavoriteForumMeta> favorites = MyFavoriteDB.getInstance().getAll();
				for (FavoriteForumMeta ff : favorites) {
					Map<String, String> m = new HashMap<String, String>();
					// tid is turned into text so every map is String to String, and the click
					// handler parses it back to an int.
					m.put("tid", "" + ff.tid);
					m.put("title", ff.title);
					m.put("author", ff.author);
					listData.add(m);
				}
				return listData;
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Cancelling makes onCancelled run instead of onPostExecute, so null never reaches the
			// adapter.
			this.cancel(true);
			return null;
		}

		@Override
		protected void onPostExecute(List<Map<String, String>> listData) {
			if (listData != null) {
				ListView topicsView = (ListView) findViewById(R.id.forum_topics_list);
				// Uses favorite_topiclist_item, and the third key names no field the rows hold.
				SimpleAdapter adapter = new SimpleAdapter(
						getApplicationContext(), listData,
						R.layout.favorite_topiclist_item, new String[] { "title",
								"author", "" }, new int[] {
								R.id.title, R.id.text_author,
								R.id.text_reply_count });
				topicsView.setAdapter(adapter);
			}
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		}

		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(MyFavoriteUI.this,
					"",
					"loading ...");
		}

		protected void onCancelled() {
			// Unlike the forum list, the failure toast shows on every cancel, since this task
			// calls cancel only from its failure path.
			Toast.makeText(getApplicationContext(), "加载数据失败", Toast.LENGTH_SHORT).show();
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			super.onCancelled();
		}
	}
}
