/*
 * Row of equally wide tab items, each a title over a count, built by setMenusText and kept in
 * menuLayouts in index order. setSelected restyles every item by its place (first, middle or last)
 * and by whether it is selected, picking first and last backgrounds by SDK level. flushComment
 * rewrites counts, and tapping an item selects it and reports its index to the
 * OnItemClickListener.
 */
package com.albetra.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.albetra.FmTmApplication;
import com.albetra.R;

import java.util.LinkedList;
import java.util.List;

public class CustomCommentMenusView extends LinearLayout
{

	private Context context;
	/**
	 * Item layouts in child order; flushComment and setSelected find items here by index.
	 */
	private LinkedList menuLayouts;
	private float density = FmTmApplication.getInstance().getDensity();
	OnItemClickListener clickListener;

	/**
	 * Stays 0 until setMenusText parses the SDK level, and 0 selects the older first and last
	 * backgrounds.
	 */
	private int sdkLevel = 0;

	public CustomCommentMenusView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
		menuLayouts = new LinkedList();
	}

	public CustomCommentMenusView(Context context)
	{
		super(context);
		this.context = context;
		menuLayouts = new LinkedList();
	}

	public CustomCommentMenusView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		this.context = context;
		menuLayouts = new LinkedList();
	}

	/**
	 * 设置菜单项的显示
	 * @param menus 菜单标题列表
	 * @param counts 对应的菜单数量列表
	 * @param selectedMenu 被选中的菜单索引
	 */
	public void setMenusText(List menus, List counts, int selectedMenu)
	{
		this.setOrientation(LinearLayout.HORIZONTAL);
		try
		{
			// On a parse failure, sdkLevel keeps its previous value.
			sdkLevel = Integer.parseInt(Build.VERSION.SDK);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		// 如果是创建新的
		if (menus != null)
		{
			// A second call replaces the items of the first.
			removeAllViews();
			menuLayouts.clear();
			LinearLayout menuItemLayout;
			String title, count;
			TextView tvTitle, tvCount;
			// counts is read by the same index, so it needs at least as many String entries as
			// menus.
			for (int i = 0; i < menus.size(); i++)
			{
				menuItemLayout = new LinearLayout(context);
				menuItemLayout.setOrientation(LinearLayout.VERTICAL);
				menuItemLayout.setGravity(Gravity.CENTER);
				title = (String) menus.get(i);
				LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				// The negative margins here and on the count pull the two lines closer together.
				titleParams.setMargins(0, 0, 0, (int) (-4 * density));
				titleParams.weight = 1;
				tvTitle = new TextView(context);
				// These tags are how flushComment and setSelected find the title and the count
				// later.
				tvTitle.setTag("text1");
				tvTitle.setText(title);
				tvTitle.setTextSize(16);
				tvTitle.setSingleLine();
				tvTitle.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

				count = (String) counts.get(i);
				LinearLayout.LayoutParams countParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				countParams.weight = 1;
				countParams.setMargins(0, (int) (-3 * density), 0, 0);
				tvCount = new TextView(context);
				tvCount.setTag("text2");
				// The count is followed by a suffix taken from string resources.
				tvCount.setText(new StringBuilder().append(count).append(context.getString(R.string.CustomCommentMenusView_text)).toString());
				tvCount.setTextSize(13);
				tvCount.setSingleLine();
				tvCount.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
				menuItemLayout.addView(tvTitle, titleParams);
				menuItemLayout.addView(tvCount, countParams);
				menuLayouts.add(menuItemLayout);

				// Equal weights share the width; items after the first shift 2dp left to overlap
				// their neighbour.
				LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, (int) (40 * density));
				itemParams.weight = 1;
				if (i != 0)
				{
					itemParams.setMargins((int) (-2 * density), 0, 0, 0);
				}
				// Each listener keeps its own index, so clicks report positions exactly as built
				// here.
				menuItemLayout.setOnClickListener(new MenuItemClickListener(this, i));
				this.addView(menuItemLayout, itemParams);
			}
			// A selectedMenu that matches no index leaves every item unselected.
			setSelected(selectedMenu);
		}
	}

	/**
	 * 设置数量文本
	 * @param position 要更新数量的项的下标
	 * @param count 该项的数量
	 * @param lastCount 最后一项的数量
	 */
	public final void flushComment(int position, int count, int lastCount)
	{
		// An out-of-range position does nothing. The last item always gets lastCount. When
		// position is the last index, count is ignored.
		if (menuLayouts != null && position >= 0 && position < menuLayouts.size())
		{
			LinearLayout menuItemLayout;
			TextView tvCount;
			// 如果不是最后一项，更新该项的数量
			if (position != menuLayouts.size() - 1)
			{
				menuItemLayout = (LinearLayout) menuLayouts.get(position);
				if (menuItemLayout != null)
				{
					tvCount = (TextView) menuItemLayout.findViewWithTag("text2");
					tvCount.setText(new StringBuilder().append(count).append(context.getString(R.string.CustomCommentMenusView_text)).toString());
				}
			}
			menuItemLayout = (LinearLayout) menuLayouts.get(menuLayouts.size() - 1);
			if (menuItemLayout != null)
			{
				tvCount = (TextView) menuItemLayout.findViewWithTag("text2");
				tvCount.setText(new StringBuilder().append(lastCount).append(context.getString(R.string.CustomCommentMenusView_text)).toString());
			}
		}
	}

	/**
	 * 设置选中项为指定项
	 * @param position
	 */
	public void setSelected(int position)
	{
		if (menuLayouts != null)
		{
			LinearLayout menuItemLayout;
			TextView tvTitle, tvCount;
			// Example with three items and position 1: item 0 gets the left normal background,
			// item 1 the middle selected one, and item 2 the right normal one.
			for (int i = 0; i < menuLayouts.size(); i++)
			{
				menuItemLayout = (LinearLayout) menuLayouts.get(i);
				if (menuItemLayout != null)
				{
					tvTitle = (TextView) menuItemLayout.findViewWithTag("text1");
					tvCount = (TextView) menuItemLayout.findViewWithTag("text2");
					if (tvTitle != null && tvCount != null)
					{
						// 第一个位置的UI
						if (i == 0)
						{
							// 被选中
							if (i == position)
							{
								tvTitle.setTextColor(Color.WHITE);
								tvCount.setTextColor(Color.WHITE);
								// Only the first and last items have separate backgrounds for SDK
								// level 14 and up; middle items use a single set.
								if (sdkLevel >= 14)
								{
									menuItemLayout.setBackgroundResource(R.drawable.menusview_left_sel_4);
								} else
								{
									menuItemLayout.setBackgroundResource(R.drawable.menusview_left_sel);
								}
							} else
								// 没有被选中
							{
								// Selected items get white text; unselected items share one other
								// colour in every position.
								tvTitle.setTextColor(Color.rgb(65, 149, 178));
								tvCount.setTextColor(Color.rgb(65, 149, 178));
								if (sdkLevel >= 14)
								{
									menuItemLayout.setBackgroundResource(R.drawable.menusview_left_normal_4);
								} else
								{
									menuItemLayout.setBackgroundResource(R.drawable.menusview_left_normal);
								}
							}
						} else
							// 如果位置在最后一个
							if (i == menuLayouts.size() - 1)
							{
								if (i == position)
								{
									tvTitle.setTextColor(Color.WHITE);
									tvCount.setTextColor(Color.WHITE);
									if (sdkLevel >= 14)
									{
										menuItemLayout.setBackgroundResource(R.drawable.menusview_right_sel_4);
									} else
									{
										menuItemLayout.setBackgroundResource(R.drawable.menusview_right_sel);
									}
								} else
								{
									tvTitle.setTextColor(Color.rgb(65, 149, 178));
									tvCount.setTextColor(Color.rgb(65, 149, 178));
									if (sdkLevel >= 14)
									{
										menuItemLayout.setBackgroundResource(R.drawable.menusview_right_normal_4);
									} else
									{
										menuItemLayout.setBackgroundResource(R.drawable.menusview_right_normal);
									}
								}
							}
							// 如果位置在除第一个和最后一个之外的位置
							else if (i == position)
							{
								tvTitle.setTextColor(Color.WHITE);
								tvCount.setTextColor(Color.WHITE);
								menuItemLayout.setBackgroundResource(R.drawable.menusview_middle_sel);
							} else
							{
								tvTitle.setTextColor(Color.rgb(65, 149, 178));
								tvCount.setTextColor(Color.rgb(65, 149, 178));
								menuItemLayout.setBackgroundResource(R.drawable.menusview_middle_normal);
							}
					}
				}
			}
		}
	}

	/**
	 * Takes an OnItemClickListener, which is separate from View.setOnClickListener.
	 */
	public void setOnClickListener(OnItemClickListener listener)
	{
		// The field is read at tap time, so the listener also reaches items built before this
		// call.
		clickListener = listener;
	}

	public interface OnItemClickListener
	{
		/**
		 * id is the index of the tapped item, as counted in setMenusText.
		 */
		void onItemClick(int id);
	}

	/** A tapped item becomes the selected one, then the listener hears its index. */
	private static class MenuItemClickListener implements OnClickListener
	{
		private final CustomCommentMenusView menusView;
		private final int index;

		MenuItemClickListener(CustomCommentMenusView menusView, int index)
		{
			this.menusView = menusView;
			this.index = index;
		}

		@Override
		public void onClick(View v)
		{
			// Selection changes even when no listener is set.
			menusView.setSelected(index);
			if (menusView.clickListener != null)
			{
				menusView.clickListener.onItemClick(index);
			}
		}
	}

}
