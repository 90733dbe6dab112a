/*
 * Makes a list of SimpleAdapter rows look like one rounded box by choosing each row's background
 * from its position and the row count.
 */
package com.melrerio.reader.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import com.melrerio.reader.R;

import java.util.List;
import java.util.Map;

/**
 * A SimpleAdapter whose rows together form one rounded box: a lone row is rounded all round, the
 * first only at the top, the last only at the bottom, the others not at all.
 */
public class CornerListViewAdapter extends SimpleAdapter {

	public CornerListViewAdapter(Context context, List<? extends Map<String, ?>> data,
			int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		// The background is set on every call, recycled convertViews included, because a recycled
		// row may still carry the shape of its previous position.
		view.setBackgroundResource(getBackground(position, getCount()));
		return view;
	}

	/**
	 * count is checked first, so a lone row gets the fully rounded shape, not the top one; with
	 * count 3, positions 0, 1 and 2 get top, plain and bottom.
	 */
	static int getBackground(int position, int count) {
		if (count == 1)
			return R.drawable.app_list_corner_round;
		if (position == 0)
			return R.drawable.app_list_corner_round_top;
		if (position == count - 1)
			return R.drawable.app_list_corner_round_bottom;
		return R.drawable.app_list_corner_shape;
	}
}
