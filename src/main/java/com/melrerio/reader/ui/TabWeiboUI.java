/*
 * Shows a list of Weibo topic names taken from WeiboConfig and opens a WeiboPageUI for the tapped
 * topic, sending the user through WeiboLoginUI whenever no token is stored. Login state lives in
 * the "WEIBO" SharedPreferences under weibo_token, weibo_screenname and weibo_uid, and is mirrored
 * in isLogged, which sets the title button's login or logout icon. A login started from a list row
 * uses the row position as its request code, so onActivityResult can open that topic once a token
 * exists. The title button and the failure panel use LOGIN_BTN_REQUESTCODE instead. Logout from
 * the title button or the options menu goes through a confirm dialog into clearLoginData.
 */
package com.melrerio.reader.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melrerio.reader.R;
import com.melrerio.reader.adapter.CornerListViewAdapter;
import com.melrerio.reader.util.ConnectionUtil;
import com.melrerio.reader.util.Zlog;
import com.melrerio.reader.weibo.WeiboConfig;
import com.melrerio.reader.weibo.WeiboCrawler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TabWeiboUI extends BaseTabUI {

  /**
   * Menu item id for logout; onCreateOptionsMenu gives ids 1 and 2 to the other two items.
   */
  protected static final int WEIBO_LOGOUT = 3;
  private ListView cornerListView = null;
  /**
   * Rows backing the adapter; each map holds a single "text" key with a topic name. setListData
   * refills this same list in place so the adapter keeps its reference.
   */
  private List<Map<String, String>> listData = new ArrayList<Map<String, String>>();

  private BaseAdapter adapter = null;
  /**
   * Request code for logins not tied to a row: 1 << 16 = 65536, so it only equals a row position
   * if the list has more than 65536 rows.
   */
  private int LOGIN_BTN_REQUESTCODE = 1 << 16;

  /**
   * Panel shown after a login returns without a token; the back key, its dismiss button and its
   * login button all hide it.
   */
  private RelativeLayout failWrapper;
  /**
   * True when a non-empty token was present at the last status update; the title button uses it to
   * choose between starting login and confirming logout.
   */
  private boolean isLogged;

  private void setTitle() {
    // set title
    ImageView title_logo = (ImageView) findViewById(R.id.title_logo);
    title_logo.setVisibility(View.GONE);

    TextView title = (TextView) findViewById(R.id.title);
    title.setText("尚友微博");
    title.setVisibility(View.VISIBLE);

    ImageButton logBtn = (ImageButton) findViewById(R.id.title_btn_right);
    logBtn.setVisibility(View.VISIBLE);

    final SharedPreferences sp = getSharedPreferences("WEIBO", Context.MODE_PRIVATE);
    String token = sp.getString("weibo_token", null);
    // A null or empty stored token counts as logged out for the initial icon.
    updateWeiboLoginStatus(token != null && token.length() > 0);

    logBtn.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // Login needs a network connection; offline it only shows a toast.
        if (!isLogged) {
          if (ConnectionUtil.isAvailable(TabWeiboUI.this)) {
            Intent intent = new Intent(getApplicationContext(), WeiboLoginUI.class);
            startActivityForResult(intent, LOGIN_BTN_REQUESTCODE);
          } else {
            Toast.makeText(getApplicationContext(), "无法登录微博", Toast.LENGTH_SHORT).show();
          }
        } else {
          new AlertDialog.Builder(TabWeiboUI.this)
                         .setTitle("确认登出")
                         .setMessage("您确定要登出" + sp.getString("weibo_screenname", null) + "的帐号?")
                         .setPositiveButton("登出", new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int which) {
                             clearLoginData();
                           }
                         })
                         .setNegativeButton("取消", null)
                         .show();
        }
      }

    });
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The weibo4j OAuth properties are set before the UI is built, so they are in place before any
    // WeiboLoginUI can be started from this screen.
    System.setProperty("weibo4j.debug", "false");
    System.setProperty("weibo4j.oauth.consumerKey", WeiboConfig.CONSUMER_KEY);
    System.setProperty("weibo4j.oauth.consumerSecret", WeiboConfig.CONSUMER_SECRET);
    setupWeiboUI();
  }

  @Override
  protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // WeiboLoginUI reports RESULT_OK even when the code exchange fails, so success is judged here
    // by whether a non-empty token is now stored, not by the result code alone.
    switch (resultCode) {
      case RESULT_OK:
        SharedPreferences sp = getSharedPreferences("WEIBO", Context.MODE_PRIVATE);
        String token = sp.getString("weibo_token", null);
        if (token == null || token.length() <= 0) {
          setupWeiboLoginFailedUI();
          updateWeiboLoginStatus(false);
          return;
        }
        Zlog.d("weibo login return OK");
        updateWeiboLoginStatus(true);
        // Any other request code is a row position. For example, tapping the third row while
        // logged out starts login with code 2, and on success row 2's "text" is opened here.
        if (requestCode != LOGIN_BTN_REQUESTCODE) {
          findViewById(R.id.fail_wrapper).setVisibility(View.GONE);
          String text = ((HashMap<String, String>) cornerListView.getItemAtPosition(requestCode)).get("text");
          Intent intent = new Intent(this, WeiboPageUI.class);
          intent.putExtra("text", text);
          startActivity(intent);
        }
        break;
      case RESULT_CANCELED:
        Toast.makeText(this, "微博登录取消", Toast.LENGTH_SHORT).show();
        break;
    }
  }

  private void setupWeiboUI() {
    setContentView(R.layout.tab_weibo);
    setTitle();

    this.cornerListView = (ListView) findViewById(R.id.weibo_topic_list);
    // Kept hidden until setListData finds at least one name.
    cornerListView.setVisibility(View.GONE);
    // The adapter must exist before setListData runs, because setListData notifies it.
    this.adapter = new CornerListViewAdapter(getApplicationContext(), listData, //
        R.layout.corner_list_item, new String[] { "text" }, new int[] { R.id.item_text });
    cornerListView.setAdapter(adapter);
    failWrapper = (RelativeLayout) findViewById(R.id.fail_wrapper);

    setListData();

    cornerListView.setOnItemClickListener(new OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SharedPreferences sp = getSharedPreferences("WEIBO", Context.MODE_PRIVATE);
        // Only a null token starts login here, and the tapped position becomes the request code so
        // the topic can be opened after login.
        if (sp.getString("weibo_token", null) == null) {
          if (ConnectionUtil.isAvailable(TabWeiboUI.this)) {
            Intent intent = new Intent(getApplicationContext(), WeiboLoginUI.class);
            startActivityForResult(intent, position);
          } else {
            Toast.makeText(getApplicationContext(), R.string.cannot_connect_network, Toast.LENGTH_LONG)
                 .show();
          }
        } else {
          // Loads the stored credentials into WeiboCrawler before the background user lookup that
          // checks them.
          WeiboCrawler.setToken(sp.getString("weibo_token", null));
          WeiboCrawler.setCurrentUid(sp.getString("weibo_uid", null));

          // When online, a stored token whose user lookup returns null is treated as expired: the
          // data is cleared and login restarts. When offline, the page opens with the stored token
          // unchecked. The lookup runs off the UI thread.
          new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
              return ConnectionUtil.isAvailable(TabWeiboUI.this) && WeiboCrawler.getCurrentUser() == null;
            }

            @Override
            protected void onPostExecute(Boolean expired) {
              if (expired) {
                Zlog.e("token Expired, re-loggin needed");
                clearLoginData();
                Intent intent = new Intent(getApplicationContext(), WeiboLoginUI.class);
                // Re-login keeps the row position as the request code, so a successful login leads
                // onActivityResult to open this same row.
                startActivityForResult(intent, position);
              } else {
                ListView listView = (ListView) parent;
                String text = ((HashMap<String, String>) listView.getItemAtPosition(position)).get("text");
                Intent intent = new Intent(TabWeiboUI.this, WeiboPageUI.class);
                intent.putExtra("text", text);
                startActivity(intent);
              }
            }
          }.execute();
        }
      }
    });

  }

  private void setupWeiboLoginFailedUI() {
    findViewById(R.id.fail_wrapper).setVisibility(View.VISIBLE);

    ImageView loginButton = (ImageView) findViewById(R.id.btn_weibo_login);
    loginButton.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        if (ConnectionUtil.isAvailable(TabWeiboUI.this)) {
          Intent intent = new Intent(getApplicationContext(), WeiboLoginUI.class);
          startActivityForResult(intent, LOGIN_BTN_REQUESTCODE);
        } else {
          Toast.makeText(getApplicationContext(), R.string.cannot_connect_network, Toast.LENGTH_LONG)
               .show();
        }
        // The panel is hidden right after the tap, whether or not login could start.
        failWrapper.setVisibility(View.GONE);
      }

    });

    ImageView closeFail = (ImageView) findViewById(R.id.btn_dismiss_fail_dialog);
    closeFail.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        findViewById(R.id.fail_wrapper).setVisibility(View.GONE);
      }
    });
  }

  private void updateWeiboLoginStatus(boolean isLoggedIn) {
    Zlog.d("Login status updated to " + isLoggedIn);

    this.isLogged = isLoggedIn;
    ImageButton logBtn = (ImageButton) findViewById(R.id.title_btn_right);
    if (isLogged) {
      logBtn.setImage(R.drawable.weibo_logout);
    } else {
      logBtn.setImage(R.drawable.weibo_login);
    }
    // Forces a redraw so the new icon shows at once.
    logBtn.invalidate();
  }

  /**
   * Removes the same preference keys that LoginWeiboTask.onCancelled removes, logs WeiboCrawler
   * out and switches the title icon to login. It is called from both logout dialogs and when a
   * stored token turns out to be expired.
   */
  public void clearLoginData() {
    SharedPreferences sp = getSharedPreferences("WEIBO", Context.MODE_PRIVATE);
    Editor editor = sp.edit();
    editor.remove("weibo_screenname");
    editor.remove("weibo_token");
    editor.remove("weibo_secret");
    editor.commit();
    WeiboCrawler.logout();
    updateWeiboLoginStatus(false);
  }

  public boolean onKeyDown(int keycode, KeyEvent event) {
    // Back first closes the failure panel if it is open and consumes the key. Only when the panel
    // is hidden does the default back handling run.
    if (keycode == KeyEvent.KEYCODE_BACK) {
      Zlog.d(failWrapper.getVisibility());
      if (failWrapper.getVisibility() == View.VISIBLE) {
        failWrapper.setVisibility(View.GONE);
        return true;
      }
    }
    return super.onKeyDown(keycode, event);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Rebuilds the rows on each resume so the list follows WeiboConfig's current names.
    if (this.adapter != null) setListData();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // The item ids must match the cases in onOptionsItemSelected; only WEIBO_LOGOUT is handled in
    // this class.
    menu.add(Menu.NONE, WEIBO_LOGOUT, Menu.NONE, R.string.weibo_logout)
        .setIcon(R.drawable.weibo_logout_icon);
    menu.add(Menu.NONE, 1, Menu.NONE, R.string.my_collection).setIcon(R.drawable.star);
    menu.add(Menu.NONE, 2, Menu.NONE, R.string.quit_app).setIcon(
        android.R.drawable.ic_lock_power_off);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case WEIBO_LOGOUT:
        SharedPreferences sp = getSharedPreferences("WEIBO", Context.MODE_PRIVATE);
        String token = sp.getString("weibo_token", null);
        // Only a null token counts as logged out here, so an empty stored token still brings up
        // the confirm dialog.
        if (token != null) {
          new AlertDialog.Builder(TabWeiboUI.this)
                         .setTitle("确认登出")
                         .setMessage("您确定要登出" + sp.getString("weibo_screenname", null) + "的帐号?")
                         .setPositiveButton("登出", new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int which) {
                             clearLoginData();
                           }
                         })
                         .setNegativeButton("取消", null)
                         .show();
        } else {
          Toast.makeText(getApplicationContext(), "您还没有登录", Toast.LENGTH_SHORT).show();
        }
        break;
      default:
    }
    // Every item, logout included, is also passed to the superclass, which sees ids 1 and 2.
    return super.onOptionsItemSelected(item);
  }

  private void setListData() {
    // Clearing first stops rows from being duplicated on each resume.
    listData.clear();
    for (String name : WeiboConfig.getInstance().getWeiboNames()) {
      Map<String, String> map = new HashMap<String, String>();
      map.put("text", name);
      listData.add(map);
    }
    adapter.notifyDataSetChanged();
    // Visibility is only ever turned on here; an empty name list leaves the list as it was.
    if (adapter.getCount() != 0)
      cornerListView.setVisibility(View.VISIBLE);
  }

}
