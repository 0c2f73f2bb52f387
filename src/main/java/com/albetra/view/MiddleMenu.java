/*
 * Builds a row of equal-weight tabs, one per string, each a small horizontal container holding a
 * label and a hidden red dot. setText creates the tabs and wires their clicks. A click, while
 * clicking is enabled, stores the index, restyles all tabs through setSelect, and then notifies
 * the ItemClickListener. setSelect chooses left, right or middle backgrounds by a tab's place in
 * the row, with separate left and right drawables from API 14, white text for the selected tab and
 * blue text for the others. showRedDot and hideRedDot rely on the dot being child 1 of each tab.
 */
package com.albetra.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.albetra.FmTmApplication;
import com.albetra.R;
import com.albetra.skin.GlobalSkin;

import java.util.List;

/**
 * @description tab菜单，设置点击之后分辨出到底是哪一tab
 *
 */
public class MiddleMenu extends LinearLayout {

	private Context mContext;
	/**
	 * Horizontal tab padding comes from bigger_margin; verticalPadding is the vertical padding, from
	 * smaller_margin.
	 */
	private int horizontalPadding;
	private int verticalPadding;
	/**
	 * Passed to TextView.setTextSize(float), so it is taken in sp.
	 */
	private int textSize;
	private int selectedIndex;
	/**
	 * Chooses the _after14 drawables for the first and last tabs when the API level is 14 or
	 * higher.
	 */
	private boolean sdkAfter14;

	public MiddleMenu(Context context) {
		super(context);
		init(context);
	}

	public MiddleMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public MiddleMenu(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public MiddleMenu(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context);
	}

	private void init(Context context) {
		mContext = context;
		horizontalPadding = context.getResources().getDimensionPixelOffset(
				R.dimen.bigger_margin);
		verticalPadding = context.getResources().getDimensionPixelOffset(
				R.dimen.smaller_margin);
		textSize = 14;
		sdkAfter14 = Build.VERSION.SDK_INT >= 14;
		setOrientation(HORIZONTAL);
	}

	public void setText(List<String> texts) {
		setText(texts, 0);
	}

	/**
	 * Appends tabs without removing existing ones, so a second call adds more after the first set.
	 * The selection is applied only after every tab is added. An index at or past the tab count
	 * leaves the styling untouched, and a negative index leaves every tab unselected.
	 */
	public void setText(List<String> texts, int selectedIndex) {
		for (int i = 0; i < texts.size(); i++) {
			final int position = i;
			LinearLayout linearLayout = new LinearLayout(mContext);
			linearLayout.setGravity(Gravity.CENTER);
			linearLayout.setOrientation(HORIZONTAL);
			linearLayout.setPadding(horizontalPadding, verticalPadding, horizontalPadding,
					verticalPadding);
			LayoutParams param = new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			// Weight 1 on every tab makes them share the row's width equally.
			param.weight = 1;
			linearLayout.setLayoutParams(param);
			TextView textView = new TextView(mContext);
			textView.setText(texts.get(i));
			textView.setTextSize(textSize);
			ImageView imageView = new ImageView(mContext);
			imageView.setBackgroundResource(R.drawable.red_dot);
			// The dot is 5dp square with a 5dp left margin; at density 3.0 that is 15px.
			int dp5 = (int) (5 * FmTmApplication.getInstance().getDensity());
			LayoutParams imageParams = new LayoutParams(dp5, dp5);
			imageParams.setMargins(dp5, 0, 0, 0);
			imageView.setLayoutParams(imageParams);
			linearLayout.addView(textView);
			linearLayout.addView(imageView);
			// Hidden until showRedDot is called for this tab.
			imageView.setVisibility(View.GONE);
			linearLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// When disabled through setClickable(false), taps do nothing at all. When
					// enabled, the listener must already be set.
					if (clickable) {
						MiddleMenu.this.selectedIndex = position;
						setSelect();
						listener.onItemClick(position);
					}
				}
			});
			addView(linearLayout);
		}
		this.selectedIndex = selectedIndex;
		setSelect();
	}

	public void showRedDot(int position) {
		// position must be a valid tab index; child 1 of each tab is the dot added in setText.
		LinearLayout linearLayout = (LinearLayout) getChildAt(position);
		ImageView imageView = (ImageView) linearLayout.getChildAt(1);
		imageView.setVisibility(VISIBLE);
	}

	public void hideRedDot(int position) {
		LinearLayout linearLayout = (LinearLayout) getChildAt(position);
		ImageView imageView = (ImageView) linearLayout.getChildAt(1);
		imageView.setVisibility(GONE);
	}

	private void setSelect() {
		int childCount = getChildCount();
		// If the index is out of range, no tab is restyled.
		if (selectedIndex < childCount) {
			for (int i = 0; i < childCount; i++) {
				LinearLayout linearLayout = (LinearLayout) getChildAt(i);
				TextView textView = (TextView) linearLayout.getChildAt(0);
				GlobalSkin.getInstance().getSkin();
				// A single tab takes this first branch and gets the left-end drawable.
				if (i == 0) {
					if (selectedIndex == i) {
						linearLayout
								.setBackgroundResource(sdkAfter14 ? R.drawable.middle_menu_left_sel_after14
										: R.drawable.middle_menu_left_sel);
						textView.setTextColor(Color.WHITE);
					} else {
						linearLayout
								.setBackgroundResource(sdkAfter14 ? R.drawable.middle_menu_left_after14
										: R.drawable.middle_menu_left);
						textView.setTextColor(getResources().getColor(
								R.color.blue));
					}
				} else if (i == childCount - 1) {
					if (selectedIndex == i) {
						linearLayout
								.setBackgroundResource(sdkAfter14 ? R.drawable.middle_menu_right_sel_after14
										: R.drawable.middle_menu_right_sel);
						textView.setTextColor(Color.WHITE);
					} else {
						linearLayout
								.setBackgroundResource(sdkAfter14 ? R.drawable.middle_menu_right_after14
										: R.drawable.middle_menu_right);
						textView.setTextColor(getResources().getColor(
								R.color.blue));
					}
				} else {
					if (selectedIndex == i) {
						linearLayout
								.setBackgroundResource(R.drawable.middle_menu_middle_sel);
						textView.setTextColor(Color.WHITE);
					} else {
						linearLayout
								.setBackgroundResource(R.drawable.middle_menu_middle);
						textView.setTextColor(getResources().getColor(
								R.color.blue));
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

	private boolean clickable = true;

	/**
	 * Only gates the tab click handlers; super is not called, so the layout's own clickable state
	 * is unchanged.
	 */
	@Override
	public void setClickable(boolean clickable) {
		this.clickable = clickable;
	}
}
