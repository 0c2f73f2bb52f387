/*
 * Scatters string tags as clickable TextViews at random, non-overlapping spots in a frame, and
 * animates them in and out. setTags shuffles the tags into keywords, animates the current children
 * away and calls layoutTags. layoutTags runs only once the frame's size is known; onGlobalLayout
 * records that size and retries a pending layout. For each tag, findPosition picks a free spot
 * against placedRects, and addTagViews adds the tags that got one and starts their enter
 * animation; the animation objects are static and shared by all instances.
 */
package com.albetra.feimaor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.albetra.feimaor.FeimaorApplication;
import com.albetra.feimaor.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Vector;

public class CloudTags extends FrameLayout implements ViewTreeObserver.OnGlobalLayoutListener
{

	/**
	 * SHOW and HIDE scale by two while moving between the tag's spot and twice its offset from the
	 * centre; FADE_IN and FADE_OUT grow from, or shrink to, the frame centre.
	 */
	private final static int ANIMATION_TYPE_SHOW = 1;
	private final static int ANIMATION_TYPE_HIDE = 2;
	private final static int ANIMATION_TYPE_FADE_IN = 3;
	private final static int ANIMATION_TYPE_FADE_OUT = 4;
	
	private int layoutWidth;
	private int layoutHeight;
	private float density = FeimaorApplication.getInstance().getUtil().getDisplayMetrics().density;
	private int horizontalGap = (int) (density * 10);
	private int verticalGap = (int) (density * 10);
	private int randomXRange = (int) (density * 20);
	private int randomYRange = (int) (density * 40);
	private int enterAnimationType;
	private int exitAnimationType;
	/**
	 * Set each time layoutTags actually lays out; setTags skips the redraw when it is called
	 * sooner than duration after this.
	 */
	private long lastUpdateTime;
	private long duration;//从切换前出现的时间，到切换后消失的时间
	private Random random;
	/**
	 * Holds an int array of left, top and width for every tag placed in the current layout;
	 * findPosition adds the same arrays it returns.
	 */
	private List placedRects;
	/**
	 * setTags appends to this without clearing it, so tags from earlier calls stay in every later
	 * layout.
	 */
	private Vector keywords;
	private boolean needsLayout;//是否重新布局的标志位
	private View.OnClickListener itemClickListener;

	private static Interpolator interpolator;
	private static AlphaAnimation fadeInAnimation;
	private static AlphaAnimation fadeOutAnimation;
	private static ScaleAnimation scaleDownAnimation;
	private static ScaleAnimation scaleUpAnimation;
	private static ScaleAnimation growAnimation;
	private static ScaleAnimation shrinkAnimation;

	public CloudTags(Context context)
	{
		super(context);
		initialize();
	}

	public CloudTags(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initialize();
	}

	public CloudTags(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initialize();
	}

	private void initialize()
	{
		lastUpdateTime = 0;
		duration = 800;
		random = new Random();
		keywords = new Vector(10);
		getViewTreeObserver().addOnGlobalLayoutListener(this);
		interpolator = AnimationUtils.loadInterpolator(getContext(), android.R.anim.decelerate_interpolator);
		fadeInAnimation = new AlphaAnimation(0.0F, 1.0F);
		fadeOutAnimation = new AlphaAnimation(1.0F, 0.0F);
		scaleDownAnimation = new ScaleAnimation(2.0F, 1.0F, 2.0F, 1.0F);
		scaleUpAnimation = new ScaleAnimation(1.0F, 2.0F, 1.0F, 2.0F);
		growAnimation = new ScaleAnimation(0.0F, 1.0F, 0.0F, 1.0F);
		shrinkAnimation = new ScaleAnimation(1.0F, 0.0F, 1.0F, 0.0F);
		placedRects = new ArrayList();
	}

	public void setDuration(long time)
	{
		duration = time;
	}

	public final void setTags(List tags)
	{
		// Copied so that removing picked items while shuffling leaves the caller's list untouched;
		// every element must be a String.
		List<String> tagList = new ArrayList<String>();
		// 先clone
		tagList.addAll(tags);

		// 再随机取数放入keywords
		while (tagList.size() > 0)
		{
			// 随机取下标 ---> 根据下标获得内容 --> 添加到keywords --> 从列表中除去
			int pos = random.nextInt(tagList.size());
			String s = (String) tagList.get(pos);
			keywords.add(s);
			tagList.remove(pos);
		}
		// Calls within duration milliseconds of the last layout (800 by default) only store the
		// tags: no animation runs and needsLayout stays unset.
		if (System.currentTimeMillis() - lastUpdateTime > duration)
		{
			needsLayout = true;
			enterAnimationType = ANIMATION_TYPE_FADE_IN;
			exitAnimationType = ANIMATION_TYPE_HIDE;
			animateOutChildren();
			// If the size is still zero, layoutTags returns false but needsLayout stays true, so
			// onGlobalLayout lays the tags out once the frame is measured.
			layoutTags();
		}
	}

	private void animateOutChildren()
	{
		// Walks backwards because removeView shifts the indices of later children; every child is
		// assumed to be a TextView.
		for (int i = getChildCount() - 1; i >= 0; i--)
		{
			final TextView child = (TextView) getChildAt(i);
			if (child.getVisibility() == GONE)
			{
				removeView(child);
			} else
			{
				FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) child.getLayoutParams();
				AnimationSet animationSet = createAnimation(new int[] { layoutParams.leftMargin, layoutParams.topMargin, child.getWidth() }, layoutWidth >> 1, layoutHeight >> 1, exitAnimationType);
				child.startAnimation(animationSet);
				animationSet.setAnimationListener(new TagRemoveListener(this, child));
			}
		}

	}

	/**
	 * 生成并添加keyword到界面
	 * 
	 *@return
	 */
	private boolean layoutTags()
	{
		// Returns false and changes nothing until a size is known, tags exist and a layout is
		// pending.
		if (layoutWidth <= 0 || layoutHeight <= 0 || keywords == null || keywords.size() <= 0 || !needsLayout) { return false; }

		needsLayout = false;
		placedRects.clear();

		lastUpdateTime = System.currentTimeMillis();

		int w = layoutWidth >> 1;
		int h = layoutHeight >> 1;
		int wordCount = keywords.size();
		int i_top = layoutWidth / wordCount;
		int i_left = layoutHeight / wordCount;

		LinkedList lefts = new LinkedList();
		LinkedList tops = new LinkedList();
		for (int i = 0; i < wordCount; i++)
		{
			lefts.add(Integer.valueOf(i * i_top));
			tops.add(Integer.valueOf((i * i_left) + (i_left >> 2)));
		}

		// 创建视图添加列表
		LinkedList addViewList = new LinkedList();
		// 左边距列表
		LinkedList left = new LinkedList();
		// 上边距列表
		LinkedList top = new LinkedList();

		for (int i = 0; i < wordCount; i++)
		{
			String keyword = (String) keywords.get(i);
			int textColor = -16777216 | random.nextInt(7864319);// 随机颜色
			int background = random.nextInt(11);

			TextView tv = new TextView(getContext());
			tv.setOnClickListener(itemClickListener);
			tv.setText(keyword);
			tv.setTextColor(textColor);
			tv.setTextSize(16.0F);
			tv.setSingleLine(true);
			tv.setGravity(Gravity.CENTER);
			tv.setBackgroundResource(R.drawable.keyword_bg);
			// The 20dp added to the text width matches the 10dp left and right padding that
			// addTagViews gives each tag.
			int textWidth = (int) Math.ceil(tv.getPaint().measureText(keyword));
			int[] position = findPosition(random, (int) (textWidth + (density * 20)));

			position[2] = (textWidth + (int) (density * 20));// 在这里面重新设置宽度
			position[3] = Math.abs(position[1] - h);

			// The view's tag carries the position so that addTagViews can read it back;
			// placedRects already holds this same array.
			tv.setTag(position);
			addViewList.add(tv);
		}

		// 按照keyword顺序在界面放置
		addTagViews(addViewList, w, h);

		return true;
	}

	private void addTagViews(LinkedList addViewList, int p_center, int h_center)
	{
		int len = addViewList.size();
		TextView tv;
		for (int i = 0; i < len; i++)
		{
			tv = (TextView) addViewList.get(i);
			int[] position = (int[]) tv.getTag();
			// findPosition leaves (0,0) only when it found no room, since even the first tag gets
			// at least 10 px of offset, so such tags are dropped.
			if (position[0] == 0 && position[1] == 0)
			{
				// 没有空间可以放置，跳过
				continue;
			}
			// The fixed 40dp height matches the row height that findPosition uses in its overlap
			// test.
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(position[2], (int) (density * 40));
			// 这样设置可以标记Text的位置(0,0)
			params.gravity = Gravity.TOP | Gravity.LEFT;
			params.leftMargin = position[0];
			params.topMargin = position[1];
			tv.setPadding((int) (density * 10), 0, (int) (density * 10), 0);
			addView(tv, params);
			tv.startAnimation(createAnimation(position, p_center, h_center, enterAnimationType));
		}
	}

	private AnimationSet createAnimation(int[] position, int w, int h, int animationType)
	{
		// The child animations share the decelerate interpolator; an unknown type yields an empty
		// set that still gets the duration.
		AnimationSet animationSet = new AnimationSet(true);
		animationSet.setInterpolator(interpolator);

		if (animationType == ANIMATION_TYPE_SHOW)
		{
			animationSet.addAnimation(fadeInAnimation);
			animationSet.addAnimation(scaleDownAnimation);
			// Example: a frame 400 wide gives w 200, and a tag at left 300 that is 80 wide has its
			// centre 140 right of w, so SHOW starts 280 px further right and HIDE ends there.
			animationSet.addAnimation(new TranslateAnimation((position[0] + (position[2] >> 1) - w) << 1, 0.0F, (position[1] - h) << 1, 0.0F));
		} else if (animationType == ANIMATION_TYPE_HIDE)
		{
			animationSet.addAnimation(fadeOutAnimation);
			animationSet.addAnimation(scaleUpAnimation);
			animationSet.addAnimation(new TranslateAnimation(0.0F, (position[0] + (position[2] >> 1) - w) << 1, 0.0F, (position[1] - h) << 1));
		} else if (animationType == ANIMATION_TYPE_FADE_OUT)
		{
			animationSet.addAnimation(fadeOutAnimation);
			animationSet.addAnimation(shrinkAnimation);
			animationSet.addAnimation(new TranslateAnimation(0, (float) (-position[0] + w), 0, (float) (-position[1] + h)));
		} else if (animationType == ANIMATION_TYPE_FADE_IN)
		{
			animationSet.addAnimation(fadeInAnimation);
			animationSet.addAnimation(growAnimation);
			// FADE_IN starts at scale zero with the tag's top-left at the frame centre, then grows
			// while sliding to its spot; FADE_OUT does the reverse.
			animationSet.addAnimation(new TranslateAnimation((float) (-position[0] + w), 0, (float) (-position[1] + h), 0));
		}

		animationSet.setDuration(duration);
		return animationSet;
	}

	/**
	 * Returns left, top, width and 0; left and top of (0,0) mean no room, and only successful
	 * results are added to placedRects.
	 */
	private int[] findPosition(Random random, int width)
	{
		int[] result = new int[4];
		result[0] = 0;
		result[1] = 0;
		result[2] = width;

		int size = placedRects.size();// 已经放好的，每个dataTag的左边距和上边距

		if (size == 0)
		{
			int offset = random.nextInt(randomXRange);
			int left = offset + 10;
			offset = random.nextInt(randomYRange);
			int top = offset + 10;
			result[0] = left;
			result[1] = top;
			placedRects.add(result);
			return result;
		} else
		{
			int offset = random.nextInt(randomXRange);
			int left = offset + (int) (density * 10);
			offset = random.nextInt(randomYRange);
			int top = offset + (int) (density * 10);

			int[] rect = new int[4];
			rect[2] = width;
			boolean intercet = false;
			boolean addFinish = false;
			boolean topBreak = false;
			// Each pass of this loop tries one row, and stops when a 40dp tag plus the gap would
			// no longer fit above the bottom.
			while (top < layoutHeight - (density * 40) - verticalGap)
			{
				// Within a row, the candidate slides right until it overlaps nothing and is
				// accepted on reaching the last index; passing the right edge abandons the row.
				for (int i = 0; i < size; i++)
				{
					int[] tuple = (int[]) placedRects.get(i);
					while (true)
					{
						rect[0] = left;
						rect[1] = top;
						int count = placedRects.size();
						for (int j = 0; j < count; j++)
						{
							int[] temp = (int[]) placedRects.get(j);
							// Overlap means the tops are closer than 40dp plus the gap and the
							// spans meet once the horizontal gap is added; at density 1, tops 100
							// and 140 are under 50 apart.
							if ((temp[1] > rect[1] - (density * 40) - verticalGap) && (temp[1] < (rect[1] + (density * 40) + verticalGap)) && (temp[0] < (rect[0] + rect[2] + horizontalGap)) && (temp[0] + temp[2] + horizontalGap > rect[0]))
							{
								intercet = true;
								break;
							}
						}

						if (!intercet)
						{
							if (((left + width + horizontalGap) > layoutWidth))
							{
								topBreak = true;
								intercet = false;
							} else if (i == size - 1)
							{
								addFinish = true;
								intercet = false;
							} else
							{
								// 当前位置无重叠，继续下一项
								break;
							}
						} else
						{
							left += (density * 10);
							if (left + width + horizontalGap <= layoutWidth)
							{
								intercet = false;
							} else
							{
								topBreak = true;
								intercet = false;
							}
						}

						if (addFinish || topBreak)
						{
							topBreak = false;
							break;
						}
					}

					if (addFinish)
					{
						break;
					}
				}

				if (addFinish)
				{
					break;
				}
				offset = random.nextInt(randomYRange);
				left = offset + (int) (density * 10);
				// The next row starts at a new random left, and top grows by a random amount that
				// may be zero, which repeats the same row.
				top += random.nextInt(randomYRange);
			}

			// 如果可以添加，那么就将结果值添加到placedRects，并且返回
			if (addFinish)
			{
				result[0] = left;
				result[1] = top;
				placedRects.add(result);
			}
			return result;
		}
	}

	@Override
	public void onGlobalLayout()
	{
		boolean change = false;

		int width = getWidth();
		int height = getHeight();

		if (layoutWidth != width)
		{
			layoutWidth = width;
			change = true;
		}

		if (layoutHeight != height)
		{
			layoutHeight = height;
			change = true;
		}

		if (change)
		{
			layoutTags();
		}

	}

	/**
	 * Only tags created after this call get the listener, since it is attached when each TextView
	 * is built.
	 */
	public void setOnItemClickListener(View.OnClickListener clickListener)
	{
		itemClickListener = clickListener;
	}

}
