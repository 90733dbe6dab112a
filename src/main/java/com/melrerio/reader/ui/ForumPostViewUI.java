/*
 * Shows one forum thread a page at a time. It reads the thread id, title and author from the
 * launching intent, loads the current page as JSON in a background task, and renders the posts as
 * a single HTML document in a WebView. Page buttons and a jump dialog change curPage and then
 * start a new load. A successful load copies curPage into shownPage, and a cancelled or failed
 * load restores curPage from it, so the page label matches the content on screen. A star button
 * adds or removes the thread in the favorites database, then slides a confirmation bar down and
 * back up.
 */
package com.melrerio.reader.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melrerio.reader.R;
import com.melrerio.reader.data.FavoriteForumMeta;
import com.melrerio.reader.db.MyFavoriteDB;
import com.melrerio.reader.util.Config;
import com.melrerio.reader.util.ConnectionUtil;
import com.melrerio.reader.util.JSONLoader;
import com.melrerio.reader.util.Zlog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForumPostViewUI extends BaseUI {
	/**
	 * Thread id from the intent, used in the request URL and as the favorites key.
	 */
	int tid = 0;
	/**
	 * Page to request; getURL reads it, so it is set before each load starts.
	 */
	int curPage = 1;
	/**
	 * Page count from the last successful response; it stays 1 until then, so the next and last
	 * buttons cannot leave page 1 before the first load.
	 */
	int totalPage = 1;
	/** The page whose content is shown; a failed load returns curPage to it. */
	int shownPage = 1;
	String title;
	String author;
	/**
	 * Assigned only in setCollectionIcon; AddFavTask reads it to choose between add and delete.
	 */
	boolean isFav;
	/**
	 * Holder for two results: first is the thread title, second the rendered rows.
	 */
	class Pair<T1, T2> {
		public T1 first;
		public T2 second;
	}
	
	/**
	 * Holds only the first load; later loads start as unreferenced tasks.
	 */
	private RefreshTask refreshTask;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forum_post_view);
		Intent intent = getIntent();
		tid = intent.getExtras().getInt("tid");
		title = intent.getExtras().getString("title");
		author = intent.getExtras().getString("author");
		setTitle();
		View.OnClickListener switchPage = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// At either edge the target stays equal to curPage, so no load starts; for
				// example, with curPage 3 and totalPage 3, next does nothing.
				int newPage = curPage;
				switch (v.getId()) {
				case R.id.btn_prev_page:
					if (curPage > 1) {
						newPage -= 1;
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
						newPage += 1;
					}
					break;
				}
				
				if (newPage != curPage) {
					// curPage changes before the task runs so that getURL asks for the new page;
					// onCancelled puts it back if the load fails.
					curPage = newPage;
					new RefreshTask().execute();
				}
			}
		};
		
		findViewById(R.id.btn_first_page).setOnClickListener(switchPage);
		findViewById(R.id.btn_last_page).setOnClickListener(switchPage);
		findViewById(R.id.btn_prev_page).setOnClickListener(switchPage);
		findViewById(R.id.btn_next_page).setOnClickListener(switchPage);
		findViewById(R.id.page).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				AlertDialog.Builder alert = new AlertDialog.Builder(ForumPostViewUI.this);
				alert.setTitle("请输入要跳转到的页数");
				alert.setMessage("页码范围：1 - "+totalPage);
				final EditText input = new EditText(ForumPostViewUI.this);
				alert.setView(input);
				input.setText(curPage + "");
				input.setInputType(InputType.TYPE_CLASS_NUMBER);
				input.setSelectAllOnFocus(true);
				input.requestFocus();
				alert.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								String value = input.getText().toString();
								int page = curPage;
								try {
									// Text that does not parse, such as an empty field, keeps the
									// current page; the clamp then bounds the value, so with
									// totalPage 5 an input of 9 becomes 5 and 0 becomes 1.
									page = Integer.parseInt(value);
								} catch (Exception e) { }
								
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
							public void onClick(DialogInterface dialog,	int whichButton) {

							}
						});
				alert.show();
			}
		});
		
		refreshTask = new RefreshTask();
		refreshTask.execute();
	}

	/**
	 * Sets up the title bar: the back button closes the screen, the refresh button reloads
	 * curPage, and the star toggles the favorite, starting from the state the database holds.
	 */
	private void setTitle() {
		ImageView logo = (ImageView) findViewById(R.id.title_logo);
		logo.setVisibility(View.GONE);
		TextView title = (TextView) findViewById(R.id.title);
		title.setText("帖子正文");
		title.setVisibility(View.VISIBLE);
		ImageButton left_btn = (ImageButton) findViewById(R.id.title_btn_left);
		left_btn.setImage(R.drawable.back_button);
		left_btn.setVisibility(View.VISIBLE);
		ImageButton right_btn = (ImageButton) findViewById(R.id.title_btn_right);
		right_btn.setImage(R.drawable.refresh_icon);
		right_btn.setVisibility(View.VISIBLE);

		setCollectionIcon(MyFavoriteDB.getInstance().isFavorite(tid));
		
		left_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ForumPostViewUI.this.finish();
			}
		});
		
		ImageButton addFav = (ImageButton) findViewById(R.id.title_btn_right_2);
		addFav.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The task builds its record from the tid field, which holds the same intent value
				// passed here.
				new AddFavTask().execute(getIntent().getExtras().getInt("tid"));
			}
		});
		
		right_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Reloads the same page, since curPage is unchanged.
				new RefreshTask().execute();
			}
		});
	}
	
	/**
	 * Runs the load: onPreExecute checks the network and shows a progress dialog, doInBackground
	 * fetches and parses, onPostExecute renders HTML, and onCancelled restores the page number.
	 */
	class RefreshTask extends
			AsyncTask<Void, Void, Pair<String, List<Map<String, Object>>>> {
		ProgressDialog dialog;

		@Override
		protected Pair<String, List<Map<String, Object>>> doInBackground(Void... params) {
			// Each row map stores one JSONObject under three keys; the renderer reads only
			// "content".
			List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>();
			
			try {
				JSONObject post = JSONLoader.loadObject(getURL());

				// totalPage changes here, on the worker thread, before the posts are parsed, so a
				// response that fails later still leaves the new count in place.
				totalPage = Integer.parseInt(post.getString("pageCount"));
				
				JSONArray posts = post.getJSONArray("posts");

				// Placeholder entry that marks where the title block goes
				JSONObject p = new JSONObject();
				p.put("type", "title");
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("author", p);
				map.put("timestamp", p);
				map.put("content", p);
				// The placeholder goes first so the renderer meets the title marker before any
				// post.
				listData.add(map);
				for (int i = 0; i < posts.length(); i++) {
					p = posts.getJSONObject(i);
					// Marks each server post so the renderer can tell it apart from the
					// placeholder.
					p.put("type", "post");
					map = new HashMap<String, Object>();
					map.put("author", p);
					map.put("timestamp", p);
					map.put("content", p);
					listData.add(map);
				}
				Pair<String, List<Map<String, Object>>> ret = new Pair<String, List<Map<String,Object>>>();
				ret.first = post.getString("title");
				ret.second = listData;
				return ret;
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Cancelling makes AsyncTask call onCancelled instead of onPostExecute, which
			// dismisses the progress dialog, says so and goes back to the page shown. The null
			// return is therefore never rendered.
			cancel(true);
			return null;
		}

		@Override
		protected void onPostExecute(Pair<String, List<Map<String, Object>>> data) {
			if (data != null) {
				List<Map<String, Object>> listData = data.second;

				WebView webView = (WebView) findViewById(R.id.post_page_content);
				webView.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						// Links open in an external activity instead of the WebView
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						if (browserIntent != null){
							startActivity(browserIntent);
						}
						return true;
					}
				});
				WebSettings websetting = webView.getSettings();
				websetting.setDefaultTextEncodingName("UTF-8");

				// The whole page is built as one string: the viewport meta fixes the scale, and
				// pre-wrap on the body keeps line breaks from the text.
				StringBuilder sb = new StringBuilder();
				sb.append("<html>");
				sb.append("<meta charset='utf8' />");
				sb.append("<meta name='viewport' content='"
						+ "width=device-width; initial-scale=1.0; maximum-scale=1.0; user-scalable=0;"
						+ "' />");

				sb.append("<meta name='format-detection' content='telephone=no' />");
				sb.append("<body style='margin:0px;padding:0px;word-wrap:break-word;white-space:pre-wrap;white-space:-moz-pre-wrap;white-space:-pre-wrap;white-space:-o-pre-wrap;'>");
				
				String titleDiv = null;
				StringBuilder postSb = new StringBuilder();
				// A JSONException in one row is logged and the loop moves on; whatever that row
				// had already appended, such as its separator, stays in the output.
				for (Map<String, Object> map : listData) {
					JSONObject p = (JSONObject) map.get("content");
					try {
						if (p.getString("type").equals("title")) {
							// Uses the intent's title, not the response title; String.valueOf
							// turns a null title into the text "null".
							titleDiv = "<div style='padding:10px;font-size:16px;background:#d1d1d1;'>"
									+ TextUtils.htmlEncode(String.valueOf(title)) + "</div>";
						} else {
							postSb.append("<div style='width:100%;height:1px;background:#aaa;margin-bottom:5px;'></div>");
							JSONArray contents = p.getJSONArray("content");
							String s = "";
							// Builds the header for replies: index 4 with targetIndex 2 and
							// targetSummary "hi" gives (4)回复(2) "hi"; index 1 gets no header line,
							// even if it has a reply note.
							if (Integer.valueOf(p.getString("index")) == 1) {
								s = "";
							} else {
								s = "(" + p.getString("index") + ")";
							}
							int i = p.getInt("targetIndex");
							if (i > 1) {
								s = s + "回复(" + i + ") \""
										+ p.getString("targetSummary") + "\"";
							}
							if (Integer.valueOf(p.getString("index")) > 1) {
								postSb.append("<div style='padding-left:10px;padding-top:5px;'>"
										+ TextUtils.htmlEncode(s) + "</div>");
							}
							for (int j = 0; j < contents.length(); ++j) {
								JSONObject o = contents.optJSONObject(j);
								if (o != null) {
									String type = o.optString("type");
									if (type.equals("text")) {
										String t = o.getString("data");
										// Collapse runs of blank lines into a single line break
										t = t.replaceAll(
												"(\r?\n(\\s*\r?\n)+)", "\r\n");
										// After collapsing, text that began with blank lines
										// starts with one break, which is dropped here: "\n\nText"
										// becomes "\r\nText" and then "Text".
										if (t.startsWith("\r\n")) {
											t = t.substring(2);
										}
										postSb.append("<div style='padding-left:10px;padding-right:10px;padding-bottom:10px;'>"
												+ TextUtils.htmlEncode(t) + "</div>");
									} else if (type.equals("image")) {
										// Backslashes are removed, and paths not starting with
										// "http", which also covers https, are made absolute on
										// the forum host; this is needed because the page loads
										// with a null base URL.
										String u = o.optString("data").replace(
												"\\", "");
										if (!u.startsWith("http"))
											u = "http://www.forum-host.example/"
													+ u;
										postSb.append("<img style='width:auto;height:auto;max-width:100%;' src='"
												+ TextUtils.htmlEncode(u) + "'>");
									}
								}
							}
							// Each post ends with its time line and then its author line.
							postSb.append("<div style='color:#aaa;font-size:14px;margin-top:2px;padding-left:10px;padding-right:10px;'>"
									+ TextUtils.htmlEncode(p.getString("time")) + "</div>");
							postSb.append("<div style='color:#aaa;font-size:14px;margin-top:2px;margin-bottom:4px;padding-left:10px;padding-right:10px;'>"
									+ "-- " + TextUtils.htmlEncode(p.getString("author")) + "</div>");
						}
					} catch (JSONException e) {
						Zlog.e(e);
					}
				}
				
				// The title block goes at the top of the body, ahead of every post.
				if (titleDiv != null) {
					sb.append(titleDiv);
				}
				sb.append(postSb);
				sb.append("</body></html>");
				webView.setVerticalScrollBarEnabled(true);//設置是否顯示滾動條
				webView.setVerticalScrollbarOverlay(true);//實現滾動條
				webView.getSettings().setSupportZoom(false);//設置是否支持縮放
				webView.setHorizontalScrollBarEnabled(false);//设置是否出现水平滚动条
				try {
					webView.loadDataWithBaseURL(null, sb.toString(), "text/html", "utf-8", null);	
				} catch (Exception e) {
					Zlog.e(e);
					Toast.makeText(ForumPostViewUI.this, "加载页面出错，请重试...", Toast.LENGTH_LONG).show();
				}
				
				// Records the page now displayed, so later failures return to it.
				shownPage = curPage;
				setPage();
			}
			// Runs whether or not data arrived, so the progress dialog never outlives the task.
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		}

		@Override
		protected void onPreExecute() {
			// With no network the dialog is never created, so onCancelled skips the failure toast
			// and only restores curPage.
			if (!ConnectionUtil.isAvailable(ForumPostViewUI.this)) {
				Toast.makeText(ForumPostViewUI.this,
						getString(R.string.cannot_connect_network),
						Toast.LENGTH_SHORT).show();
				cancel(true);
			} else {
				// The label shows the requested page while it loads.
				setPage();
				dialog = ProgressDialog.show(ForumPostViewUI.this, "",
						getString(R.string.load_data));
				// Backing out of the dialog cancels the load and closes the whole screen, rather
				// than returning to the previous page.
				dialog.setCancelable(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						cancel(true);
						ForumPostViewUI.this.finish();
					}
				});
			}
		}

		@Override
		protected void onCancelled() {
			// The dialog still shows only when the load failed: not when the user cancelled it,
			// nor when there was no network.
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
				Toast.makeText(ForumPostViewUI.this, "加载数据失败", Toast.LENGTH_SHORT).show();
			}
			// Undoes the curPage change made by the page buttons or jump dialog.
			curPage = shownPage;
			setPage();
			super.onCancelled();
		}
	}

	/**
	 * Shows current over total, for example "2/7".
	 */
	private void setPage() {
		((TextView) findViewById(R.id.page)).setText(curPage + "/" + totalPage);
	}

	/**
	 * For tid 123 and page 2 this gives GET_POST_URL + "123&page=2"; the page parameter is left
	 * out only when curPage is 0 or below.
	 */
	private String getURL() {
		String url = Config.GET_POST_URL + tid;
		if (curPage > 0) {
			url += "&page=" + curPage;
		}
		return url;
	}	

	/**
	 * Toggles the favorite in the background, then refreshes the star and plays the bar animation
	 * on the UI thread.
	 */
	class AddFavTask extends AsyncTask<Integer, Void, Void> {
		ProgressDialog dialog;

		@Override
		protected Void doInBackground(Integer... params) {
			// Adds the record when isFav is false and deletes it otherwise; isFav still holds the
			// state from before the toggle.
			FavoriteForumMeta ff = new FavoriteForumMeta(tid, title, author);
			if (!isFav) {
				MyFavoriteDB.getInstance().add(ff);
			} else {
				MyFavoriteDB.getInstance().delete(ff);
			}
			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			// isFav has not changed yet, so the verb names the action that failed.
			String s = isFav ? "取消" : "添加";
			Toast.makeText(getApplicationContext(), s + "收藏失败！", Toast.LENGTH_SHORT).show();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			// isFav takes the state the database now holds, also after two quick taps; the icon
			// choice below and the next add/delete toggle read it.
			setCollectionIcon(MyFavoriteDB.getInstance().isFavorite(tid));
			final RelativeLayout collectionBar = (RelativeLayout) findViewById(R.id.post_collection);
			final ImageView collectionIcon = (ImageView)findViewById(R.id.collection_icon);
			RelativeLayout titleBase = (RelativeLayout) findViewById(R.id.post_title);
			// The bar slides down by the title bar's height and back up by the same distance.
			int delta = titleBase.getHeight();
			if (isFav) {
				collectionIcon.setImageResource(R.drawable.collection2);
			} else {
				collectionIcon.setImageResource(R.drawable.collection3);
			}
			
			// Slide the bar down, then back up one second later
			final TranslateAnimation mAniDown = new TranslateAnimation(0,0,0,delta);
			final TranslateAnimation mAniUp = new TranslateAnimation(0,0,delta,0); 
			Animation.AnimationListener animListener = new Animation.AnimationListener() {
				// Made on the UI thread in onPostExecute, so the timer thread's message starts the
				// up animation on the UI thread.
				Handler handler = new Handler() {
					public void handleMessage(Message msg) {
						switch (msg.what) {
						case 1:
							collectionBar.startAnimation(mAniUp);
							break;
						}
						super.handleMessage(msg);
					}
				};
				
				@Override
				public void onAnimationEnd(Animation arg0) {
					// Only the end of the down animation schedules the return; the end of the up
					// animation does nothing, so each tap runs the cycle once.
					if (collectionBar != null && arg0 == mAniDown) {
				        final Timer timer = new Timer(true);
						TimerTask task = new TimerTask(){
							public void run() {
								Message message = new Message();      
				                message.what = 1;      
				                handler.sendMessage(message);                     
				                // Its one task run, the timer's thread ends.
				                timer.cancel();
							}
						};
				        // Waits one second before sending the message that starts the slide up.
				        timer.schedule(task,1000);
					}
				}

				@Override
				public void onAnimationRepeat(Animation arg0) {
				}

				@Override
				public void onAnimationStart(Animation arg0) {
				}
			};
			mAniDown.setAnimationListener(animListener);
			mAniUp.setAnimationListener(animListener);
			mAniDown.setDuration(500);
			mAniUp.setDuration(500);
			// Fill-after holds the bar at its lowered position during the pause; mAniUp has no
			// fill, so the bar settles at its layout position afterward.
			mAniDown.setFillEnabled(true);
			mAniDown.setFillAfter(true);
			collectionBar.startAnimation(mAniDown);	
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

	}

	/**
	 * Keeps the star image and isFav in step; it is the only place where isFav is assigned.
	 */
	private void setCollectionIcon(boolean enable) {
		ImageButton addFav = (ImageButton) findViewById(R.id.title_btn_right_2);
		if (enable) {
			addFav.setImage(R.drawable.star_hightlight);
		} else {
			addFav.setImage(R.drawable.star);
		}
		addFav.setVisibility(View.VISIBLE);
		isFav = enable;
	}
}
