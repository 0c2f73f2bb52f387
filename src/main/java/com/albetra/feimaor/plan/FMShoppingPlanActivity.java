/*
 * Shows the shopping plan list held by PlanManager inside a ShoppingPlanListView, drawn over a
 * cached full-screen background. A pull refresh adds a plan with the default name and the current
 * time, then opens FMEditPlanNameActivity for it. A six-frame animation is shown only while there
 * are no plans, and a three-frame tip stays visible while plans exist until the "planNameFirst"
 * setting is true. Reminder dialogs and slide-to-remove animations start here for a list position
 * and are passed on to helper listener classes. Decoded frame bitmaps are freed when a running
 * empty-state animation is stopped and again in onDestroy, and a broadcast receiver is registered
 * in onStart and unregistered in onStop.
 */
package com.albetra.feimaor.plan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.TranslateAnimation;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.albetra.feimaor.FeimaorApplication;
import com.albetra.feimaor.R;
import com.albetra.feimaor.model.PlanData;
import com.albetra.feimaor.util.BitmapLoader;
import com.albetra.feimaor.util.BitmapUtil;
import com.albetra.feimaor.view.RefreshListener2;
import com.albetra.feimaor.view.ShoppingPlanListView;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class FMShoppingPlanActivity extends Activity implements RefreshListener2 {
	/**
	 * Static, so other classes can reach the RefreshHandler of the most recently created instance;
	 * it is replaced on each onCreate.
	 */
	public static Handler handler;
	ListView listView;
	ShoppingPlanListView planListView;
	TextView titleView;
	ShoppingPlanAdapter planAdapter;
	private ImageView gifView;
	ImageView tipView;
	RelativeLayout tipLayout;
	private AnimationDrawable loadingAnimation;
	AnimationDrawable tipAnimation;
	AlertDialog dateDialog;
	private Bitmap[] loadingFrames;
	Bitmap[] tipFrames;
	private BroadcastReceiver receiver;
	Bitmap bitmap;

	/**
	 * Display metrics are read when the activity is constructed, before onCreate runs.
	 */
	float density = FeimaorApplication.getInstance().getUtil()
			.getDisplayMetrics().density;
	int screenWidth = FeimaorApplication.getInstance().getUtil()
			.getDisplayMetrics().widthPixels;
	int screenHeight = FeimaorApplication.getInstance().getUtil()
			.getDisplayMetrics().heightPixels;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.shopping_plan_list);
		
		RelativeLayout layout = (RelativeLayout)findViewById(R.id.main);
		// Sizes the root layout to the full screen in pixels.
		RelativeLayout.LayoutParams layoutLP = new RelativeLayout.LayoutParams(screenWidth,screenHeight);
		layout.setLayoutParams(layoutLP);
		BitmapLoader cacheManager = FeimaorApplication.getInstance().getCacheManager();
		int backgroundWidth = FeimaorApplication.getInstance().getScreenWidth();
		FeimaorApplication.getInstance().getScreenHeight();
		// The background bitmap comes from the shared cache, keyed by resource id; onDestroy
		// releases it using the same id.
		Bitmap background = cacheManager.getBitmap(R.drawable.plan_bg, backgroundWidth);
		layout.setBackgroundDrawable(new BitmapDrawable(background));

		handler = new RefreshHandler(this);

		gifView = (ImageView) findViewById(R.id.gif);
		tipView = (ImageView) findViewById(R.id.tip);
		tipLayout = (RelativeLayout) findViewById(R.id.tipLayout);
		planListView = (ShoppingPlanListView) findViewById(R.id.listview);
		planListView.setRefreshListioner(this);
		listView = planListView.listView;
		titleView = planListView.planNameView;
		
		List planList = PlanManager.getInstance().getPlans();
		// The adapter wraps PlanManager's own list, so adding a plan there and calling
		// notifyDataSetChanged is enough to show it.
		planAdapter = new ShoppingPlanAdapter(this, planList);
		listView.setAdapter(planAdapter);

		// The array sizes must match the number of frame branches in updateLoading and updateTip.
		loadingFrames = new Bitmap[6];
		tipFrames = new Bitmap[3];
		gifView.postDelayed(new StartLoadingRunnable(this), 10);
		updateTip();
		
	}

	/**
	 * Builds the empty-state animation once and keeps it running while no plans exist. When plans
	 * exist it hides the view; a running animation is stopped, its frames are recycled and the
	 * field is cleared so the next empty state rebuilds it, while an animation that is not running
	 * is kept for reuse.
	 */
	final void updateLoading() {
		if (PlanManager.getInstance().getPlans().size() == 0) {
			if (loadingAnimation == null) {
				AnimationDrawable loadingGif = new AnimationDrawable();

				for (int i = 0; i < loadingFrames.length; i++) {
					int gifResId = 0;
					if (i == 0) {
						gifResId = R.drawable.plan_gif1;
					} else if (i == 1) {
						gifResId = R.drawable.plan_gif2;
					} else if (i == 2) {
						gifResId = R.drawable.plan_gif3;
					} else if (i == 3) {
						gifResId = R.drawable.plan_gif4;
					} else if (i == 4) {
						gifResId = R.drawable.plan_gif5;
					} else if (i == 5) {
						gifResId = R.drawable.plan_gif6;
					}
					loadingFrames[i] = BitmapUtil.decodeResource(gifResId);
					BitmapDrawable frame = new BitmapDrawable(loadingFrames[i]);
					// Six frames at 200 ms each make the loop repeat every 1.2 seconds.
					loadingGif.addFrame(frame, 200);
					loadingGif.setOneShot(false);
				}
				gifView.setImageDrawable(loadingGif);
				// The drawable is read back from the view and kept, so later calls can test
				// isRunning on it.
				loadingAnimation = (AnimationDrawable) gifView.getDrawable();
			}
			gifView.setVisibility(View.VISIBLE);
			if (!loadingAnimation.isRunning()) {
				loadingAnimation.start();
			}
		} else {
			gifView.setVisibility(View.GONE);
			if (loadingAnimation == null || !loadingAnimation.isRunning()) {
				return;
			} else {
				loadingAnimation.stop();
				for (int i = 0; i < loadingFrames.length; i++) {
					if (loadingFrames[i] != null
							&& !loadingFrames[i].isRecycled()) {
						loadingFrames[i].recycle();
						loadingFrames[i] = null;
					}
				}
				loadingAnimation = null;
			}
		}
	}

	@Override
	public final void onRefresh() {
		String name = PlanManager.getInstance().getDefaultPlanName();
		String time = PlanManager.getInstance().getCurrentTime();
		PlanData pd = new PlanData(0, name, 0, time, "", "");
		PlanManager.getInstance().addPlan(pd);
		planAdapter.notifyDataSetChanged();
		updateLoading();
		planListView.markRefreshing();
		Intent intent = new Intent(this, FMEditPlanNameActivity.class);
		intent.putExtra("data", pd);
		startActivity(intent);
	}

	final void showReminderDialog(int position) {
		View view = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.date_and_time, null);
		DatePicker datePicker = (DatePicker) view.findViewById(R.id.date);
		TimePicker timePicker = (TimePicker) view.findViewById(R.id.time);
		timePicker.setIs24HourView(true);
		// The picker starts on its default date, and the time comes from a Calendar in the default
		// time zone. month is one-based only for the title: a picker month of 0 shows as 1 and
		// goes back to init as 0.
		int year = datePicker.getYear();
		int month = datePicker.getMonth() + 1;
		int day = datePicker.getDayOfMonth();
		Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		timePicker.setCurrentHour(hour);
		timePicker.setCurrentMinute(minute);
		datePicker.init(year, month - 1, day, new DateChangedListener(this));
		// The dialog is kept in dateDialog; its positive button hands both pickers and the list
		// position to ReminderSetListener.
		dateDialog = new AlertDialog.Builder(this).setView(view)
				.setIcon(android.R.drawable.ic_lock_idle_alarm)
				.setTitle(year + getString(R.string.year) + month
						+ getString(R.string.month) + day + getString(R.string.day))
				.setNegativeButton(getString(R.string.cancel), null)
				.setPositiveButton(getString(R.string.set),
						new ReminderSetListener(this, datePicker, timePicker, position))
				.show();
	}

	final void slideRemoveItem(int position, int offset) {
		// Does nothing when the list is empty.
		if (listView.getAdapter().getCount() > 0) {
			// getChildAt counts visible rows only, so the row is position minus the first visible
			// position: position 7 with row 5 at the top gives child 2.
			int firstVisible = listView.getFirstVisiblePosition();
			int scrollY = listView.getChildAt(position - firstVisible).getScrollY();
			planListView.setSlideState("slide_left");
			// Slides the row sideways by offset over 400 ms while keeping its vertical position.
			TranslateAnimation animation = new TranslateAnimation(0.0F, offset, scrollY, scrollY);
			animation.setDuration(400);
			if (listView.getChildAt(position - firstVisible) != null) {
				View child = listView.getChildAt(position - firstVisible);
				if (child != null) {
					RelativeLayout itemLayout = (RelativeLayout) child.findViewById(R.id.main);
					itemLayout.setBackgroundResource(R.drawable.bg_planitem_remove);
					itemLayout.startAnimation(animation);
					TranslateAnimation deleteAnimation = new TranslateAnimation(0.0F, offset, scrollY, scrollY);
					deleteAnimation.setDuration(400);
					// the delete icon on the side the item slides towards moves along with it
					if (offset > 0) {
						((ImageView) child.findViewById(R.id.delete)).setAnimation(deleteAnimation);
					} else {
						((ImageView) child.findViewById(R.id.delete2)).setAnimation(deleteAnimation);
					}
				}
			}
			// RemoveAnimationListener is given this activity and the list position.
			animation.setAnimationListener(new RemoveAnimationListener(this, position));
		}
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		boolean handler = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back goes to the main activity's onBackKey and is always consumed.
			FeimaorApplication.getInstance().getMainActivity().onBackKey();
			handler = true;
			break;
		default:
			handler = super.onKeyDown(keyCode, event);
			break;
		}
		return handler;
	}
	final void updateTip() {
		// The tip is only handled when plans exist; "planNameFirst" defaults to false, so the tip
		// shows until that setting is stored as true.
		if (PlanManager.getInstance().getPlans().size() > 0) {
			SharedPreferences sharePreferences = getSharedPreferences("settings",
					Context.MODE_PRIVATE);
			boolean isFirst = sharePreferences.getBoolean("planNameFirst", false);
			if (isFirst) {
				tipLayout.setVisibility(View.GONE);
			} else {
				tipLayout.setVisibility(View.VISIBLE);
				if (tipAnimation == null) {
					AnimationDrawable tipGif = new AnimationDrawable();
					for (int i = 0; i < tipFrames.length; i++) {
						int gifResId = 0;
						if (i == 0) {
							gifResId = R.drawable.plan_tip1;
						} else if (i == 1) {
							gifResId = R.drawable.plan_tip2;
						} else if (i == 2) {
							gifResId = R.drawable.plan_tip3;
						}
						tipFrames[i] = BitmapUtil.decodeResource(gifResId);
						BitmapDrawable frame = new BitmapDrawable(tipFrames[i]);
						// Three frames at 400 ms each, looping.
						tipGif.addFrame(frame, 400);
						tipGif.setOneShot(false);
					}
					tipView.setImageDrawable(tipGif);
					tipAnimation = (AnimationDrawable) tipView.getDrawable();
				}
				tipView.postDelayed(new TipRunnable(this), 10);
				tipLayout.setOnTouchListener(new TipTouchListener(this));
			}
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		// Refreshes the rows on every return to the foreground, so changes made to the PlanManager
		// list while paused appear.
		planAdapter.notifyDataSetChanged();
	}
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the cached background and recycles every remaining frame bitmap; the null and
		// isRecycled checks skip frames that updateLoading already freed.
		FeimaorApplication.getInstance().getCacheManager().releaseBitmap(R.drawable.plan_bg);
		planListView.release();
		planAdapter = null;
		for (int i = 0; i < loadingFrames.length; i++) {
			if (loadingFrames[i] != null && !loadingFrames[i].isRecycled()) {
				loadingFrames[i].recycle();
				loadingFrames[i] = null;
			}
		}
		for (int i = 0; i < tipFrames.length; i++) {
			if (tipFrames[i] != null && !tipFrames[i].isRecycled()) {
				tipFrames[i].recycle();
				tipFrames[i] = null;
			}
		}
		loadingAnimation = null;
		tipAnimation = null;
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
			bitmap = null;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registered in onStart and unregistered in onStop, so each start has one matching
		// unregister and the receiver gets the "com.albetra.feimaor" action only while the
		// activity is started.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.albetra.feimaor");
		receiver = new PlanReceiver(this);
		registerReceiver(receiver, filter);
	}

	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(receiver);
	}
	
	public static boolean active = false;
}
