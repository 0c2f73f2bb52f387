/*
 * Shows a plan's goods as a numbered popup over a half-transparent backdrop, with every view built
 * in code. onCreate loads the PlanDetail list for the intent's id and places the popup below or
 * above the intent's y anchor, depending on how many items there are and how much height is left
 * below the anchor. A ScrollView inside the content panel holds one single-line row per item, with
 * a thin divider between rows. Clicks on the backdrop or on the row list pass this activity to the
 * application's removeActivity, the counterpart of the addActivity call in onCreate.
 */
package com.albetra.feimaor.plan;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.albetra.feimaor.FeimaorApplication;
import com.albetra.feimaor.R;
import com.albetra.feimaor.model.PlanDetail;

import java.lang.reflect.Field;
import java.util.List;

public class FMPlanPreviewActivity extends Activity implements
		View.OnClickListener {

	private RelativeLayout root;
	/**
	 * Fixed view ids set on the backdrop and on the row list so that onClick can tell them apart.
	 */
	private final int rootId = 1;
	private final int listId = 2;
	private int planId;
	private float anchorY;
	private int screenWidth;
	private int availableHeight;
	private float density;
	private int itemCount;
	private List planItems;

	/**
	 * Screen size and density are read when the activity is constructed; availableHeight loses the
	 * status bar height later, in onCreate.
	 */
	public FMPlanPreviewActivity() {
		this.screenWidth = FeimaorApplication.getInstance().getUtil()
				.getDisplayMetrics().widthPixels;
		this.availableHeight = FeimaorApplication.getInstance().getUtil()
				.getDisplayMetrics().heightPixels;
		this.density = FeimaorApplication.getInstance().getUtil()
				.getDisplayMetrics().density;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// getStatusBarHeight returns 0 when its lookup fails, which leaves the full screen height.
		this.availableHeight -= getStatusBarHeight();
		FeimaorApplication.getInstance().addActivity(this);

		Intent intent = getIntent();
		anchorY = intent.getIntExtra("y", 0);
		planId = intent.getIntExtra("id", 0);
		planItems = PlanManager.getInstance().getPlanDetails(planId);
		itemCount = planItems.size();
		// Five or more items get a fixed 230 dp panel that scrolls, while fewer items wrap their
		// content; at density 2 the fixed height is 460 px.
		int itemHeight = (int) (230 * density);
		if (itemCount < 5) {
			itemHeight = RelativeLayout.LayoutParams.WRAP_CONTENT;
		}

		root = new RelativeLayout(this);
		RelativeLayout.LayoutParams rootLP = new RelativeLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.FILL_PARENT,
				android.view.ViewGroup.LayoutParams.FILL_PARENT);
		root.setBackgroundColor(Color.argb(127, 0, 0, 0));
		root.setLayoutParams(rootLP);

		RelativeLayout content = new RelativeLayout(this);
		RelativeLayout.LayoutParams contentLP = new RelativeLayout.LayoutParams(
				(int) (this.screenWidth - 40 * density), itemHeight);
		contentLP.addRule(RelativeLayout.CENTER_HORIZONTAL);

		ScrollView scroll = new ScrollView(this);
		scroll.setVerticalScrollBarEnabled(false);
		scroll.setHorizontalScrollBarEnabled(false);
		scroll.setScrollbarFadingEnabled(true);
		scroll.setFadingEdgeLength(0);
		scroll.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		scroll.setFocusable(false);
		RelativeLayout.LayoutParams scrollLP = new RelativeLayout.LayoutParams(
				(int) (this.screenWidth - 80 * density),
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		scrollLP.addRule(RelativeLayout.CENTER_HORIZONTAL);

		int yPos = 0;
		// With more than five items the panel hangs below the anchor if anchor plus panel height
		// fits, otherwise it ends 20 dp above the anchor: with available height 1200, density 2
		// and anchor 900, 900 + 460 exceeds 1200, so yPos = 900 - 460 - 40 = 400.
		if (itemCount > 5) {
			if ((this.anchorY + itemHeight) < this.availableHeight) {
				yPos = (int) anchorY;
				// The top and bottom backgrounds swap the 30 dp and 20 dp paddings, so the larger
				// padding is on the side that faces the anchor.
				content.setBackgroundResource(R.drawable.bg_preview_top);
				content.setPadding(0, (int) (30 * density), 0,
						(int) (20 
										* density));
			} else {
				yPos = (int) (this.anchorY - itemHeight - 20 * density);
				content.setBackgroundResource(R.drawable.bg_preview_bottom);
				content.setPadding(0, (int) (20 * density), 0, (int) (30 * density));

			}
		} else {
			// With five or fewer items, an anchor in the lower half puts the panel above it, using
			// an estimated height of 36 dp per row plus 70 dp; three rows at density 2 give 216 +
			// 140 = 356 px above the anchor.
			if (anchorY > this.availableHeight / 2) {
				yPos = (int) (anchorY - itemCount * 36 * density - 70 * density);
				content.setBackgroundResource(R.drawable.bg_preview_bottom);
				content.setPadding(0, (int) (20 * density), 0, (int) (30 * density));
			} else {
				yPos = (int) anchorY;
				content.setBackgroundResource(R.drawable.bg_preview_top);
				content.setPadding(0, (int) (30 * density), 0,
						(int) (20 * density));
			}
		}
		// The top margin places the panel at yPos inside the full-screen backdrop.
		contentLP.setMargins(0, yPos, 0, 0);
		content.addView(scroll, scrollLP);
		root.addView(content, contentLP);

		LinearLayout list = new LinearLayout(this);
		list.setId(listId);
		list.setOnClickListener(this);
		list.setOrientation(LinearLayout.VERTICAL);
		FrameLayout.LayoutParams listLP = new FrameLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.FILL_PARENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		scroll.addView(list, listLP);

		for (int i = 1; i <= itemCount; i++) {
			TextView item = new TextView(this);
			// Rows are numbered from 1, so the first detail reads as "1." followed by its goods
			// name.
			String itemText = String.valueOf(i)
					+ "."
					+ ((PlanDetail) planItems.get(i - 1)).getGoodsName();

			item.setText(itemText);
			item.setTextColor(Color.rgb(60, 0, 0));
			item.setTextSize(16);
			item.setSingleLine(true);
			item.setMaxLines(1);
			item.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
			item.setGravity(Gravity.CENTER_VERTICAL);
			LinearLayout.LayoutParams itemLP = new LinearLayout.LayoutParams(
					(int) (screenWidth - 80 * density),
					(int) (35 * density));
			list.addView(item, itemLP);

			// A 1 dp grey divider follows every row except the last.
			if (i != itemCount) {
				TextView dot = new TextView(this);
				LinearLayout.LayoutParams dotLP = new LinearLayout.LayoutParams(
						(int) (screenWidth - 70 * density),
						(int) (1 * density));
				dot.setBackgroundColor(Color.rgb(192, 192, 192));
				list.addView(dot, dotLP);
			}
		}
		root.setId(rootId);
		root.setOnClickListener(this);
		setContentView(root);
	}

	public void onClick(final View v) {
		switch (v.getId()) {
		case rootId:
		case listId:
			FeimaorApplication.getInstance().removeActivity(this);
			break;
		default:
			break;
		}
	}
	
	// Reads the status bar height from the internal dimension resources.
	private int getStatusBarHeight() {
		int result = 0;
		try {
			Class<?> c;
			// The internal dimen class holds the resource id in a static field; it is read through
			// its string form and turned into pixels, and any exception is printed and leaves the
			// result at 0.
			c = Class.forName("com.android.internal.R$dimen");
			Object obj = c.newInstance();
			Field field = c.getField("status_bar_height");
			Object temp = field.get(obj);
			int x = Integer.parseInt(temp.toString());
			result = getResources().getDimensionPixelSize(x);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}
