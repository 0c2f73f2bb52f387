/*
 * Dialog that shows a task's title, an HTML explanation and a network-loaded icon above two
 * buttons. The constructor inflates the layout and connects both buttons to onClick. The setters
 * return the dialog so calls can be chained before it is shown. Either button dismisses the
 * dialog, and only the right button calls the registered listener.
 */
package com.albetra.view;

import android.app.Activity;
import android.app.Dialog;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.Mobi.fmutils.image.NetworkImageView;
import com.android.Mobi.fmutils.toolbox.ImageLoader;
import com.albetra.FmTmApplication;
import com.albetra.R;

public class CustomTaskDialog extends Dialog implements View.OnClickListener {
	
	/**
	 * Views from dialog_task, looked up once in initView.
	 */
	private TextView title, explain;
	private NetworkImageView taskIcon;
	private Button leftButton, rightButton;
	private RightButtonClickListener listener = null;
	private Activity activity;
	
	public CustomTaskDialog(Activity activity) {
		super(activity, R.style.CustomDialog);
		this.activity = activity;
		setContentView(R.layout.dialog_task);
		initView();
		
	}
	
	private void initView() {
		this.title = (TextView)findViewById(R.id.text_title);
		this.explain = (TextView)findViewById(R.id.text_explain);
		this.taskIcon = (NetworkImageView)findViewById(R.id.image_taskIcon);
		this.leftButton = (Button)findViewById(R.id.leftButton);
		this.rightButton = (Button)findViewById(R.id.rightButton);
		this.leftButton.setOnClickListener(this);
		this.rightButton.setOnClickListener(this);
		
	}
	
	/**
	 * A non-empty URL clears the default image and loads the icon using the application's density.
	 * An empty or null URL clears the image URL and shows the default task icon.
	 */
	public CustomTaskDialog setImage(String url, ImageLoader imageLoader) {
		if (!TextUtils.isEmpty(url)) {
			this.taskIcon.setDefaultImageResId(0);
			this.taskIcon.setmyTag(R.id.image_task_icon);
			this.taskIcon.setcornerImageUrl(url, imageLoader,
					FmTmApplication.getInstance().getDensity());
		} else {
			this.taskIcon.setcornerImageUrl(null, imageLoader,
					FmTmApplication.getInstance().getDensity());
			this.taskIcon.setDefaultImageResId(R.mipmap.icon_welfare_task_default);
		}
		return this;
	}
	
	public CustomTaskDialog setTitle(String text) {
		this.title.setText(text);
		return this;
	}
	
	public CustomTaskDialog setExplain(String text) {
		// The text is parsed as HTML so any markup in it is rendered.
		this.explain.setText(Html.fromHtml(text));
		return this;
	}
	
	public CustomTaskDialog setRightButtonClickListener(RightButtonClickListener listener) {
		this.listener = listener;
		return this;
	}
	
	
	@Override
	public void onClick(View v) {
		// Dismissing first closes the dialog for both buttons, even when no listener is set.
		dismiss();
		switch (v.getId()) {
		case R.id.rightButton:
			if (this.listener != null) {
				this.listener.buttonClick();
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Callback run after the right button closes the dialog.
	 */
	public interface RightButtonClickListener {
		void buttonClick();
	}
}
