/*
 * Draws a swipeable bar of five icon buttons laid out on an arc, with the middle slot drawn larger
 * as the selected one, and cycles that middle slot through three icon kinds. Construction reads
 * the screen width into shared static sizes and snaps it to one of five supported widths. It then
 * picks the button positions for that width and creates the views from the row of stateTable
 * chosen by currentIndex. Touches feed a GestureDetector, and the two animation methods move the
 * buttons one slot along the arc. shiftButtons steps currentIndex, throws away every child view,
 * rebuilds them through addButtons and reports the new middle icon to the registered
 * ToolBarStateListener. Because the sizes are static, all instances share whatever width was read
 * last.
 */
package com.albetra.feimaor.view;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import com.albetra.feimaor.FeimaorApplication;
import com.albetra.feimaor.R;

/**
 * Children are placed through AbsoluteLayout.LayoutParams x and y, so every position, size and
 * pivot below is in raw pixels for the snapped width.
 */
public class ToolBar extends AbsoluteLayout {

	/**
	 * Set in initialize before addButtons runs, which needs it to create views and load drawables.
	 */
	Context context;

	private GestureDetector gestureDetector;

	// Icon set shown on each button for every state:
	// 0 means sale icon, 1 means scan icon, 2 means my icon

	// 中间按钮肯定是选中的
	int[][] stateTable = { { 2, 0, 1, 2, 0 }, { 1, 2, 0, 1, 2 }, { 0, 1, 2, 0, 1, } };

	/**
	 * The shift and animation code address slots 0 to 4 directly, and each position array holds
	 * five entries, so this count cannot change on its own.
	 */
	int buttonCount = 5;

	// 各个分辨率所取的x位置
	private int xPositions240[] = { -40, 40, 98, 172, 252 };
	// 各个分辨率所取的y位置
	private int yPositions240[] = { 69, 17, 0, 17, 69 };

	/**
	 * Top-left corners for slots 0 to 4. The middle slot is centred: at 320, 130 + 60/2 = 160,
	 * half the width. y is largest at the ends, which bends the row into an arc.
	 */
	private int xPositions320[] = { -54, 54, 130, 230, 336 };
	private int yPositions320[] = { 94, 20, 0, 20, 94 };

	/**
	 * At 480, slot 0 spans x -80 to -20 and slot 4 starts at 504, both outside the 480-pixel bar,
	 * so only slots 1 to 3 show there.
	 */
	private int xPositions480[] = { -80, 80, 195, 344, 504 };
	private int yPositions480[] = { 141, 30, 0, 30, 141 };

	private int xPositions720[] = { -120, 120, 293, 516, 756 };
	private int yPositions720[] = { 202, 45, 0, 45, 202 };

	/**
	 * At 1080 the outer slots reach into the bar: slot 0 spans -80 to 60 with 140-pixel icons.
	 */
	private int xPositions1080[] = { -80, 200, 435, 740, 1000 };
	private int yPositions1080[] = { 202, 80, 0, 80, 230 };

	/**
	 * Filled once in initialize from the arrays for the width snapped then; later width reads in
	 * onMeasure do not rebuild it.
	 */
	private Point[] buttonPoints;

	/**
	 * Indexed by slot on the arc, not by icon kind; shiftButtons replaces every element with a new
	 * view.
	 */
	ImageView[] buttons;

	// 显示的窗口宽度
	static int displayWidth;

	// 各个分辨率所需要用到的值
	private static int iconSize;
	/**
	 * Every supported width sets this to 1.5 times iconSize (45/30 up to 210/140), which
	 * createScaleAnimation turns into a 1.5 or 2/3 scale.
	 */
	private static int selectedIconSize;
	/**
	 * Measured height of the whole bar; the background strip fills only its lower iconBottomOffset
	 * pixels.
	 */
	private static int barHeight;
	private static int iconBottomOffset;

	final private int animDuration = 250;
	// true when a new animation may start
	boolean animating = true;


	/**
	 * Each constructor ends in initialize, so the views exist as soon as construction returns.
	 */
	public ToolBar(Context context) {
		super(context);

		initialize(context);

	}

	// Row of stateTable that is currently shown
	int currentIndex = 0;	

	public ToolBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);

	}

	public ToolBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initialize(context);
	}

	/**
	 * Adds the background and the buttons for the current state.
	 */
	final void addButtons() {
		// add background image
		ImageView bg = new ImageView(context);
		// A width outside the five supported values leaves the background empty; displayWidth
		// stays 0 until a width of at least 240 is read.
		if (displayWidth == 240) {
			bg.setBackgroundResource(R.drawable.toolbar_bg_240);
		} else if (displayWidth == 320) {
			bg.setBackgroundResource(R.drawable.toolbar_bg_320);
		} else if (displayWidth == 480) {
			bg.setBackgroundResource(R.drawable.toolbar_bg_480);
		} else if (displayWidth == 720) {
			bg.setBackgroundResource(R.drawable.toolbar_bg_720);
		} else if (displayWidth == 1080) {
			bg.setBackgroundResource(R.drawable.toolbar_bg_1080);
		}

		// The strip sits at the bottom: at 480 it is 58 pixels high starting at y = 90 - 58 = 32,
		// leaving the top 32 pixels for icons that rise above it.
		this.addView(bg, new AbsoluteLayout.LayoutParams(displayWidth,
				iconBottomOffset, 0, barHeight - iconBottomOffset));
		// A fresh array on each call; views held before are not reused.
		buttons = new ImageView[buttonCount];
		for (int i = 0; i < buttonCount; i++) {
			int size = 0;
			// Slot 2 is the only larger slot, and it alone gets a selected drawable below.
			if (i == 2) {
				size = selectedIconSize;
			} else {
				size = iconSize;
			}
			buttons[i] = new ImageView(context);
			// Because the views are rebuilt after every shift, the tag always equals the slot the
			// button currently occupies.
			buttons[i].setTag(i);

			buttons[i]
					.setLayoutParams(new AbsoluteLayout.LayoutParams(size,
							size,
							buttonPoints[i].x,
							buttonPoints[i].y));
			buttons[i].setOnClickListener(new ToolBarButtonClickListener(this));

			// The icon kind comes from the current row: with currentIndex 0 the row is {2, 0, 1,
			// 2, 0}, so slot 2 gets the selected scan icon and slots 1 and 4 the normal sale icon.
			if (stateTable[currentIndex][i] == 0) {
				// sale icons
				if (i == 2) {
					if (displayWidth == 240) {
						buttons[i].setImageDrawable(context.getResources()
								.getDrawable(R.drawable.sale_selected_480));
					} else if (displayWidth == 320) {
						buttons[i].setImageDrawable(context.getResources()
								.getDrawable(R.drawable.sale_selected_320));
					} else if (displayWidth == 480) {
						buttons[i].setImageDrawable(context.getResources()
								.getDrawable(R.drawable.sale_selected_480));
					} else if (displayWidth == 720) {
						buttons[i].setImageDrawable(context.getResources()
								.getDrawable(R.drawable.sale_selected_720));
					} else if (displayWidth == 1080) {
						buttons[i].setImageDrawable(context.getResources()
								.getDrawable(R.drawable.sale_selected_1080));
					}
				} else {
					if (displayWidth == 240) {
						buttons[i].setImageDrawable(context.getResources()
								.getDrawable(R.drawable.sale_normal_480));
					} else if (displayWidth == 320) {
						buttons[i].setImageDrawable(context.getResources()
								.getDrawable(R.drawable.sale_normal_320));
					} else if (displayWidth == 480) {
						buttons[i].setImageDrawable(context.getResources()
								.getDrawable(R.drawable.sale_normal_480));
					} else if (displayWidth == 720) {
						buttons[i].setImageDrawable(context.getResources()
								.getDrawable(R.drawable.sale_normal_720));
					} else if (displayWidth == 1080) {
						buttons[i].setImageDrawable(context.getResources()
								.getDrawable(R.drawable.sale_normal_1080));
					}
				}
			} else if (stateTable[currentIndex][i] == 1) {
				// scan icons
				if (i == 2) {
					if (displayWidth == 240) {
						buttons[i].setImageDrawable(context.getResources()
								.getDrawable(R.drawable.scan_selected_btn_480));
					} else if (displayWidth == 320) {
						buttons[i].setImageDrawable(context.getResources()
								.getDrawable(R.drawable.scan_selected_btn_320));
					} else if (displayWidth == 480) {
						buttons[i].setImageDrawable(context.getResources()
								.getDrawable(R.drawable.scan_selected_btn_480));
					} else if (displayWidth == 720) {
						buttons[i].setImageDrawable(context.getResources()
								.getDrawable(R.drawable.scan_selected_btn_720));
					} else if (displayWidth == 1080) {
						buttons[i].setImageDrawable(context.getResources()
								.getDrawable(R.drawable.scan_selected_btn_1080));
					}
				} else {
					if (displayWidth == 240) {
						buttons[i].setImageDrawable(context.getResources()
								.getDrawable(R.drawable.scan_normal_480));
					} else if (displayWidth == 320) {
						buttons[i].setImageDrawable(context.getResources()
								.getDrawable(R.drawable.scan_normal_320));
					} else if (displayWidth == 480) {
						buttons[i].setImageDrawable(context.getResources()
								.getDrawable(R.drawable.scan_normal_480));
					} else if (displayWidth == 720) {
						buttons[i].setImageDrawable(context.getResources()
								.getDrawable(R.drawable.scan_normal_720));
					} else if (displayWidth == 1080) {
						buttons[i].setImageDrawable(context.getResources()
								.getDrawable(R.drawable.scan_normal_1080));
					}
				}
			} else if (stateTable[currentIndex][i] == 2) {
				// my icons
				if (i == 2) {
					if (displayWidth == 240) {
						buttons[i].setImageDrawable(context.getResources()
								.getDrawable(R.drawable.my_selected_480));
					} else if (displayWidth == 320) {
						buttons[i].setImageDrawable(context.getResources()
								.getDrawable(R.drawable.my_selected_320));
					} else if (displayWidth == 480) {
						buttons[i].setImageDrawable(context.getResources()
								.getDrawable(R.drawable.my_selected_480));
					} else if (displayWidth == 720) {
						buttons[i].setImageDrawable(context.getResources()
								.getDrawable(R.drawable.my_selected_720));
					} else if (displayWidth == 1080) {
						buttons[i].setImageDrawable(context.getResources()
								.getDrawable(R.drawable.my_selected_1080));
					}
				} else {
					if (displayWidth == 240) {
						buttons[i].setImageDrawable(context.getResources()
								.getDrawable(R.drawable.my_normal_480));
					} else if (displayWidth == 320) {
						buttons[i].setImageDrawable(context.getResources()
								.getDrawable(R.drawable.my_normal_320));
					} else if (displayWidth == 480) {
						buttons[i].setImageDrawable(context.getResources()
								.getDrawable(R.drawable.my_normal_480));
					} else if (displayWidth == 720) {
						buttons[i].setImageDrawable(context.getResources()
								.getDrawable(R.drawable.my_normal_720));
					} else if (displayWidth == 1080) {
						buttons[i].setImageDrawable(context.getResources()
								.getDrawable(R.drawable.my_normal_1080));
					}
				}
			}

			// addView without params keeps the AbsoluteLayout params set on the view above.
			this.addView(buttons[i]);
		}
	}

	/**
	 * Order matters here: the metrics must be read before positions are picked, and context,
	 * buttonPoints and currentIndex must all be set before addButtons uses them.
	 */
	private void initialize(Context context) {
		updateDisplayMetrics();
		buttonPoints = new Point[buttonCount];
		for (int i = 0; i < buttonCount; i++) {
			Point buttonPoint = new Point();
			// If the width matched none of the values, the point stays at (0, 0).
			if (displayWidth == 240) {
				buttonPoint.x = xPositions240[i];
				buttonPoint.y = yPositions240[i];
			} else if (displayWidth == 320) {
				buttonPoint.x = xPositions320[i];
				buttonPoint.y = yPositions320[i];
			} else if (displayWidth == 480) {
				buttonPoint.x = xPositions480[i];
				buttonPoint.y = yPositions480[i];
			} else if (displayWidth == 720) {
				buttonPoint.x = xPositions720[i];
				buttonPoint.y = yPositions720[i];
			} else if (displayWidth == 1080) {
				buttonPoint.x = xPositions1080[i];
				buttonPoint.y = yPositions1080[i];
			}
			buttonPoints[i] = buttonPoint;
		}

		// Set up gesture detection to handle flick events
		this.context = context;
		// The touch handlers below feed this detector; its listener is given this bar.
		gestureDetector = new GestureDetector(this.context,
				new ToolBarGestureListener(this));

		currentIndex = 0;

		addButtons();
	}

	// Moves to the next (forward) or previous state, rotates the buttons
	// accordingly, rebuilds the views and notifies the listener
	static void shiftButtons(ToolBar bar, boolean forward) {
		if (forward) {
			// Each stateTable row is the one before it shifted one slot toward index 4, with the
			// pattern repeating every three slots. Stepping forward therefore moves each icon one
			// slot right: row 0 {2,0,1,2,0} becomes row 1 {1,2,0,1,2}, bringing the sale icon from
			// slot 1 into the middle.
			bar.currentIndex++;
			// Wraps 2 back to 0, keeping currentIndex within 0 to 2.
			if (bar.currentIndex > 2) {
				bar.currentIndex = 0;
			}
			ImageView last = bar.buttons[4];
			for (int i = 4; i > 0; i--) {
				bar.buttons[i] = bar.buttons[i - 1];
			}
			bar.buttons[0] = last;
		} else {
			bar.currentIndex--;
			// Wraps 0 around to 2.
			if (bar.currentIndex < 0) {
				bar.currentIndex = 2;
			}
			ImageView first = bar.buttons[0];
			for (int i = 0; i < 4; i++) {
				bar.buttons[i] = bar.buttons[i + 1];
			}
			bar.buttons[4] = first;
		}
		// Every view loses its animation and is dropped, and then all children, background
		// included, are removed. addButtons therefore starts from an empty layout, and the
		// transforms held by fill-after vanish with the old views.
		for (int i = 0; i < bar.buttonCount; i++) {
			bar.buttons[i].clearAnimation();
			bar.buttons[i] = null;
		}
		bar.removeAllViews();
		System.gc();
		// The rebuilt views take their icons only from the new currentIndex row.
		bar.addButtons();
		// Reports the kind of the middle icon as a negative code: sale gives -2, scan -3 and my
		// -1. Going forward from row 0 to row 1, the middle value becomes 0, so the listener gets
		// -2. With no listener set, nothing is reported.
		if (bar.stateListener != null) {
			if (bar.stateTable[bar.currentIndex][2] == 0) {
				bar.stateListener.onStateChanged(-2);
			} else if (bar.stateTable[bar.currentIndex][2] == 1) {
				bar.stateListener.onStateChanged(-3);
			} else if (bar.stateTable[bar.currentIndex][2] == 2) {
				bar.stateListener.onStateChanged(-1);
			}
		}
	}

	// Rotation about the view's own center
	private static RotateAnimation createCenterRotateAnimation(float degrees) {
		// Pivot at half the view's own width and height. Paired with an equal and opposite
		// rotation about an outside point, the two angles cancel on every frame, so the icon stays
		// upright while its position travels along an arc.
		RotateAnimation rotate = new RotateAnimation(0, degrees,
				Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF,
				.5f);
		rotate.setDuration(250);
		return rotate;
	}

	/**
	 * These pivot coordinates are absolute pixels measured from the animated view's top-left
	 * corner, not from the bar, which is why each slot and width has its own pivots below.
	 */
	static RotateAnimation createRotateAnimation(float degrees, float x, float y) {
		RotateAnimation rotate = new RotateAnimation(0, degrees, x, y);
		rotate.setDuration(250);
		return rotate;
	}

	// Scales between the normal and the selected icon size
	private static ScaleAnimation createScaleAnimation(int direction) {
		float scale;
		// A negative direction shrinks from the middle size to the normal size, and any other
		// value grows: at 480, 60/90 gives about 0.667 and 90/60 gives 1.5.
		if (direction < 0) {
			scale = (float) iconSize / (float) selectedIconSize;
		} else {
			scale = (float) selectedIconSize / (float) iconSize;
		}

		// Scales about the view's centre; only the drawn image changes, not the laid-out size.
		ScaleAnimation scaleAnimation = new ScaleAnimation(1, scale, 1, scale,
				Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF,
				.5f);
		scaleAnimation.setDuration(250);
		return scaleAnimation;
	}

	// Animates buttons 0..3 one place forward, then shifts the state forward
	static void startForwardAnimation(ToolBar bar) {
		// Defaults kept where a width's branch does not set them: pivotX3 = 2 serves 320 and 480,
		// degrees1 = 26.7 serves 240, 320 and 480, and degrees3 = 40 serves all five widths.
		float pivotX3 = 2.0F;
		float degrees1 = 26.7F;
		float degrees3 = 40.0F;
		float pivotY3 = 0.0F;
		// A request made while animating is false is dropped; no method in this class sets it back
		// to true.
		if (bar.animating) {
			bar.animating = false;
			float degrees0;
			float pivotX0;
			float pivotY0;
			float pivotX1;
			float pivotY1;
			float degrees2;
			float pivotX2;
			float pivotY2;
			if (displayWidth == 240) {
				degrees0 = 33.5F;
				pivotX0 = 140.0F;
				pivotY0 = 121.5F;
				pivotX1 = 67.0F;
				pivotY1 = 149.0F;
				degrees2 = 30.5F;
				pivotX2 = 39.0F;
				pivotY2 = 150.0F;
				pivotX3 = -5.0F;
				pivotY3 = 107.0F;
			} else if (displayWidth == 320) {
				degrees0 = 23.7F;
				pivotX0 = 250.0F;
				pivotY0 = 243.0F;
				pivotX1 = 84.0F;
				pivotY1 = 198.0F;
				degrees2 = 42.7F;
				pivotX2 = 62.0F;
				pivotY2 = 150.0F;
				pivotY3 = 142.0F;
			} else if (displayWidth == 480) {
				degrees0 = 33.1F;
				pivotX0 = 295.0F;
				pivotY0 = 243.0F;
				pivotX1 = 126.0F;
				pivotY1 = 297.65695F;
				degrees2 = 30.2F;
				pivotX2 = 83.0F;
				pivotY2 = 300.0F;
				pivotY3 = 213.0F;
			} else if (displayWidth == 720) {
				degrees0 = 33.0F;
				pivotX0 = 428.5F;
				pivotY0 = 368.5F;
				degrees1 = 26.5F;
				pivotX1 = 189.0F;
				pivotY1 = 447.0F;
				degrees2 = 30.0F;
				pivotX2 = 124.0F;
				pivotY2 = 450.0F;
				pivotX3 = 3.0F;
				pivotY3 = 319.5F;
			} else if (displayWidth == 1080) {
				degrees0 = 20.0F;
				pivotX0 = 558.5F;
				pivotY0 = 800.0F;
				degrees1 = 30.0F;
				pivotX1 = 289.0F;
				pivotY1 = 550.0F;
				degrees2 = 26.0F;
				pivotX2 = 144.0F;
				pivotY2 = 710.0F;
				pivotX3 = 53.0F;
				pivotY3 = 529.5F;
			} else {
				pivotY2 = 0.0F;
				pivotY1 = 0.0F;
				pivotY0 = 0.0F;
				pivotX3 = 0.0F;
				pivotX2 = 0.0F;
				pivotX1 = 0.0F;
				pivotX0 = 0.0F;
				degrees3 = 0.0F;
				degrees2 = 0.0F;
				degrees1 = 0.0F;
				degrees0 = 0.0F;
			}
			// Slot 4 is not animated going forward, while slots 0 to 3 each move one slot right.
			// Slot 0 only moves, slot 1 grows as it enters the middle, slot 2 shrinks as it leaves
			// it, and slot 3 only moves.
			AnimationSet set0 = new AnimationSet(true);
			RotateAnimation rotate0 = createRotateAnimation(degrees0, pivotX0, pivotY0);
			set0.addAnimation(createCenterRotateAnimation(-degrees0));
			set0.addAnimation(rotate0);
			// Fill-after holds each button at its end position until the views are replaced.
			set0.setFillAfter(true);
			set0.setInterpolator(new AccelerateDecelerateInterpolator());
			bar.buttons[0].startAnimation(set0);
			AnimationSet set1 = new AnimationSet(true);
			RotateAnimation rotate1 = createRotateAnimation(degrees1, pivotX1, pivotY1);
			ScaleAnimation scale1 = createScaleAnimation(1);
			set1.addAnimation(createCenterRotateAnimation(-degrees1));
			set1.addAnimation(scale1);
			set1.addAnimation(rotate1);
			set1.setFillAfter(true);
			bar.buttons[1].startAnimation(set1);
			AnimationSet set2 = new AnimationSet(true);
			RotateAnimation rotate2 = createRotateAnimation(degrees2, pivotX2, pivotY2);
			ScaleAnimation scale2 = createScaleAnimation(-1);
			set2.addAnimation(createCenterRotateAnimation(-degrees2));
			set2.addAnimation(scale2);
			set2.addAnimation(rotate2);
			set2.setFillAfter(true);
			bar.buttons[2].startAnimation(set2);
			AnimationSet set3 = new AnimationSet(true);
			RotateAnimation rotate3 = createRotateAnimation(degrees3, pivotX3, pivotY3);
			set3.addAnimation(createCenterRotateAnimation(-degrees3));
			set3.addAnimation(rotate3);
			set3.setFillAfter(true);
			bar.buttons[3].startAnimation(set3);
			// Only set3 carries the end listener; all four sets last 250 ms, so its end marks
			// theirs too. Attaching it after startAnimation still works, because startAnimation
			// only schedules the animation for the next drawing pass.
			set3.setAnimationListener(new ToolBarAnimationListener(bar, true));
		}
	}

	// Animates buttons 1..4 one place back, then shifts the state back
	static void startBackwardAnimation(ToolBar bar) {
		// Defaults kept where a branch leaves them: pivotX1 = 50 serves 320 and 480, and degrees4
		// = -40 serves 240. The negative angles mirror the forward swing.
		float pivotX1 = 50.0F;
		float degrees4 = -40.0F;
		float pivotY4 = 0.0F;
		if (bar.animating) {
			bar.animating = false;
			float pivotX4;
			float degrees3;
			float pivotX3;
			float pivotY3;
			float pivotX2;
			float pivotY2;
			float pivotY1;
			float degrees2;
			float degrees1;
			if (displayWidth == 240) {
				pivotX4 = -97.0F;
				pivotY4 = 100.0F;
				degrees3 = -24.8F;
				pivotX3 = -38.5F;
				pivotY3 = 160.0F;
				pivotX2 = 10.0F;
				pivotY2 = 178.2F;
				pivotX1 = 25.0F;
				pivotY1 = 107.2F;
				degrees2 = -24.2F;
				degrees1 = -40.0F;
			} else if (displayWidth == 320) {
				pivotX4 = -114.0F;
				pivotY4 = 100.0F;
				pivotX3 = -41.5F;
				pivotY3 = 160.0F;
				pivotX2 = 3.0F;
				pivotY2 = 180.0F;
				pivotY1 = 214.5F;
				degrees3 = -34.35F;
				degrees2 = -32.5F;
				degrees1 = -40.0F;
				degrees4 = -49.0F;
			} else if (displayWidth == 480) {
				pivotX4 = -207.0F;
				pivotY4 = 200.0F;
				pivotX3 = -72.0F;
				pivotY3 = 320.0F;
				pivotX2 = 16.0F;
				pivotY2 = 356.5F;
				pivotY1 = 214.5F;
				degrees3 = -25.2F;
				degrees2 = -24.2F;
				degrees1 = -40.0F;
				degrees4 = -39.0F;
			} else if (displayWidth == 720) {
				pivotX4 = -295.0F;
				pivotY4 = 300.0F;
				pivotX3 = -105.5F;
				pivotY3 = 480.0F;
				pivotX2 = 18.0F;
				pivotY2 = 534.75F;
				pivotX1 = 75.0F;
				pivotY1 = 321.75F;
				degrees3 = -25.0F;
				degrees2 = -24.3F;
				degrees1 = -40.0F;
				degrees4 = -39.4F;
			} else if (displayWidth == 1080) {
				pivotX4 = -214.0F;
				pivotY4 = 260.0F;
				pivotX3 = -138.0F;
				pivotY3 = 480.0F;
				pivotX2 = 49.0F;
				pivotY2 = 594.75F;
				pivotX1 = 125.0F;
				pivotY1 = 521.75F;
				degrees3 = -34.6F;
				degrees2 = -32.2F;
				degrees1 = -40.0F;
				degrees4 = -52.3F;
			} else {
				pivotY3 = 0.0F;
				pivotY2 = 0.0F;
				pivotY1 = 0.0F;
				pivotX4 = 0.0F;
				pivotX3 = 0.0F;
				pivotX2 = 0.0F;
				pivotX1 = 0.0F;
				degrees4 = 0.0F;
				degrees3 = 0.0F;
				degrees2 = 0.0F;
				degrees1 = 0.0F;
			}
			// Slot 0 is not animated going back, while slots 1 to 4 each move one slot left, with
			// slot 3 growing into the middle and slot 2 shrinking out of it. Here slot 4's set
			// carries the end listener.
			AnimationSet set4 = new AnimationSet(true);
			RotateAnimation rotate4 = createRotateAnimation(degrees4, pivotX4, pivotY4);
			set4.addAnimation(createCenterRotateAnimation(-degrees4));
			set4.addAnimation(rotate4);
			set4.setFillAfter(true);
			bar.buttons[4].startAnimation(set4);
			set4.setAnimationListener(new ToolBarAnimationListener(bar, false));
			AnimationSet set3 = new AnimationSet(true);
			RotateAnimation rotate3 = createRotateAnimation(degrees3, pivotX3, pivotY3);
			ScaleAnimation scale3 = createScaleAnimation(1);
			set3.addAnimation(createCenterRotateAnimation(-degrees3));
			set3.addAnimation(scale3);
			set3.addAnimation(rotate3);
			set3.setFillAfter(true);
			bar.buttons[3].startAnimation(set3);
			AnimationSet set2 = new AnimationSet(true);
			RotateAnimation rotate2 = createRotateAnimation(degrees2, pivotX2, pivotY2);
			ScaleAnimation scale2 = createScaleAnimation(-1);
			set2.addAnimation(createCenterRotateAnimation(-degrees2));
			set2.addAnimation(scale2);
			set2.addAnimation(rotate2);
			set2.setFillAfter(true);
			bar.buttons[2].startAnimation(set2);
			AnimationSet set1 = new AnimationSet(true);
			RotateAnimation rotate1 = createRotateAnimation(degrees1, pivotX1, pivotY1);
			set1.addAnimation(createCenterRotateAnimation(-degrees1));
			set1.addAnimation(rotate1);
			set1.setFillAfter(true);
			bar.buttons[1].startAnimation(set1);
		}
	}

	/**
	 * Returning true claims the whole gesture, so the detector also sees the move and up events
	 * that follow a down on the bar's own area.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Feed the gesture detector, which should then fire the correct
		// callback
		gestureDetector.onTouchEvent(event);
		return true;
	}

	/**
	 * When the detector reports an event as consumed, the touch is taken from the child buttons
	 * and the events that follow come to onTouchEvent; otherwise the buttons still get their
	 * clicks.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Intercept whatever the gesture detector consumes
		return gestureDetector.onTouchEvent(event);
	}

	/**
	 * The incoming specs do not decide the final size: it is always the snapped width by
	 * barHeight, for example 480 by 90 for any width from 480 to 719. This refreshes the static
	 * sizes but not buttonPoints or the views.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// 宽度和高度都定了
		updateDisplayMetrics();

		setMeasuredDimension(displayWidth, barHeight);

	}

	/**
	 * Snaps the screen width down to the nearest supported step and loads that step's sizes: a
	 * 600-pixel screen is treated as 480 and a 1440-pixel one as 1080. Below 240 nothing is
	 * written, so the static fields keep their earlier values, or 0 if none were ever set.
	 */
	private static void updateDisplayMetrics() {

		int currentWidth = FeimaorApplication.getInstance().getUtil().getDisplayMetrics().widthPixels;

		if (currentWidth >= 240 && currentWidth < 320) {
			displayWidth = 240;
			barHeight = 48;
			iconSize = 30;
			selectedIconSize = 45;
			iconBottomOffset = 29;
		} else if (currentWidth >= 320 && currentWidth < 480) {
			displayWidth = 320;
			barHeight = 59;
			iconSize = 40;
			selectedIconSize = 60;
			iconBottomOffset = 39;
		} else if (currentWidth >= 480 && currentWidth < 720) {
			displayWidth = 480;
			barHeight = 90;
			iconSize = 60;
			selectedIconSize = 90;
			iconBottomOffset = 58;
		} else if (currentWidth >= 720 && currentWidth < 1080) {
			displayWidth = 720;
			barHeight = 132;
			iconSize = 90;
			selectedIconSize = 135;
			iconBottomOffset = 87;
		} else if (currentWidth >= 1080) {
			displayWidth = 1080;
			barHeight = 219;
			iconSize = 140;
			selectedIconSize = 210;
			iconBottomOffset = 148;
		}
	}

	/**
	 * May stay null; shiftButtons checks for that before calling it.
	 */
	ToolBarStateListener stateListener;

	/**
	 * Replaces any earlier listener; passing null stops the reports.
	 */
	public void setOnStateListener(ToolBarStateListener stateListener) {
		this.stateListener = stateListener;
	}

	/**
	 * Puts fixed images on slots 0, 3, 1 and 4 whatever the current row: the normal my icon on 0
	 * and 3, the selected sale icon on 1 and 4. Slot 2 is left alone. It picks the drawable set by
	 * its own width ranges, which match updateDisplayMetrics, and below 240 it changes nothing.
	 * The next rebuild in shiftButtons restores the row's icons.
	 */
	public void setButtonState() {

		int currentWidth = FeimaorApplication.getInstance().getUtil().getDisplayMetrics().widthPixels;
		if (currentWidth >= 240 && currentWidth < 320) {
			buttons[0].setImageDrawable(context.getResources().getDrawable(
					R.drawable.my_normal_480));
			buttons[3].setImageDrawable(context.getResources().getDrawable(
					R.drawable.my_normal_480));
			buttons[1].setImageDrawable(context.getResources().getDrawable(
					R.drawable.sale_selected_480));
			buttons[4].setImageDrawable(context.getResources().getDrawable(
					R.drawable.sale_selected_480));
		} else if (currentWidth >= 320 && currentWidth < 480) {
			buttons[0].setImageDrawable(context.getResources().getDrawable(
					R.drawable.my_normal_320));
			buttons[3].setImageDrawable(context.getResources().getDrawable(
					R.drawable.my_normal_320));
			buttons[1].setImageDrawable(context.getResources().getDrawable(
					R.drawable.sale_selected_320));
			buttons[4].setImageDrawable(context.getResources().getDrawable(
					R.drawable.sale_selected_320));
		} else if (currentWidth >= 480 && currentWidth < 720) {
			buttons[0].setImageDrawable(context.getResources().getDrawable(
					R.drawable.my_normal_480));
			buttons[3].setImageDrawable(context.getResources().getDrawable(
					R.drawable.my_normal_480));
			buttons[1].setImageDrawable(context.getResources().getDrawable(
					R.drawable.sale_selected_480));
			buttons[4].setImageDrawable(context.getResources().getDrawable(
					R.drawable.sale_selected_480));
		} else if (currentWidth >= 720 && currentWidth < 1080) {
			buttons[0].setImageDrawable(context.getResources().getDrawable(
					R.drawable.my_normal_720));
			buttons[3].setImageDrawable(context.getResources().getDrawable(
					R.drawable.my_normal_720));
			buttons[1].setImageDrawable(context.getResources().getDrawable(
					R.drawable.sale_selected_720));
			buttons[4].setImageDrawable(context.getResources().getDrawable(
					R.drawable.sale_selected_720));
		} else if (currentWidth >= 1080) {
			buttons[0].setImageDrawable(context.getResources().getDrawable(
					R.drawable.my_normal_1080));
			buttons[3].setImageDrawable(context.getResources().getDrawable(
					R.drawable.my_normal_1080));
			buttons[1].setImageDrawable(context.getResources().getDrawable(
					R.drawable.sale_selected_1080));
			buttons[4].setImageDrawable(context.getResources().getDrawable(
					R.drawable.sale_selected_1080));
		}
	}


}
