/*
 * Shows one forum's topic list a page at a time, loading each page as JSON from the link passed in
 * the intent. Every load goes through RefreshTask. The page buttons, the page-number dialog, the
 * refresh button and onCreate set curPage and then start a task. That task fetches link plus the
 * page number, copies pageCount into totalPage and binds the topics to the list. shownPage
 * remembers the last page that loaded, so a failed load can put curPage back. Tapping a topic
 * opens ForumPostViewUI with its title, tid and author.
 */
package com.melrerio.reader.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.melrerio.reader.R;
import com.melrerio.reader.util.ConnectionUtil;
import com.melrerio.reader.util.JSONLoader;
import com.melrerio.reader.util.SimpleHtml;
import com.melrerio.reader.util.TitleFormatter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForumTopicsUI extends BaseUI {

	/**
	 * curPage is the page being requested and is set before a load starts. totalPage comes from
	 * the last loaded pageCount and stays 1 until then, so next and last do nothing before the
	 * first load.
	 */
	int curPage = 1;
	int totalPage = 1;
	/** The page whose topics are listed; a failed load returns curPage to it. */
	int shownPage = 1;
	/**
	 * Base address of every page request, taken from the intent extra "link".
	 */
	String link;
	RefreshTask refreshTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forum_topics);
		
		Intent intent = getIntent();
		String text = intent.getStringExtra("text");
		link = intent.getStringExtra("link");

		setTitle(text);
		ListView topicsView = (ListView) findViewById(R.id.forum_topics_list);
		topicsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// With no network a toast is shown and no post screen opens.
				if (!ConnectionUtil
						.isAvailable(ForumTopicsUI.this)) {
					Toast.makeText(ForumTopicsUI.this,
							getString(R.string.cannot_connect_network),
							Toast.LENGTH_SHORT).show();
				} else {
					ListView listView = (ListView) parent;
					@SuppressWarnings("unchecked")
					Map<String, String> map = (Map<String, String>) listView
							.getItemAtPosition(position);
					String title = map.get("title");
					// tid is stored as text in the row map and parsed back here, so
					// ForumPostViewUI receives it as an int extra.
					int tid = Integer.parseInt(map.get("tid"));
					String author = map.get("author");
					Intent intent = new Intent(ForumTopicsUI.this,
							ForumPostViewUI.class);
					intent.putExtra("title", title);
					intent.putExtra("tid", tid);
					intent.putExtra("author", author);
					startActivity(intent);
				}
			}
		});

		View.OnClickListener switchPage = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// newPage starts equal to curPage and changes only when the move stays in range.
				// With curPage 3 of 5, prev gives 2, next 4, first 1 and last 5. On page 1, prev
				// and first leave it unchanged and no load starts.
				int newPage = curPage;
				switch (v.getId()) {
				case R.id.btn_prev_page:
					if (curPage > 1) {
						--newPage;
					}
					break;

				case R.id.btn_first_page:
					if (curPage > 1) {
						newPage = 1;
					}
					break;

				case R.id.btn_last_page:
					if (curPage < totalPage) {
						newPage = totalPage;
					}
					break;

				case R.id.btn_next_page:
					if (curPage < totalPage) {
						++newPage;
					}
					break;
				}

				if (newPage != curPage) {
					// curPage is set before the task runs because getURL reads it in the
					// background.
					curPage = newPage;
					new RefreshTask().execute();
				}
			}

		};
		findViewById(R.id.btn_first_page).setOnClickListener(switchPage);
		findViewById(R.id.btn_last_page).setOnClickListener(switchPage);
		findViewById(R.id.btn_prev_page).setOnClickListener(switchPage);
		findViewById(R.id.btn_next_page).setOnClickListener(switchPage);

		// 设置点击页数
		findViewById(R.id.page).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				AlertDialog.Builder alert = new AlertDialog.Builder(ForumTopicsUI.this);
				alert.setTitle("请输入要跳转到的页数");
				alert.setMessage("页码范围：1 - " + totalPage);

				// Set an EditText view to get user input
				final EditText input = new EditText(ForumTopicsUI.this);
				alert.setView(input);
				// Prefills the current page and selects it, so typing replaces it.
				input.setText("" + curPage);
				input.setInputType(InputType.TYPE_CLASS_NUMBER);
				input.setSelectAllOnFocus(true);
				input.requestFocus();
				alert.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								String value = input.getText().toString();
								// Input that does not parse, such as an empty field, keeps
								// curPage, so no reload follows.
								int page = curPage;
								try {
									page = Integer.parseInt(value);
								} catch (Exception e) {
								}

								// Clamps into 1..totalPage: with totalPage 5, entering 9 loads
								// page 5 and entering 0 loads page 1.
								if (page < 1)
									page = 1;
								if (page > totalPage)
									page = totalPage;

								if (page != curPage) {
									curPage = page;
									new RefreshTask().execute();
								}
							}
						});

				alert.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Canceled.
							}
						});

				alert.show();
			}
		});
		// First load, for page 1.
		refreshTask = new RefreshTask();
		refreshTask.execute();
	}
	
	private void setPage() {
		((TextView) findViewById(R.id.page)).setText(curPage + "/" + totalPage);
	}
	
	private void setTitle(String title) {
		findViewById(R.id.title_logo).setVisibility(View.GONE);
		((TextView) findViewById(R.id.title)).setText(TitleFormatter
				.getProperTitle(title));
		findViewById(R.id.title).setVisibility(View.VISIBLE);

		// This is the package's own ImageButton. setImage must come before setOnClickListener,
		// which attaches the listener to whichever child is visible at that moment.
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
				// Reloads the current page, because the task builds its URL from getURL and does
				// not read the link argument.
				refreshTask = new RefreshTask();
				refreshTask.execute(link);
			}
		});
	}
	
	private String getURL() {
		// With curPage 3 the request goes to link followed by "&page=3".
		return link + "&page=" + curPage;
	}

	/**
	 * One load of the current page. onPreExecute shows the page label and a progress dialog,
	 * doInBackground fetches and parses, and then onPostExecute or onCancelled updates the screen.
	 */
	class RefreshTask extends AsyncTask<String, Void, List<Map<String, String>>> {

		ProgressDialog dialog;

		@Override
		protected List<Map<String, String>> doInBackground(String... params) {
			List<Map<String, String>> listData = new ArrayList<Map<String, String>>();
			try {
				JSONObject topicso = JSONLoader.loadObject(getURL());
				JSONArray topics = topicso.getJSONArray("data");
				// totalPage is written on the background thread before the rows are built, so the
				// later setPage call shows the new count.
				totalPage = Integer.parseInt(topicso.getString("pageCount"));
				for (int i = 0; i < topics.length(); i++) {
					JSONObject t = topics.getJSONObject(i);
					Map<String, String> map = new HashMap<String, String>();
					// Each row map holds tid, title, author and reply_count. The adapter shows the
					// last three and the click handler reads the first three.
					map.put("tid", t.getString("tid"));
					map.put("title", SimpleHtml.getPlainText(t.getString("subject")));
					map.put("author", SimpleHtml.getPlainText(t.getString("author")));
					map.put("reply_count", t.getString("replies"));
					listData.add(map);
				}
				return listData;
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// On an IO or JSON error the task cancels itself and returns null. onCancelled then
			// runs instead of onPostExecute, says so, and the previous list and its page stay.
			this.cancel(true);
			return null;
		}

		@Override
		protected void onPostExecute(List<Map<String, String>> listData) {
			if (listData != null) {
				ListView topicsView = (ListView) findViewById(R.id.forum_topics_list);
				SimpleAdapter adapter = new SimpleAdapter(
						getApplicationContext(), listData,
						R.layout.topiclist_item, new String[] { "title",
								"author", "reply_count" }, new int[] {
								R.id.title, R.id.text_author,
								R.id.text_reply_count });
				topicsView.setAdapter(adapter);
				// shownPage moves only when a new list is bound.
				shownPage = curPage;
			}
			setPage();

			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		}

		@Override
		protected void onPreExecute() {
			// Shows the requested page in the label while it loads, before the result is known.
			setPage();
			dialog = ProgressDialog.show(ForumTopicsUI.this,
					"",
					getString(R.string.load_data));
			dialog.setCancelable(true);
			// Cancelling the dialog, for example with back, cancels the task and closes the whole
			// screen.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					cancel(true);
					finish();
				}
			});
		}

		protected void onCancelled() {
			// The dialog still shows only when the load failed, not when the user cancelled it.
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
				Toast.makeText(ForumTopicsUI.this, "加载数据失败", Toast.LENGTH_SHORT).show();
			}
			// Puts the label back to the page still listed: viewing page 2, a failed load of page
			// 3 shows page 2 again.
			curPage = shownPage;
			setPage();
			super.onCancelled();
		}
	}
}
