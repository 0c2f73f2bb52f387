/*
 * Shows a bitmap centered on the screen and overlays a square crop frame that the user can resize
 * from its edges or corners, move by dragging, or scale with a two-finger pinch. setImage must run
 * first. It computes the displayed image size, the scale back to bitmap pixels and the initial
 * frame, all kept as margins measured inward from the image edges. onTouchEvent converts touches
 * into image coordinates and routes them to drag, zoom or zoomInOrOut, which rewrite those shared
 * margins. onDraw paints the dimmed strips and frame lines from the margins, and getCoordinate
 * reports the frame in bitmap pixels.
 */
package com.albetra.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.albetra.FmTmApplication;

import java.lang.reflect.Field;

public class CustomPhotoView extends ImageView {
	/**
	 * Screen size in pixels, taken from the application's display metrics; setImage swaps the two
	 * values if needed so that width is never larger than height.
	 */
	private int screenWidth = 0;
	private int screenHeight = 0;
	/**
	 * Smallest side length, in display pixels, that resizing or pinching lets the crop frame
	 * shrink to.
	 */
	private int miniArea = 20;
	private int height = 0;
	/**
	 * Each margin is the distance from an edge of the displayed image to the matching edge of the
	 * crop frame, so the frame spans leftMargin to width - rightMargin horizontally and topMargin
	 * to height - bottomMargin vertically.
	 */
	private int bottomMargin = 0;
	private int topMargin = 0;
	private int leftMargin = 0;
	private int rightMargin = 0;
	/**
	 * Current crop frame size, recomputed as width - leftMargin - rightMargin and height -
	 * topMargin - bottomMargin after the margins change.
	 */
	private int curAreaWidth = 0;
	private int curAreaHeight = 0;
	/**
	 * Screen coordinates of the displayed image's corners, used only by onDraw.
	 */
	private int leftTopX = 0;
	private int rightTopX = 0;
	private int leftBottomX = 0;
	private int rightBottomX = 0;
	private int leftTopY = 0;
	private int rightTopY = 0;
	private int leftBottomY = 0;
	private int rightBottomY = 0;
	/**
	 * Displayed image width; together with height, left and top it places the image on screen, and
	 * left and top are subtracted from touch points to get image coordinates.
	 */
	private int width = 0;
	private int left = 0;
	private int top = 0;

	/**
	 * isTouch lets move events act only after a down event; isDrag and isZoom lock a single-finger
	 * gesture into moving or resizing until it ends.
	 */
	private boolean isTouch = false;
	private boolean isZoom = false;
	private boolean isDrag = false;

	/**
	 * Previous touch point in image coordinates; drag moves the frame by the difference from it.
	 */
	private float startX = 0;
	private float startY = 0;

	/**
	 * Edge or corner being resized: 1 to 4 are top-left, top-right, bottom-left and bottom-right,
	 * 5 to 8 are top, bottom, left and right, and 0 means none has been chosen yet.
	 */
	private int orientation = 0;

	private float rate = 0; // 两指间距

	private boolean isTwoPoint = false; // 多点触摸
	/**
	 * Factor from display pixels to bitmap pixels. It is set only when setImage has to shrink the
	 * bitmap; otherwise it keeps its previous value, 1.0 at start.
	 */
	private float coordinateRate = 1.0f;

	/**
	 * Each constructor only reads the screen size from the application; the frame stays empty
	 * until setImage is called.
	 */
	public CustomPhotoView(Context context) {
		super(context);
		screenWidth = FmTmApplication.getInstance().getFMUtil()
				.getDisplayMetrics().widthPixels;
		screenHeight = FmTmApplication.getInstance().getFMUtil()
				.getDisplayMetrics().heightPixels;
	}

	public CustomPhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		screenWidth = FmTmApplication.getInstance().getFMUtil()
				.getDisplayMetrics().widthPixels;
		screenHeight = FmTmApplication.getInstance().getFMUtil()
				.getDisplayMetrics().heightPixels;
	}

	public CustomPhotoView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		screenWidth = FmTmApplication.getInstance().getFMUtil()
				.getDisplayMetrics().widthPixels;
		screenHeight = FmTmApplication.getInstance().getFMUtil()
				.getDisplayMetrics().heightPixels;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The image is drawn first so the dim strips and frame lines paint over it.
		super.onDraw(canvas);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		// Half-transparent black; the four rectangles cover the parts of the image above, below,
		// left and right of the crop frame.
		paint.setColor(Color.argb(127, 0, 0, 0));
		// 需要遮蔽的区域
		canvas.drawRect(leftTopX, leftTopY, rightBottomX, leftTopY + topMargin,
				paint);// 上方
		canvas.drawRect(leftTopX, rightBottomY - bottomMargin, rightBottomX,
				rightBottomY, paint);// 下方
		canvas.drawRect(leftTopX, leftTopY + topMargin, leftTopX + leftMargin,
				rightBottomY - bottomMargin, paint);// 左方
		canvas.drawRect(rightTopX - rightMargin, rightTopY + topMargin,
				rightTopX, rightBottomY - bottomMargin, paint);// 右方

		// The four lines trace the crop frame's edges in blue.
		paint.setColor(Color.rgb(53, 160, 205));
		canvas.drawLine(leftTopX + leftMargin, leftTopY + topMargin, rightTopX
				- rightMargin, leftTopY + topMargin, paint);
		canvas.drawLine(leftBottomX + leftMargin, leftBottomY - bottomMargin,
				rightTopX - rightMargin, leftBottomY - bottomMargin, paint);
		canvas.drawLine(leftTopX + leftMargin, leftTopY + topMargin, leftTopX
				+ leftMargin, leftBottomY - bottomMargin, paint);
		canvas.drawLine(rightTopX - rightMargin, rightTopY + topMargin,
				rightTopX - rightMargin, rightBottomY - bottomMargin, paint);
	}

	/**
	 * 设置图片，同时设置正方形截图区域，边长为图片短边的5/7，居图片中心
	 * 
	 * @param bitmap
	 */
	public void setImage(Bitmap bitmap) {
		// A null bitmap leaves the current image and frame unchanged.
		if (bitmap == null)
			return;
		// Forces portrait proportions for the screen size, so the fitting below treats the short
		// side as the width.
		if (screenWidth > screenHeight) {
			int swap = screenWidth;
			screenWidth = screenHeight;
			screenHeight = swap;
		}
		// CENTER_INSIDE shrinks a large bitmap to fit and centers it without enlarging a small
		// one; the frame math below mirrors this and treats the view as the size of the screen.
		this.setScaleType(ScaleType.CENTER_INSIDE);// 缩放图片
		this.setImageBitmap(bitmap);
		int bmpWidth = bitmap.getWidth();
		int bmpHeight = bitmap.getHeight();
		// A bitmap larger than the screen is first fitted to the screen width; if the height then
		// exceeds the screen, it is fitted to the screen height instead. Example: a 2160x3840
		// bitmap on a 1080x1920 screen displays at 1080x1920 with coordinateRate 2.0.
		if (bmpWidth > screenWidth || bmpHeight > screenHeight) {
			width = screenWidth;
			height = (int) (((float) screenWidth / bmpWidth) * bmpHeight);
			coordinateRate = (float) bmpWidth / screenWidth;
			if (height > screenHeight) {
				height = screenHeight;
				width = (int) (((float) screenHeight / bmpHeight) * bmpWidth);
				coordinateRate = (float) bmpHeight / screenHeight;
			}
		} else {
			width = bmpWidth;
			height = bmpHeight;
		}
		// The frame starts as a square whose side is 5/7 of the shorter displayed side, centered.
		// Example: a 700x490 image that fits on screen gets side 350, top and bottom margins of
		// 70, and left and right margins of 175.
		if (width >= height) {
			curAreaWidth = height * 5 / 7;
			curAreaHeight = curAreaWidth;
			topMargin = height / 7;
			bottomMargin = topMargin;
			leftMargin = (width - curAreaWidth) / 2;
			rightMargin = leftMargin;
		} else {
			curAreaWidth = width * 5 / 7;
			curAreaHeight = curAreaWidth;
			leftMargin = width / 7;
			rightMargin = leftMargin;
			topMargin = (height - curAreaHeight) / 2;
			bottomMargin = topMargin;
		}
		// The image is centered on screen; leftBottomY is screenHeight - leftTopY, which equals
		// leftTopY + height up to integer rounding.
		top = (screenHeight - height) / 2;
		left = (screenWidth - width) / 2;
		leftTopX = (screenWidth - width) / 2;
		leftTopY = (screenHeight - height) / 2;
		rightTopX = leftTopX + width;
		rightTopY = leftTopY;
		leftBottomX = leftTopX;
		leftBottomY = screenHeight - leftTopY;
		rightBottomX = rightTopX;
		rightBottomY = leftBottomY;
		// Triggers a redraw with the new frame.
		invalidate();
	}

	/**
	 * 计算两点间的距离
	 * 
	 * @param event
	 * @return
	 */
	private float distance(MotionEvent event) {
		// Reads pointers 0 and 1, so the event must hold at least two pointers.
		double x = event.getX(0) - event.getX(1);
		double y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches outside the displayed image are consumed and ignored.
		float x = event.getX();
		float y = event.getY();
		if (x < (screenWidth - width) / 2 || y < (screenHeight - height) / 2
				|| x > (screenWidth - width) / 2 + width
				|| y > (screenHeight - height) / 2 + height)
			return true;
		// From here on, x and y are relative to the image's top-left corner.
		x = x - left;
		y = y - top;
		// A new gesture clears every mode flag and the chosen edge, so the next move picks them
		// again.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			isZoom = false;
			isTouch = true;
			isDrag = false;
			startX = x;
			startY = y;
			orientation = 0;
		} else if (event.getAction() == MotionEvent.ACTION_UP
				|| event.getAction() == MotionEvent.ACTION_CANCEL
				|| event.getAction() == MotionEvent.ACTION_POINTER_2_UP) {
			// Lifting the last finger or the second finger, or a cancel, ends the gesture; with
			// isTouch false, later moves are ignored until a new down event.
			isTouch = false;
			isZoom = false;
			isDrag = false;
			isTwoPoint = false;
		} else if (event.getAction() == MotionEvent.ACTION_POINTER_2_DOWN && event.getPointerCount() >= 2) {
			isTwoPoint = true;
			rate = distance(event);
		} else if (event.getAction() == MotionEvent.ACTION_MOVE && isTouch) {
			// The finger is outside the crop frame, so unless a drag has already started, this
			// move resizes the frame from the nearest edge or corner.
			if (x < leftMargin || x > width - rightMargin || y < topMargin
					|| y > height - bottomMargin) {
				if (isDrag) {
					drag(x, y);
				} else {
					isZoom = true;
					// The edge is chosen once per gesture, on the first move outside the frame,
					// and corners are tested before plain edges. Example: with leftMargin 100 and
					// topMargin 100, a move at (50, 40) selects 1.
					if (orientation <= 0) {
						if (x < leftMargin && y < topMargin) { // 左上角
							orientation = 1;
						} else if (x > leftMargin + curAreaWidth && y < topMargin) { // 右上角
							orientation = 2;
						} else if (x < leftMargin
								&& y > topMargin + curAreaHeight) { // 左下角
							orientation = 3;
						} else if (x > leftMargin + curAreaWidth
								&& y > topMargin + curAreaHeight) { // 右下角
							orientation = 4;
						} else if (y < topMargin) { // 上方
							orientation = 5;
						} else if (y > topMargin + curAreaHeight) { // 下方
							orientation = 6;
						} else if (x < leftMargin) { // 左侧
							orientation = 7;
						} else if (x > leftMargin + curAreaWidth) { // 右侧
							orientation = 8;
						}
					}
					// The chosen edges jump to the finger and are stored as margins; right and
					// bottom margins are measured from the far image edge.
					if (orientation == 1) { // 左上角
						leftMargin = (int) x;
						topMargin = (int) y;
					} else if (orientation == 2) { // 右上角
						rightMargin = (int) (width - x);
						topMargin = (int) y;
					} else if (orientation == 3) { // 左下角
						leftMargin = (int) x;
						bottomMargin = (int) (height - y);
					} else if (orientation == 4) { // 右下角
						rightMargin = (int) (width - x);
						bottomMargin = (int) (height - y);
					} else if (orientation == 5) {
						topMargin = (int) y;
					} else if (orientation == 6) {
						bottomMargin = (int) (height - y);
					} else if (orientation == 7) {
						leftMargin = (int) x;
					} else if (orientation == 8) {
						rightMargin = (int) (width - x);
					}
					curAreaWidth = width - leftMargin - rightMargin;
					curAreaHeight = height - topMargin - bottomMargin;

					// A frame narrower than miniArea is held at miniArea by moving the opposite
					// edge. If that edge would pass the image border, it is pinned there and the
					// dragged edge is pushed back instead. Example: width 700 and leftMargin 690
					// give rightMargin -10, so rightMargin becomes 0 and leftMargin becomes 680.
					if (curAreaWidth <= miniArea) {
						curAreaWidth = miniArea;
						if (orientation == 7 || orientation == 1
								|| orientation == 3) {
							rightMargin = width - curAreaWidth - leftMargin;
							if (rightMargin <= 0) {
								rightMargin = 0;
								leftMargin = width - curAreaWidth - rightMargin;
							}
						} else if (orientation == 8 || orientation == 2
								|| orientation == 4) {
							leftMargin = width - curAreaWidth - rightMargin;
							if (leftMargin <= 0) {
								leftMargin = 0;
								rightMargin = width - curAreaWidth - leftMargin;
							}
						}
					}
					// The same clamping applies to height, with the top-side edges (5, 1, 2)
					// moving the bottom edge and the bottom-side edges (6, 3, 4) moving the top
					// edge.
					if (curAreaHeight <= miniArea) {
						curAreaHeight = miniArea;
						if (orientation == 5 || orientation == 1
								|| orientation == 2) {
							bottomMargin = height - curAreaHeight - topMargin;
							if (bottomMargin <= 0) {
								bottomMargin = 0;
								topMargin = height - curAreaHeight
										- bottomMargin;
							}
						} else if (orientation == 6 || orientation == 3
								|| orientation == 4) {
							topMargin = height - curAreaHeight - bottomMargin;
							if (topMargin <= 0) {
								topMargin = 0;
								bottomMargin = height - curAreaHeight
										- topMargin;
							}
						}
					}
				}
			} else {
				// Inside the frame, a pinch scales it, a drag or resize already in progress
				// continues, and otherwise the first move starts a drag.
				if (isTwoPoint && event.getPointerCount() >= 2) {
					zoomInOrOut(event);
				} else if (isDrag) {
					drag(x, y);
				} else if (isZoom) {
					zoom(x, y);
				} else {
					isDrag = true;
					drag(x, y);
				}
			}
			// The point is saved after each move so drag works with the change between consecutive
			// events.
			startX = x;
			startY = y;
			invalidate();
		}
		return true;
	}

	/**
	 * 多点触摸时，放大或缩小
	 * 
	 * @param event
	 */
	private void zoomInOrOut(MotionEvent event) {
		// The change in finger distance, in pixels, is applied to all four margins, so the frame
		// grows when the fingers spread and shrinks when they close. Example: rate 100 and newRate
		// 130 give a padding of 30, so each margin drops by 30 and the frame gains 60 in each
		// direction.
		float newRate = distance(event);
		int padding = 0;
		if (newRate > rate) { // 放大
			padding = (int) ((newRate - rate) / 1);
			topMargin -= padding;
			bottomMargin -= padding;
			leftMargin -= padding;
			rightMargin -= padding;
			// Margins are clamped at 0 so the frame never passes the image border.
			if (topMargin <= 0)
				topMargin = 0;
			if (bottomMargin <= 0)
				bottomMargin = 0;
			if (leftMargin <= 0)
				leftMargin = 0;
			if (rightMargin <= 0)
				rightMargin = 0;
			curAreaWidth = width - leftMargin - rightMargin;
			curAreaHeight = height - topMargin - bottomMargin;
			if (curAreaWidth >= width) {
				leftMargin = 0;
				rightMargin = 0;
				curAreaWidth = width;
			}
			if (curAreaHeight >= height) {
				topMargin = 0;
				bottomMargin = 0;
				curAreaHeight = height;
			}
		} else { // 缩小
			padding = (int) ((rate - newRate) / 1);
			topMargin += padding;
			bottomMargin += padding;
			leftMargin += padding;
			rightMargin += padding;
			// A margin that reaches the full image size is reset to leave miniArea of image.
			if (topMargin >= height)
				topMargin = height - miniArea;
			if (bottomMargin >= height)
				bottomMargin = height - miniArea;
			if (leftMargin >= width)
				leftMargin = width - miniArea;
			if (rightMargin >= width)
				rightMargin = width - miniArea;
			curAreaWidth = width - leftMargin - rightMargin;
			curAreaHeight = height - topMargin - bottomMargin;
			// Below miniArea, the frame is held at miniArea by moving the right or bottom edge, or
			// pinned against the far border when that margin would go negative.
			if (curAreaWidth <= miniArea) {
				curAreaWidth = miniArea;
				rightMargin = width - curAreaWidth - leftMargin;
				if (rightMargin < 0) {
					rightMargin = 0;
					leftMargin = width - curAreaWidth;
				}
			}
			if (curAreaHeight <= miniArea) {
				curAreaHeight = miniArea;
				bottomMargin = height - curAreaHeight - topMargin;
				if (bottomMargin < 0) {
					bottomMargin = 0;
					topMargin = height - curAreaHeight;
				}
			}
		}
		// Storing the new distance makes the next event scale only by the step since this one.
		rate = newRate;
		invalidate();
	}

	/**
	 * Resizes from the edge chosen in onTouchEvent once the finger is back inside the frame. Each
	 * chosen edge follows the finger, and a top or left margin is capped so that at least miniArea
	 * of image remains. When y is at most miniArea, the bottom margin is set to leave miniArea,
	 * and x sets the right margin the same way.
	 */
	private void zoom(float x, float y) {
		if (orientation == 5) { // top
			if (miniArea + y <= height) {
				topMargin = (int) y;
			} else {
				topMargin = height - miniArea;
			}
		} else if (orientation == 6) { // bottom
			if (miniArea - y >= 0) {
				bottomMargin = height - miniArea;
			} else {
				bottomMargin = (int) (height - y);
			}
		} else if (orientation == 7) { // left
			if (miniArea + x <= width) {
				leftMargin = (int) x;
			} else {
				leftMargin = width - miniArea;
			}
		} else if (orientation == 8) { // right
			if (miniArea - x >= 0) {
				rightMargin = width - miniArea;
			} else {
				rightMargin = (int) (width - x);
			}
		} else if (orientation == 1) { // 左上角
			if (miniArea + x <= width) {
				leftMargin = (int) x;
			} else {
				leftMargin = width - miniArea;
			}
			if (miniArea + y <= height) {
				topMargin = (int) y;
			} else {
				topMargin = height - miniArea;
			}
		} else if (orientation == 2) { // 右上角
			if (miniArea - x >= 0) {
				rightMargin = width - miniArea;
			} else {
				rightMargin = (int) (width - x);
			}
			if (miniArea + y <= height) {
				topMargin = (int) y;
			} else {
				topMargin = height - miniArea;
			}
		} else if (orientation == 3) { // 左下角
			if (miniArea + x <= width) {
				leftMargin = (int) x;
			} else {
				leftMargin = width - miniArea;
			}
			if (miniArea - y >= 0) {
				bottomMargin = height - miniArea;
			} else {
				bottomMargin = (int) (height - y);
			}
		} else if (orientation == 4) { // 右下角
			if (miniArea - x >= 0) {
				rightMargin = width - miniArea;
			} else {
				rightMargin = (int) (width - x);
			}
			if (miniArea - y >= 0) {
				bottomMargin = height - miniArea;
			} else {
				bottomMargin = (int) (height - y);
			}
		}
		// Applies the same minimum-size rule as onTouchEvent, but without pinning against the
		// image border.
		curAreaWidth = width - leftMargin - rightMargin;
		curAreaHeight = height - topMargin - bottomMargin;

		if (curAreaWidth <= miniArea) {
			curAreaWidth = miniArea;
			if (orientation == 7 || orientation == 1 || orientation == 3) {
				rightMargin = width - curAreaWidth - leftMargin;
			} else if (orientation == 8 || orientation == 2
					|| orientation == 4) {
				leftMargin = width - curAreaWidth - rightMargin;
			}
		}
		if (curAreaHeight <= miniArea) {
			curAreaHeight = miniArea;
			if (orientation == 5 || orientation == 1 || orientation == 2) {
				bottomMargin = height - curAreaHeight - topMargin;
			} else if (orientation == 6 || orientation == 3
					|| orientation == 4) {
				topMargin = height - curAreaHeight - bottomMargin;
			}
		}
	}

	/**
	 * Moves the frame by the finger's change since startX and startY without resizing it. The
	 * margin in the direction of travel shrinks, clamped at 0, and the opposite margin is
	 * recomputed from the fixed frame size. Diagonal moves are tested before pure vertical or
	 * horizontal ones. Example: startY 300, y 290 and topMargin 100 give topMargin 90 and
	 * bottomMargin height - curAreaHeight - 90.
	 */
	private void drag(float x, float y) {
		if (x - startX < 0 && y - startY < 0) { // 向左上移动
			int padding = (int) (startY - y);
			topMargin -= padding;
			if (topMargin <= 0)
				topMargin = 0;
			bottomMargin = height - curAreaHeight - topMargin;
			padding = (int) (startX - x);
			leftMargin -= padding;
			if (leftMargin <= 0)
				leftMargin = 0;
			rightMargin = width - curAreaWidth - leftMargin;
		} else if (x - startX > 0 && y - startY < 0) { // 向右上移动
			int padding = (int) (startY - y);
			topMargin -= padding;
			if (topMargin <= 0)
				topMargin = 0;
			bottomMargin = height - curAreaHeight - topMargin;
			padding = (int) (x - startX);
			rightMargin -= padding;
			if (rightMargin <= 0)
				rightMargin = 0;
			leftMargin = width - curAreaWidth - rightMargin;
		} else if (x - startX < 0 && y - startY > 0) { // 向左下移动
			int padding = (int) (startX - x);
			leftMargin -= padding;
			if (leftMargin <= 0)
				leftMargin = 0;
			rightMargin = width - curAreaWidth - leftMargin;
			padding = (int) (y - startY);
			bottomMargin -= padding;
			if (bottomMargin <= 0)
				bottomMargin = 0;
			topMargin = height - curAreaHeight - bottomMargin;
		} else if (x - startX > 0 && y - startY > 0) { // 向右下移动
			int padding = (int) (x - startX);
			rightMargin -= padding;
			if (rightMargin <= 0)
				rightMargin = 0;
			leftMargin = width - curAreaWidth - rightMargin;
			padding = (int) (y - startY);
			bottomMargin -= padding;
			if (bottomMargin <= 0)
				bottomMargin = 0;
			topMargin = height - curAreaHeight - bottomMargin;
		} else if (y - startY < 0) { // 上移
			int padding = (int) (startY - y);
			topMargin -= padding;
			if (topMargin <= 0)
				topMargin = 0;
			bottomMargin = height - curAreaHeight - topMargin;
		} else if (y - startY > 0) { // 下移
			int padding = (int) (y - startY);
			bottomMargin -= padding;
			if (bottomMargin <= 0)
				bottomMargin = 0;
			topMargin = height - curAreaHeight - bottomMargin;
		} else if (x - startX < 0) { // 左移
			int padding = (int) (startX - x);
			leftMargin -= padding;
			if (leftMargin <= 0)
				leftMargin = 0;
			rightMargin = width - curAreaWidth - leftMargin;
		} else if (x - startX > 0) { // 右移
			int padding = (int) (x - startX);
			rightMargin -= padding;
			if (rightMargin <= 0)
				rightMargin = 0;
			leftMargin = width - curAreaWidth - rightMargin;
		}
	}

	/**
	 * 获得状态栏高度
	 * 
	 * @return
	 */
	public int getStatusBarHeight() {
		// Reads the platform's internal status_bar_height resource id by reflection and converts
		// it to pixels; any exception is printed and 0 is returned.
		int statusBarHeight = 0;
		try {
			Class<?> dimenClass = Class.forName("com.android.internal.R$dimen");
			Object dimen = dimenClass.newInstance();
			Field field = dimenClass.getField("status_bar_height");
			int resourceId = Integer.parseInt(field.get(dimen).toString());

			statusBarHeight = getResources().getDimensionPixelSize(resourceId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return statusBarHeight;
	}

	/**
	 * 获得截取区域选择
	 * 
	 * @return 整数数组，依次为：left的X，top的Y，width，height
	 */
	public int[] getCoordinate() {
		// Scales the frame's margins and size by coordinateRate into bitmap pixels. Example:
		// coordinateRate 2.0 and leftMargin 154 give a left X of 308.
		return new int[] { (int) (leftMargin * coordinateRate),
				(int) (topMargin * coordinateRate),
				(int) (curAreaWidth * coordinateRate),
				(int) (curAreaHeight * coordinateRate) };
	}

}
