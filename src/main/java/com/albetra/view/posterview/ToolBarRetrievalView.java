/*
 * A SeekBar that draws a strip of thumbnails decoded from the image paths in list, with a filled
 * highlight frame that follows the progress and the image at the current progress drawn inside it.
 * onMeasure fixes the width to the screen width and splits it into slots: 15 in landscape, 10 in
 * portrait. onDraw uses the progress and slot width to place the frame, then draws thumbnails,
 * frame and framed image in that order. The listener switches needUpdate, which picks one of two
 * frame-position formulas. Bitmaps are decoded from disk on each draw, and are recycled in
 * setProgress and after detach.
 */
package com.albetra.view.posterview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.SeekBar;

import java.util.ArrayList;

public class ToolBarRetrievalView extends SeekBar {

	// 重新绘制
	private boolean needUpdate = false;
	/**
	 * Highlight rectangle, rebuilt on every onDraw from the progress; drawTip draws the current
	 * image 5 px inside it, so it must be set before drawTip runs.
	 */
	private RectF frame;
	private Bitmap bitmap;
	Rect src;
	private RectF dst;
	/**
	 * File paths of the images: path i is drawn in slot i, and progress p selects list.get(p) as
	 * the framed image.
	 */
	private ArrayList<String> list = new ArrayList<String>();
	/**
	 * One decoded thumbnail per visible slot, sized to sum in onMeasure, so paths beyond that
	 * count never appear in the strip.
	 */
	private Bitmap bg[];
	private RectF dstBg;
	// 竖屏显示10个
	private int sum;
	/**
	 * Width of one thumbnail. Slots repeat every 1.25 slot widths (a quarter-slot gap), with half
	 * a slot of margin on each side, so the screen width is divided by sum + 0.25*(sum-1) + 1. In
	 * portrait that is 13.25, about 81.5 px on a 1080 px screen.
	 */
	private float slotWidth;

	public ToolBarRetrievalView(Context context) {
		super(context);
		init();
	}

	public ToolBarRetrievalView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ToolBarRetrievalView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Progress then runs from 0 to size-1, so it indexes the list directly; an empty list leaves
	 * max unchanged.
	 */
	public void setList(ArrayList<String> list) {
		this.list = list;
		if (list.size() != 0) {
			setMax(list.size() - 1);
		}

	}

	private void init() {

		// Any progress change, from the user or from code, sets needUpdate, and starting or
		// stopping a touch clears it; onDraw picks its frame formula from this flag.
		setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			public void onStopTrackingTouch(SeekBar seekBar) {
				needUpdate = false;
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
				needUpdate = false;
			}

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				needUpdate = true;
			}
		});
	}

	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getContext().getResources().getDisplayMetrics().widthPixels;// 屏幕
		int orientation = getContext().getResources().getConfiguration().orientation;// 获取屏幕方向
		switch (orientation) {
		case Configuration.ORIENTATION_LANDSCAPE:
			// 横屏
			sum = 15;
			slotWidth = (float) width / (sum + 0.25f * (sum - 1) + 1);
			bg = new Bitmap[sum];
			break;
		case Configuration.ORIENTATION_PORTRAIT:// 竖屏
			sum = 10;
			slotWidth = (float) width / (sum + 0.25f * (sum - 1) + 1);
			bg = new Bitmap[sum];
			break;
		// Other orientations keep sum, slotWidth and bg from the previous measure.
		default:
			break;
		}

		// Height is 8/3 of a slot, e.g. about 217 px for an 81.5 px slot; the parent's measure
		// specs are ignored.
		int height = (int) (slotWidth / 3 * 8);

		int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		setMeasuredDimension(getDefaultSize(width, widthSpec), getDefaultSize(height, heightSpec));
	}

	synchronized protected void onDraw(Canvas canvas) {
		// Maps the progress onto the visible slots: with 20 images (max 19), sum 10 and progress
		// 10, this gives 10*10/20 = 5, the sixth slot.
		float scale = (float) (getProgress() * sum) / (getMax() + 1);

		float cx = getWidth() / 2;
		float cy = getHeight() / 2;
		float left;
		// With max under 10, the strip of max+1 thumbnails and their quarter gaps is centred; e.g.
		// max 3 spans 4 + 0.75 = 4.75 slot widths.
		if (getMax() < 10) {
			// 图片总数 小于 10，就图片都显示出来
			float right = (getMax() + 1) * slotWidth + getMax() * slotWidth / 4;
			left = cx - right / 2;
		} else {
			// 大于10 的话就别动它。只能显示10张半图片
			left = slotWidth / 2;
		}
		if (needUpdate) {
			// Here width becomes 0.75 of a slot when max exceeds 10, else 0.375. The frame centre
			// moves 1.5 such widths per unit of scale and sits one width to the right of that
			// point.
			float width = getResources().getDisplayMetrics().widthPixels / (sum + 0.25f * (sum - 1) + 1);
			width = width / 4 * (getMax() > 10 ? 3f : 1.5f);// 慢速
			float centerx = left + width / 2 * 3 * scale;
			float leftX = centerx + width;
			// The frame is 4/3 slot plus 10 px wide and about 16/9 slot tall around the vertical
			// centre, so it stands out above and below the thumbnail band.
			frame = new RectF(leftX - slotWidth / 3 * 2 - 5,// 中心点X - 半径(slotWidth)
					getHeight() / 2 - (slotWidth / 9) * 8 - 5, leftX + slotWidth / 3 * 2 + 5,
					getHeight() / 2 + (slotWidth / 9) * 8 - 5);
		} else {
			// 当滚动的时候，frame这个框就要跟着进度条滚动
			float left2 = left + slotWidth * scale / 4 * 5;
			// In this branch the frame centre matches the thumbnail layout exactly: slot i starts
			// at left + 1.25*i slots, so scale 5 centres the frame on the sixth thumbnail.
			float right = left2 + slotWidth;
			float cx2 = left2 + (right - left2) / 2;// 得到中心点，然后进行位置的绘制
			frame = new RectF(cx2 - slotWidth / 3 * 2 - 5,// 中心点X - 半径(slotWidth)
					getHeight() / 2 - (slotWidth / 9) * 8 - 5, cx2 + slotWidth / 3 * 2 + 5,
					getHeight() / 2 + (slotWidth / 9) * 8 - 5);
		}

		// The order matters: thumbnails first, then the frame over them, then the current image
		// inside the frame.
		drawBackground(canvas, left);
		drawFrame(canvas);
		drawTip(canvas);
	}

	// 画出滚动过程中线框的动画
	@SuppressLint("NewApi")
	private void drawFrame(Canvas canvas) {
		// 滚动的一个框
		Paint sharePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		sharePaint.setColor(Color.parseColor("#33bdf5"));

		// The frame is filled, not outlined; the tip image covers all of it except a 5 px border.
		canvas.drawRect(frame, sharePaint);

	}

	@SuppressLint("NewApi")
	private void drawTip(Canvas canvas) {
		// The selected image is decoded again on every draw. Any exception, such as a progress
		// past the end of the list, is printed and the image is skipped. The bitmap is kept in a
		// field so that setProgress can recycle it.
		if (getProgress() <= getMax() && list != null) {// seekbar 显示的是图片
			try {
				bitmap = BitmapFactory.decodeFile(list.get(getProgress()));
				if (bitmap != null) {
					src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
					dst = new RectF(frame.left + 5, frame.top + 5, frame.right - 5, frame.bottom - 5);
					canvas.drawBitmap(bitmap, src, dst, new Paint());
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@SuppressLint("NewApi")
	private void drawBackground(Canvas canvas, float leftX) {
		// Nothing is drawn when max is 0, which includes a one-image list, or when the list is
		// empty.
		if (getMax() != 0) {// 有图片的时候才会显示背景
			if (list.size() == 0) {// 如果没有newlist，就不要显示背景图片
				return;
			}

			for (int i = 0; i < bg.length; i++) {
				if (i < list.size()) {
					// Each visible thumbnail is decoded again on every draw into bg, whose bitmaps
					// onDetachedFromWindow recycles.
					bg[i] = BitmapFactory.decodeFile(list.get(i));
					// 图片无法解码时跳过
					if (bg[i] == null) {
						continue;
					}
					src = new Rect(0, 0, bg[i].getWidth(), bg[i].getHeight());

					float left2 = leftX + i * slotWidth / 4 * 5;// 中心点X + 5 * 即为第一个图距离左边的距离
					float right = left2 + slotWidth;
					// Thumbnails fill the band from 2/3 slot below the top to 2/3 slot above the
					// bottom, which is 4/3 slot tall within the 8/3-slot height.
					dstBg = new RectF(left2, getHeight() - getHeight() + slotWidth / 3 * 2, right, getHeight() - slotWidth / 3 * 2);
					canvas.drawBitmap(bg[i], src, dstBg, new Paint());
				}
			}

		}

	}

	public synchronized void setMax(int max) {
		super.setMax(max);
		invalidate();
	}

	public synchronized void setProgress(int progress) {
		super.setProgress(progress);
		// Recycles the previous tip bitmap before the redraw decodes the one for the new progress.
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
			bitmap = null;
		}

		invalidate();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Runs only after onMeasure has created bg; a new thread recycles both the thumbnails and
		// the tip bitmap.
		if (bg != null && bg.length > 0) {// 回收bg【】当中的bitmap
			new Thread(new Runnable() {

				@Override
				public void run() {
					destroyDrawingCache();
					for (int i = 0; i < bg.length; i++) {
						if (bg[i] != null && !bg[i].isRecycled()) {
							bg[i].recycle();
						}
					}
					if (bitmap != null && !bitmap.isRecycled()) {
						bitmap.recycle();
					}
				}
			}).start();

		}
	}

}
