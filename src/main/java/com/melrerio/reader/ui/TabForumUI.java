/*
 * Shows the list of forum boards in a tab and opens a board's topic list when one is tapped.
 * onResume starts RefreshTask only while the list is empty and a connection exists, so the boards
 * are fetched once and kept across later resumes. RefreshTask loads one JSON object off the UI
 * thread and builds one map per board, with a display name under "text" and a board link under
 * "link". As a side effect it stores the topic-page prefix in Config.GET_POST_URL for other
 * screens. A successful load binds and shows the list, and any failure cancels the task so the
 * failure toast appears.
 */
package com.melrerio.reader.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melrerio.reader.R;
import com.melrerio.reader.adapter.CornerListViewAdapter;
import com.melrerio.reader.util.Config;
import com.melrerio.reader.util.ConnectionUtil;
import com.melrerio.reader.util.JSONLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TabForumUI extends BaseTabUI {
  /**
   * Stays hidden until the first successful load; its item count tells onResume whether a fetch is
   * still needed.
   */
  private ListView forumList; 

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.tab_forum);
    setTitle();

    forumList = (ListView)this.findViewById(R.id.forum_list);
    forumList.setVisibility(View.GONE);
    forumList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The connection is checked again at tap time because the next screen loads over the
        // network; an offline tap only shows a short toast.
        if(ConnectionUtil.isAvailable(TabForumUI.this) == true) {
          ListView bbsList = (ListView)parent;
          // The items are the HashMaps built in RefreshTask, so the cast holds and both "text" and
          // "link" are present.
          HashMap<String, String> map = (HashMap<String, String>) bbsList.getItemAtPosition(position);

          String itemName = map.get("text");
          String link = map.get("link");

          Intent intent = new Intent(TabForumUI.this, ForumTopicsUI.class);
          intent.putExtra("text", itemName);
          intent.putExtra("link", link);  
          startActivity(intent);            
        } else {
          Toast.makeText(TabForumUI.this, TabForumUI.this.getString(R.string.cannot_connect_network), Toast.LENGTH_SHORT).show();
        }
      }
    });



  }

  private void setTitle() {
    ImageView imageView = (ImageView)this.findViewById(R.id.title_logo);
    imageView.setVisibility(View.GONE);
    TextView title = (TextView)this.findViewById(R.id.title);
    title.setText("论坛");
    title.setVisibility(View.VISIBLE);// Show the title
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  @Override
  protected void onResume() {
    super.onResume();

    // A count of zero means nothing is bound yet, either on first show or after a failed load, so
    // returning to the tab retries only in those cases.
    if(forumList.getCount() == 0) {
      if(ConnectionUtil.isAvailable(this) == true) {
        new RefreshTask().execute();
      } else {
        // Keeps the list hidden so an empty list is never shown.
        forumList.setVisibility(View.GONE);
        Toast.makeText(this, R.string.cannot_connect_network, Toast.LENGTH_LONG).show();
      }
    }
  }


  class RefreshTask extends AsyncTask<String, Void, List<Map<String, String>>>
  {
    ProgressDialog dialog;

    @Override
    protected List<Map<String, String>> doInBackground(String... params) {
      List<Map<String, String>> list;

      try {
        list = new ArrayList<Map<String, String>>();
        // Any network or parse failure throws into the catch blocks below, which fall through to
        // cancel.
        JSONObject jObj = JSONLoader.loadObject("http://www.reader-app.example/apps/mobile/index.php");

        JSONObject bbso = jObj.getJSONObject("bbs");
        String baseURL = bbso.getString("url");
        // Written into shared static config so a thread id can be appended later; a value "X" is
        // stored as "X?tid=".
        Config.GET_POST_URL = bbso.getString("bbs_topic_url") + "?tid=";

        JSONArray bbs = bbso.getJSONArray("data");


        for(int i = 0; i < bbs.length(); i++) {
          JSONObject b = bbs.getJSONObject(i);
          HashMap<String, String> map = new HashMap<String, String>();	
          map.put("text", b.getString("name"));
          // A base URL "B" and an id of 12 give the link "B?fid=12".
          map.put("link", baseURL + "?fid=" + b.getString("id"));
          list.add(map);
        }
        return list;

      } catch (IOException e) {
        e.printStackTrace();
      } catch (JSONException e) {
        e.printStackTrace();
      }
      // Cancelling makes the framework call onCancelled instead of onPostExecute, so the failure
      // toast appears and the dialog closes; the null return is then ignored.
      this.cancel(true);
      return null;
    }

    @Override
    protected void onPostExecute(List<Map<String, String>> listData) {
      if(listData != null) {

        // Only the "text" key is bound to the row view; "link" stays in the map for the click
        // handler.
        BaseAdapter adapter = new CornerListViewAdapter(getApplicationContext(), 
            listData, R.layout.corner_list_item, 
            new String[] {"text"}, 
            new int[] { R.id.item_text });

        forumList.setAdapter(adapter);
        forumList.setVisibility(View.VISIBLE);		
      }
      if(dialog != null && dialog.isShowing()) {
        dialog.dismiss();
      }

    }



    @Override
    protected void onPreExecute() {

      // A new dialog is made only when none is showing, so a visible one is reused and dialogs do
      // not stack.
      if(dialog == null || dialog.isShowing() == false) {
        dialog = ProgressDialog.show(TabForumUI.this, "", TabForumUI.this.getString(R.string.load_data));
      }

      dialog.setCancelable(true);
      // Backing out of the dialog cancels the task, which also ends in onCancelled.
      dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(DialogInterface dialogInterface) {
          cancel(true);
        }
      });
    }

    @Override
    protected void onCancelled() {
      // The same message shows for a load failure and for a user cancel, since both end here.
      Toast.makeText(getApplicationContext(), "加载数据失败", Toast.LENGTH_SHORT).show();
      if(dialog != null && dialog.isShowing()) {
        dialog.dismiss();
      }

      super.onCancelled();
    }
  }

}
