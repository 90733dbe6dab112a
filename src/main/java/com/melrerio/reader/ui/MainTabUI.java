/*
 * Hosts five tab activities in a TabHost and uses a row of five RadioButtons as the tab bar.
 * onCreate sizes the buttons from the screen width, wires them, then adds the tabs. A click checks
 * only the tapped button and shows the tab at the same index, so the button order tab0 to tab4
 * must match the addTab order.
 */
package com.melrerio.reader.ui;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TabHost;

import com.melrerio.reader.R;

public class MainTabUI extends TabActivity implements View.OnClickListener {
	// ////////////////////////////////////////////////////
	// private var
	// ////////////////////////////////////////////////////
	private final int TAB_NUM = 5;
	/**
	 * Index of the selected tab, kept between clicks.
	 */
	private int tab_index = 0;
	private int screen_width;
	private int tab_width;
	private int tab_height;
	private RadioButton[] tabs;
	private TabHost tabHost;

	// ////////////////////////////////////////////////////
	// life cycle callback function
	// ////////////////////////////////////////////////////
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.main_tab);

		// init display
		Display display = getWindowManager().getDefaultDisplay();
		this.screen_width = display.getWidth();
		// Integer division: a 480-pixel screen gives 96-pixel tabs, and a 482-pixel screen also
		// gives 96.
		this.tab_width = screen_width / TAB_NUM;
		// Keeps a 96:70 width-to-height ratio, computed in doubles and truncated: width 96 gives
		// 70 and width 144 gives 105.
		this.tab_height = (int) (tab_width / 96d * 70d);

		initTabs();
		initTabSpec();
	}

	private void initTabSpec() {
		// tabHost is set only here, and onClick relies on it.
		tabHost = getTabHost();

		// 起始界面
		Intent tabHotUI = new Intent(this, TabHotUI.class);
		TabHost.TabSpec hotTab = tabHost.newTabSpec("tab_hot")
				.setIndicator("tab_hot").setContent(tabHotUI);
		tabHost.addTab(hotTab);

		// 论坛界面
		Intent tabForumUI = new Intent(this, TabForumUI.class);
		TabHost.TabSpec forumTab = tabHost.newTabSpec("tab_forum")
				.setIndicator("tab_forum").setContent(tabForumUI);
		tabHost.addTab(forumTab);

		// 有声读物界面
		Intent tabAudioUI = new Intent(this, TabAudioUI.class);
		TabHost.TabSpec audioTab = tabHost.newTabSpec("tab_audio")
				.setIndicator("tab_audio").setContent(tabAudioUI);
		tabHost.addTab(audioTab);

		// 微博界面
		Intent tabWeiboUI = new Intent(this, TabWeiboUI.class);
		TabHost.TabSpec weiboTab = tabHost.newTabSpec("tab_weibo")
				.setIndicator("tab_weibo").setContent(tabWeiboUI);
		tabHost.addTab(weiboTab);

		// 其他界面
		Intent tabMoreUI = new Intent(this, TabMoreUI.class);
		TabHost.TabSpec moreTab = tabHost.newTabSpec("tab_more")
				.setIndicator("tab_more").setContent(tabMoreUI);
		tabHost.addTab(moreTab);

	}

	/**
	 * 初始化TAB, 为每个TAB设置width、height和onclick listener
	 */
	private void initTabs() {
		tabs = new RadioButton[TAB_NUM];

		tabs[0] = (RadioButton) findViewById(R.id.tab0);
		tabs[1] = (RadioButton) findViewById(R.id.tab1);
		tabs[2] = (RadioButton) findViewById(R.id.tab2);
		tabs[3] = (RadioButton) findViewById(R.id.tab3);
		tabs[4] = (RadioButton) findViewById(R.id.tab4);

		LinearLayout.LayoutParams tabLayoutParams = new LinearLayout.LayoutParams(
				tab_width, tab_height);

		for (int i = 0; i < TAB_NUM; i++) {
			tabs[i].setOnClickListener(this);
			// All five buttons share one LayoutParams object with the computed size.
			tabs[i].setLayoutParams(tabLayoutParams);
		}
	}

	@Override
	public void onClick(View view) {
		for (int i = 0; i < TAB_NUM; i++) {
			// Clicks come only from the tab buttons, so exactly one button ends up checked.
			if (view == tabs[i]) {
				tabs[i].setChecked(true);
				tab_index = i;
			} else {
				tabs[i].setChecked(false);
			}
		}
		tabHost.setCurrentTab(tab_index);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
