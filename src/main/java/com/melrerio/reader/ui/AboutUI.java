/*
 * Shows the about layout with a title bar whose back button closes the screen, and a button that
 * opens a fixed web address through an ACTION_VIEW intent.
 */
package com.melrerio.reader.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.melrerio.reader.R;

public class AboutUI extends BaseUI {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
						.parse("http://www.acme.example"));
				if (browserIntent != null) {
					startActivity(browserIntent);
				}
			}
		};
		// Runs after setContentView because it looks up title bar views in the inflated layout.
		setTitle();
		findViewById(R.id.button1).setOnClickListener(listener);
	}

	/**
	 * Swaps the logo for the fixed title text and shows a back button that finishes this activity.
	 */
	private void setTitle() {
		findViewById(R.id.title_logo).setVisibility(View.GONE);
		((TextView) findViewById(R.id.title)).setText("关于我们");
		findViewById(R.id.title).setVisibility(View.VISIBLE);
		ImageButton btnBack = ((ImageButton) findViewById(R.id.title_btn_left));
		btnBack.setImage(R.drawable.back_button);
		btnBack.setVisibility(View.VISIBLE);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
