/*
 * Compound view that inflates image_button into itself and shows either its image or its text, one
 * at a time. setImage and setText switch which child is visible. setOnClickListener attaches the
 * listener to the visible child rather than to the layout, so the content has to be set first.
 */
package com.melrerio.reader.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrerio.reader.R;

/**
 * 自定义图片按钮，支持放置文字
 * 使用setImage/setText 设置按钮的图片或者文字
 * 使用setOnClickListener 设置按钮的事件
 */
public class ImageButton extends LinearLayout {
    private ImageView image;
    private TextView text;
    
    public ImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        LayoutInflater mInflater = LayoutInflater.from(context);
        View v = mInflater.inflate(R.layout.image_button, this, true);
		this.image = (ImageView) v.findViewById(R.id.title_btn_iv);
		this.text = (TextView) v.findViewById(R.id.title_btn_tv);
        
    }
    
    /**
     * 设置按钮的图片
     * @param resId	图片资源id
     */
    public final void setImage(int resId) {
        image.setImageResource(resId);
        image.setVisibility(View.VISIBLE);
        text.setVisibility(View.GONE);
    }
    
    /**
     * 设置按钮的文字
     * @param textStr	按钮文字
     */
    public final void setText(String textStr) {
        text.setText(textStr);
        text.setVisibility(View.VISIBLE);
	    image.setVisibility(View.GONE);
    }
    
    /**
     * 设置按钮的click事件
     * @param l	按钮的click事件
     */
    public final void setOnClickListener(View.OnClickListener l) {
	    // With neither child visible no listener is attached, and switching content later does not
	    // move a listener already attached.
	    if (image.getVisibility() == View.VISIBLE)
	    	image.setOnClickListener(l);
	    else if (text.getVisibility() == View.VISIBLE)
	    	text.setOnClickListener(l);
    }
}
