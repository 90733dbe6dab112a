/*
 * Shows a fixed menu of four entries and acts on a tap by its list position: three entries open
 * other screens and the fourth opens a share chooser with fixed text. The rows are built in
 * onCreate as one-key maps and bound with the same corner-style adapter as the forum tab. Nothing
 * here uses the network.
 */
package com.melrerio.reader.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melrerio.reader.R;
import com.melrerio.reader.adapter.CornerListViewAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TabMoreUI extends BaseTabUI
{
  private ListView moreList;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.tab_more);

    setTitle();
    moreList = (ListView)this.findViewById(R.id.more_list);
    List<Map<String, String>> data = new ArrayList<Map<String, String>>();
    // The order here must match the case numbers in the click handler below, since a tap is
    // handled by position and not by text.
    String[] items = { "尚友应用", "关于我们", "我的收藏", "应用分享"};
    for(String s : items)
    {
      HashMap<String, String> map = new HashMap<String, String>();
      map.put("text", s);
      data.add(map);
    }

    BaseAdapter adapter = new CornerListViewAdapter(getApplicationContext(), 
        data, R.layout.corner_list_item, 
        new String[] {"text"}, 
        new int[] { R.id.item_text });
    
    moreList.setAdapter(adapter);
    moreList.setOnItemClickListener(new AdapterView.OnItemClickListener() 
    {

      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
      {
        // Positions 0 to 3 follow the items array; any other position does nothing.
        switch (position) 
        {
          case 0:
            startActivity(new Intent(getApplicationContext(), SwuAppsUI.class));
            break;

          case 1:
            Intent intent = new Intent(getApplicationContext(), AboutUI.class);
            startActivity(intent);
            break;

          case 2:           
            Intent favIntent = new Intent(TabMoreUI.this, MyFavoriteUI.class); 
            startActivity(favIntent);
            break;
            
          case 3:
            // A plain-text ACTION_SEND wrapped in a chooser lets the user pick any app that can
            // share text.
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "分享尚友应用");
            shareIntent.putExtra(Intent.EXTRA_TEXT, "尚友论坛出手机版啦，不仅可以在手机上看帖子，还能听音频讲座，赶紧下载吧 http://www.reader-app.example/mdl/reader.apk");
            startActivity(Intent.createChooser(shareIntent, "分享尚友应用"));
            
          // The share case has no break and runs on into default, which only breaks, so nothing
          // more happens.
          default:
            break;
        }

      }
    });
  }

  /**
   * Hides the logo and shows a fixed text title in its place, as the forum tab does.
   */
  private void setTitle()
  {
    ImageView imageView = (ImageView)findViewById(R.id.title_logo);
    imageView.setVisibility(View.GONE);
    TextView title = (TextView)findViewById(R.id.title);
    title.setText("更多");
    title.setVisibility(View.VISIBLE);// Show the title	
  }


  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
  }

}
