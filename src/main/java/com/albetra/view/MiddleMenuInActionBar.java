/*
 * Builds the action-bar variant of the tab row: each tab holds only a label, wraps its content,
 * uses 16sp text and always reacts to taps. setText creates the tabs, and a tap stores the index,
 * restyles through setSelect and calls the ItemClickListener. The selected label's colour is the
 * skin's baseColor when the build version is "app1", and the title_inverse colour otherwise.
 * Unselected labels use the title colour. setSkin recolours only the selected label with the
 * skin's baseColor.
 */
package com.albetra.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.albetra.FmTmApplication;
import com.albetra.R;
import com.albetra.skin.GlobalSkin;
import com.albetra.skin.Skin;

import java.util.List;

/**
 * @description tab菜单，设置点击之后分辨出到底是哪一tab
 *
 */
public class MiddleMenuInActionBar extends LinearLayout {

	private Context mContext;
	private int horizontalPadding;
	private int verticalPadding;
	private int textSize;
	private int selectedIndex;
	private boolean sdkAfter14;

	/**
	 * Needs setText to have run, so that a tab exists at selectedIndex. baseColor goes through
	 * Color.parseColor, which throws IllegalArgumentException for a string it cannot parse.
	 */
	public void setSkin(){
		LinearLayout linearLayout = (LinearLayout) getChildAt(selectedIndex);
		TextView textView = (TextView) linearLayout.getChildAt(0);
		Skin skin = GlobalSkin.getInstance().getSkin();
		textView.setTextColor(Color.parseColor(skin.baseColor));
	}

	public MiddleMenuInActionBar(Context context) {
		super(context);
		init(context);
	}

	public MiddleMenuInActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public MiddleMenuInActionBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	private void init(Context context) {
		mContext = context;
		horizontalPadding = context.getResources().getDimensionPixelOffset(R.dimen.bigger_margin);
		verticalPadding = context.getResources().getDimensionPixelOffset(R.dimen.smaller_margin);
		// Passed to setTextSize(float), so it is taken in sp.
		textSize = 16;
		sdkAfter14 = Build.VERSION.SDK_INT >= 14;
		setOrientation(HORIZONTAL);
	}

	public void setText(List<String> texts) {
		setText(texts, 0);
	}

	/**
	 * Appends tabs without clearing existing ones; an index at or past the tab count leaves the
	 * styling untouched.
	 */
	public void setText(List<String> texts, int selectedIndex) {
		for (int i = 0; i < texts.size(); i++) {
			final int position = i;
			LinearLayout linearLayout = new LinearLayout(mContext);
			linearLayout.setGravity(Gravity.CENTER);
			// No layout params are set, so each tab takes the LinearLayout default of wrapping its
			// content.
			linearLayout.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
			TextView textView = new TextView(mContext);
			textView.setText(texts.get(i));
			textView.setTextSize(textSize);
			linearLayout.addView(textView);
			linearLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					MiddleMenuInActionBar.this.selectedIndex = position;
					setSelect();
					// The listener is called with no null check, so setOnItemClick must come
					// before any tap.
					listener.onItemClick(position);
				}
			});
			addView(linearLayout);
		}
		this.selectedIndex = selectedIndex;
		setSelect();
	}

	private void setSelect() {
		int childCount = getChildCount();
		if (selectedIndex < childCount) {
			for (int i = 0; i < childCount; i++) {
				LinearLayout linearLayout = (LinearLayout) getChildAt(i);
				TextView textView = (TextView) linearLayout.getChildAt(0);
				Skin skin = GlobalSkin.getInstance().getSkin();
				// Both colours are worked out again for each tab, but they are the same on every
				// pass.
				int titleColor = ContextCompat.getColor(getContext(), R.color.title);
				int titleInverseColor;
				if(FmTmApplication.getInstance().getBuildVersion().equals("app1")){
					titleInverseColor = Color.parseColor(skin.baseColor);
				} else {
					titleInverseColor = ContextCompat.getColor(getContext(), R.color.title_inverse);
				}
				// The first tab takes the left-end drawable even when it is also the last, as with
				// a single tab.
				if (i == 0) {
					if (selectedIndex == i) {
						linearLayout.setBackgroundResource(sdkAfter14 ? R.drawable.middle_menu_in_bar_left_sel_after14
								: R.drawable.middle_menu_in_bar_left_sel);
						textView.setTextColor(titleInverseColor);
					} else {
						linearLayout
								.setBackgroundResource(sdkAfter14 ? R.drawable.middle_menu_in_bar_left_after14
										: R.drawable.middle_menu_in_bar_left);
						textView.setTextColor(titleColor);
					}
				} else if (i == childCount - 1) {
					if (selectedIndex == i) {
						linearLayout
								.setBackgroundResource(sdkAfter14 ? R.drawable.middle_menu_in_bar_right_sel_after14
										: R.drawable.middle_menu_in_bar_right_sel);
						textView.setTextColor(titleInverseColor);
					} else {
						linearLayout
								.setBackgroundResource(sdkAfter14 ? R.drawable.middle_menu_in_bar_right_after14
										: R.drawable.middle_menu_in_bar_right);
						textView.setTextColor(titleColor);
					}
				} else {
					if (selectedIndex == i) {
						linearLayout.setBackgroundResource(R.drawable.middle_menu_in_bar_middle_sel);
						textView.setTextColor(titleInverseColor);
					} else {
						linearLayout.setBackgroundResource(R.drawable.middle_menu_in_bar_middle);
						textView.setTextColor(titleColor);
					}
				}
			}
		}
	}

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	private ItemClickListener listener;

	public void setOnItemClick(ItemClickListener listener) {
		this.listener = listener;
	}

}
