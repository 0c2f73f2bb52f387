/*
 * Shows the shopping plans held by the FMShoppingPlanManager singleton and lets the user add,
 * rename and delete them and set a reminder time on each. Work requested from other classes
 * arrives through the static mHandler, whose message codes pick a delete, a name refresh, a tip
 * refresh, a timer dialog, a detail-text update or a redraw of the empty-list animation. Each
 * change edits the manager's in-memory plan list, hands the entity to insertPlan, updatePlan or
 * removePlan, and then calls notifyDataSetChanged so the adapter, which wraps that same list,
 * redraws. An inline name edit is committed either by a back key seen before the IME or by any
 * touch, and both paths apply the same validation. onStart registers a broadcast receiver that
 * swaps in a cached background image, and onStop unregisters it.
 */
package com.albetra.plan;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.android.Mobi.fmutils.toolbox.BitmapLoader;
import com.albetra.BaseActionBarActivity;
import com.albetra.FmTmApplication;
import com.albetra.R;
import com.albetra.entity.FMShoppingPlanEntity;
import com.albetra.view.BlurCircle;
import com.albetra.view.CustomDialog;
import com.albetra.view.FMToast;
import com.albetra.view.ShoppingPlanListView;
import com.albetra.view.animation.CircleAnimationUtils;

import java.io.File;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * 购物清单主界面
 * 
 */
public class FMShoppingPlanActivity extends BaseActionBarActivity implements
		ShoppingPlanListView.OnRefreshListioner
{
	private ListView listview;
	/**
	 * Static so other classes can post messages to the activity; onCreate replaces it each time,
	 * so messages reach the most recently created instance.
	 */
	public static Handler mHandler;
	/**
	 * Converts dp values to pixels for the margins below; for example, 45 * density with a density
	 * of 2.0 gives 90 px.
	 */
	private float density = FmTmApplication.getInstance().getFMUtil()
			.getDisplayMetrics().density;
	private FMShoppingPlanAdapter adapter;
	private AlertDialog dateAndTime;
	/**
	 * Shared flag that this class only ever resets to false, either when a delete finishes or when
	 * its confirmation dialog is dismissed.
	 */
	public static boolean scrolling = false;
	private TextView planName;
	private Bitmap bg;
	private int screenWidth = FmTmApplication.getInstance().getFMUtil()
			.getDisplayMetrics().widthPixels;
	private int screenHeight = FmTmApplication.getInstance().getFMUtil()
			.getDisplayMetrics().heightPixels;
	private BroadcastReceiver receiver;
	private BitmapLoader loader;
	private RelativeLayout tipLayout;
	private ShoppingPlanListView mListView;
	private View addView;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shopping_plan_list);
		FmTmApplication.getInstance().addActivity(this);
		loader = FmTmApplication.getInstance().getLoader();
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					// arg1 is the plan's index in the manager's list, and arg2 is the horizontal
					// slide distance; deleteView uses its sign to choose which delete icon
					// animates.
					final int index = msg.arg1;
					final int scrollX = msg.arg2;
					// The index may be stale if the list has shrunk since the message was sent, so
					// an out-of-range index is ignored.
					if (index < FMShoppingPlanManager.getInstance()
							.getPlanList().size()) {
						final FMShoppingPlanEntity plan = FMShoppingPlanManager
								.getInstance().getPlanList().get(index);
						// Only a plan with at least one stored detail row asks for confirmation;
						// an empty plan is deleted at once.
						if (FMShoppingPlanManager.getInstance()
								.getDBPlanDetailList(plan.getId()).size() > 0) {
							CustomDialog dialog = new CustomDialog(
									FMShoppingPlanActivity.this);
							dialog.setMessage(getString(R.string.FMShoppingPlanActivity_delete));
							dialog.setRightButton(getString(R.string.ok),
									new CustomDialog.OnRightClickListener() {
										@Override
										public void onClickListener() {
											deleteView(index, scrollX);
										}
									});
							// Cancel and back-out both clear the scrolling flag, so an abandoned
							// delete leaves no pending state.
							dialog.setLeftButton(getString(R.string.cancel),
									new CustomDialog.OnLeftClickListener() {
										@Override
										public void onClickListener() {
											scrolling = false;
										}
									});
							dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									scrolling = false;
								}
							});
							dialog.show();
						} else {
							deleteView(index, scrollX);
						}
					}
					break;
				case 2:
					String newName = (String) msg.obj;
					// Only the first visible child is updated, which is the top visible row and
					// not necessarily plan 0.
					View v = listview.getChildAt(0);
					if (v != null) {
						TextView name = (TextView) v
								.findViewById(R.id.planName);
						name.setText(newName);
						Paint paint = name.getPaint();
						int textWidth = (int) paint.measureText(newName);
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
								textWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
						params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						params.setMargins((int) (9 * density), 0, 0,
								(int) (2 * density));
					}
					break;
				case 3:
					// Re-checks whether the first-use tip should show before the list redraws.
					showTip();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					break;
				case 4:
					// Opens the date/time dialog for the plan whose list index is in arg1.
					setTimer(msg.arg1);
					break;
				case 6:
					int position = msg.arg1;
					String detailText = (String) msg.obj;
					// Newlines are flattened to spaces so the detail shows on a single line in the
					// row.
					detailText = detailText.replace("\n", " ");
					// arg1 is an adapter position, and subtracting the first visible position
					// turns it into a child index; for example, position 7 with first visible 5
					// gives child 2. An off-screen row returns null, which skips the view update,
					// but the data is still saved below.
					View row = listview.getChildAt(position
							- listview.getFirstVisiblePosition());
					if (row != null) {
						TextView detail = (TextView) row
								.findViewById(R.id.detail);
						RelativeLayout detailLayout = (RelativeLayout) row
								.findViewById(R.id.detailLayout);
						ImageView preview = (ImageView) row
								.findViewById(R.id.preview);
						// With no detail the preview is hidden and the 45dp detail area sits 39dp
						// from the top; with detail the preview shows, the area's background is
						// cleared and it drops to 44dp.
						if (TextUtils.isEmpty(detailText)) {
							preview.setVisibility(View.GONE);
							detail.setText("");
							RelativeLayout.LayoutParams detailParams = new RelativeLayout.LayoutParams(
									RelativeLayout.LayoutParams.FILL_PARENT,
									(int) (45 * density));
							detailParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
							detailParams.setMargins(0, (int) (39 * density), 0, 0);
							detailLayout.setLayoutParams(detailParams);
						} else {
							preview.setVisibility(View.VISIBLE);
							detailLayout.setBackgroundResource(0);
							detail.setText(detailText);
							RelativeLayout.LayoutParams detailParams = new RelativeLayout.LayoutParams(
									RelativeLayout.LayoutParams.FILL_PARENT,
									(int) (45 * density));
							detailParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
							detailParams.setMargins(0, (int) (44 * density), 0, 0);
							detailLayout.setLayoutParams(detailParams);
						}
					}
					// The entity is the same object held in the shared list, so the new detail is
					// visible to the adapter at once; updatePlan then receives the changed entity.
					FMShoppingPlanEntity plan = FMShoppingPlanManager.getInstance()
							.getPlanList().get(position);
					plan.setDetail(detailText);
					FMShoppingPlanManager.getInstance().getPlanList().get(position).setDetail(detailText);
					FMShoppingPlanManager.getInstance().updatePlan(plan);
					break;
				case 7:
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					break;
				case 8:
				// Both codes only refresh the empty-list animation.
				case 10:
					setGif();
					break;
				}
				super.handleMessage(msg);
			}
		};
		initLayout();
		addView = findViewById(R.id.add);
		addView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button stays disabled until onResume, so a second tap before the name editor
				// opens cannot insert another plan.
				addView.setEnabled(false);
				// A blank plan carrying only the manager's creation date; insertPlan places it in
				// the list that the adapter shares.
				final FMShoppingPlanEntity plan = new FMShoppingPlanEntity(0, "",
						0, FMShoppingPlanManager.getInstance().getCreateDate(),
						"", "");
				FMShoppingPlanManager.getInstance().insertPlan(plan);
				adapter.notifyDataSetChanged();
				setGif();
				// open the name editor once the list has scrolled back to the new plan at the top
				listview.setOnScrollListener(new AbsListView.OnScrollListener() {
					@Override
					public void onScrollStateChanged(AbsListView view,
							int scrollState) {
					}

					@Override
					public void onScroll(AbsListView view,
							int firstVisibleItem, int visibleItemCount,
							int totalItemCount) {
						if (firstVisibleItem == 0) {
							Intent intent = new Intent(
									FMShoppingPlanActivity.this,
									FMEditPlanNameActivity.class);
							intent.putExtra("data", plan);
							startActivity(intent);
							// Removing the listener after the first callback at the top means the
							// editor is launched once and not on every later scroll.
							listview.setOnScrollListener(null);
						}
					}
				});
				listview.smoothScrollToPosition(0);
			}
		});
		// Runs on key events before the IME sees them, so releasing back while a name field has
		// focus commits the name. Returning true on a rejected name consumes the key and keeps the
		// field focused so it can be corrected.
		mListView.setOnDispatchKeyEventPreImeListener(new ShoppingPlanListView.OnDispatchKeyEventPreImeListener() {
			public boolean onDispatchKeyEventPreIme(KeyEvent event) {
				if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
						&& event.getAction() == KeyEvent.ACTION_UP
						&& adapter.focusedNameView != null && adapter.focusedNameView.hasFocus()) {
					String name = ((TextView) adapter.focusedNameView).getText()
							.toString();
					// An empty name is replaced by a generated default, which is also written back
					// into the field.
					if (TextUtils.isEmpty(name)) {
						name = FMShoppingPlanManager.getInstance()
								.createDefaultPlanName();
						((TextView) adapter.focusedNameView).setText(name);
					}
					if (!name
							.equals(FMShoppingPlanManager.getInstance()
									.getPlanList().get(adapter.focusedPosition).getPlanName())) {
						// A name that searchName finds is refused only while the list holds more
						// than one plan.
						if (FMShoppingPlanManager.getInstance().searchName(name)
								&& FMShoppingPlanManager.getInstance()
										.getPlanList().size() > 1) {
							FMToast.makeText(
									adapter.focusedNameView.getContext(),
									getString(R.string.FMEditPlanDetailNameActivity_name_exist),
									1).show();
							return true;
						}
						FMShoppingPlanEntity plan = FMShoppingPlanManager
								.getInstance().getPlanList().get(adapter.focusedPosition);
						plan.setPlanName(name);
						if (!FMShoppingPlanManager.getInstance()
								.updatePlan(plan)) {
							FMToast.makeText(
									adapter.focusedNameView.getContext(),
									getString(R.string.FMEditPlanDetailNameActivity_input_fail),
									1).show();
							return true;
						}
						// The list entry is set after updatePlan succeeds, so the in-memory name
						// matches what the manager accepted.
						FMShoppingPlanManager.getInstance().getPlanList()
								.get(adapter.focusedPosition).setPlanName(name);
					}
					adapter.focusedNameView.clearFocus();
				}
				// Returning false lets the back event continue, so once the name is committed, or
				// when no name field has focus, the normal back handling in onKeyDown runs.
				return false;
			}
		});
		setMiddleView(FmTmApplication.getInstance().getMiddleTextInActionBar(
				getString(R.string.FMShoppingPlanManager_text)));
	}

	/**
	 * While a name field has focus, any touch first commits the name under the same rules as the
	 * back key, then hides the keyboard and clears focus. The touch is consumed, so that tap does
	 * not also act on a row.
	 */
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (adapter.focusedNameView != null && adapter.focusedNameView.hasFocus()) {
			String name = ((TextView) adapter.focusedNameView).getText().toString();
			if (TextUtils.isEmpty(name)) {
				name = FMShoppingPlanManager.getInstance()
						.createDefaultPlanName();
				((TextView) adapter.focusedNameView).setText(name);
			}
			if (!name.equals(FMShoppingPlanManager.getInstance().getPlanList()
					.get(adapter.focusedPosition).getPlanName())) {
				if (FMShoppingPlanManager.getInstance().searchName(name)
						&& FMShoppingPlanManager.getInstance().getPlanList()
								.size() > 1) {
					FMToast.makeText(
							adapter.focusedNameView.getContext(),
							getString(R.string.FMEditPlanDetailNameActivity_name_exist),
							1).show();
					return true;
				}
				FMShoppingPlanEntity plan = FMShoppingPlanManager.getInstance()
						.getPlanList().get(adapter.focusedPosition);
				plan.setPlanName(name);
				if (!FMShoppingPlanManager.getInstance().updatePlan(plan)) {
					FMToast.makeText(
							adapter.focusedNameView.getContext(),
							getString(R.string.FMEditPlanDetailNameActivity_input_fail),
							1).show();
					return true;
				}
				FMShoppingPlanManager.getInstance().getPlanList().get(adapter.focusedPosition)
						.setPlanName(name);
			}
			// The keyboard is hidden through the focused field's window token before focus is
			// cleared.
			InputMethodManager inputMethodManager = (InputMethodManager) this
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(adapter.focusedNameView
					.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			adapter.focusedNameView.clearFocus();
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}

	private BlurCircle gif;
	private Bitmap[] gifBitmap;
	private Bitmap[] tipBitmap;
	private AnimationDrawable tipAnimationDrawable;
	/**
	 * Must run after setContentView. It takes the inner ListView and title view from the custom
	 * list view, binds the adapter over the manager's plan list, and then sets the initial
	 * animation and tip state.
	 */
	private void initLayout() {
		gif = (BlurCircle) findViewById(R.id.gif);
		tipLayout = (RelativeLayout) findViewById(R.id.tipLayout);
		mListView = (ShoppingPlanListView) findViewById(R.id.listview);
		mListView.setRefreshListener(this);
		listview = mListView.mListView;
		planName = mListView.planName;
		adapter = new FMShoppingPlanAdapter(this, FMShoppingPlanManager
				.getInstance().getPlanList());
		listview.setAdapter(adapter);
		gifBitmap = new Bitmap[6];
		// Three slots, one for each tip frame that showTip loads.
		tipBitmap = new Bitmap[3];
		setGif();
		showTip();
	}

	private final DataSetObserver listsObserver = new DataSetObserver() {
		public void onChanged() {
				setGif();
		}
	};

	/**
	 * The circle animation is shown only when the plan list is empty; otherwise it is stopped and
	 * hidden.
	 */
	private void setGif() {
		if (FMShoppingPlanManager.getInstance().getPlanList().size() == 0) {
			gif.setVisibility(View.VISIBLE);
			gif.startAnimation(CircleAnimationUtils.makeAnimation(gif, false));
		} else {
			gif.clearAnimation();
			gif.setVisibility(View.GONE);
		}
	}

	/**
	 * Pull-to-refresh callback from ShoppingPlanListView. Rather than reloading, it creates a
	 * blank plan, ends the refresh state, and opens the name editor for that plan directly.
	 */
	public void onRefresh() {
		final FMShoppingPlanEntity plan = new FMShoppingPlanEntity(0, "", 0,
				FMShoppingPlanManager.getInstance().getCreateDate(), "", "");
		FMShoppingPlanManager.getInstance().insertPlan(plan);
		adapter.notifyDataSetChanged();
		setGif();
		mListView.onRefreshComplete();
		Intent intent = new Intent(FMShoppingPlanActivity.this,
				FMEditPlanNameActivity.class);
		intent.putExtra("data", plan);
		startActivity(intent);

	}

	/**
	 * Builds a date and time dialog for the plan at index. The date starts from the picker's
	 * default date, and the time starts from the current hour and minute in the default time zone.
	 */
	private void setTimer(final int index) {
		View timerView = LayoutInflater.from(this).inflate(
				R.layout.date_and_time, null);
		final DatePicker datePicker = (DatePicker) timerView
				.findViewById(R.id.date);
		final TimePicker timePicker = (TimePicker) timerView
				.findViewById(R.id.time);
		timePicker.setIs24HourView(true);

		int year = datePicker.getYear();
		// DatePicker months are 0-based, so one is added for the title and subtracted again when
		// the picker is initialised.
		int month = datePicker.getMonth() + 1;
		int day = datePicker.getDayOfMonth();
		Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		timePicker.setCurrentHour(hour);
		timePicker.setCurrentMinute(minute);
		datePicker.init(year, month - 1, day,
				new DatePicker.OnDateChangedListener() {
					public void onDateChanged(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						final int month = monthOfYear + 1;
						// Keeps the dialog title in step with the chosen date; dateAndTime is
						// assigned below before the dialog is shown, so it is set whenever the
						// listener fires.
						dateAndTime.setTitle(year + getString(R.string.year)
								+ month + getString(R.string.month) + dayOfMonth
								+ getString(R.string.day));
					}
				});

		dateAndTime = new AlertDialog.Builder(FMShoppingPlanActivity.this)
				.setView(timerView)
				.setIcon(android.R.drawable.ic_lock_idle_alarm)
				.setTitle(
						year + getString(R.string.year) + month
								+ getString(R.string.month) + day
								+ getString(R.string.day))
				.setNegativeButton(getString(R.string.cancel), null)
				.setPositiveButton(getString(R.string.set),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								int year = datePicker.getYear();
								String month = Integer.toString(datePicker
										.getMonth() + 1);
								String day = Integer.toString(datePicker
										.getDayOfMonth());
								String hour = Integer.toString(timePicker
										.getCurrentHour());
								String minute = Integer.toString(timePicker
										.getCurrentMinute());
								// Each part is zero-padded to match the yyyy-MM-dd HH:mm pattern;
								// for example, month 3, day 7, 9:05 become "03", "07", "09" and
								// "05".
								if (month.length() < 2) {
									month = "0" + month;
								}
								if (day.length() < 2) {
									day = "0" + day;
								}
								if (hour.length() < 2) {
									hour = "0" + hour;
								}
								if (minute.length() < 2) {
									minute = "0" + minute;
								}
								String date = year + "-" + month + "-" + day
										+ " " + hour + ":" + minute;
								SimpleDateFormat formatter = new SimpleDateFormat(
										"yyyy-MM-dd HH:mm");
								ParsePosition pos = new ParsePosition(0);
								Date chosenDate = formatter.parse(date, pos);
								Date curDate = new Date(System
										.currentTimeMillis());
								// A time earlier than now shows a toast and opens a fresh dialog
								// through recursion, with the pickers reset to their starting
								// values.
								if (curDate.after(chosenDate)) {
									FMToast.makeText(
											FMShoppingPlanActivity.this,
											getString(R.string.overdue_time),
											0).show();
									setTimer(index);
								} else {
									// Stores the formatted string as the plan's date and sets the
									// timer flag to 1, which deleteView later checks before
									// cancelling an alarm.
									FMShoppingPlanEntity plan = FMShoppingPlanManager
											.getInstance().getPlanList()
											.get(index);
									plan.setDate(date);
									plan.setIstimerAvailable(1);
									FMShoppingPlanManager.getInstance().getPlanList().get(index).setDate(date);
									FMShoppingPlanManager.getInstance().getPlanList().get(index).setIstimerAvailable(1);
									FMShoppingPlanManager.getInstance()
											.updatePlan(plan);
									adapter.notifyDataSetChanged();
									FMToast
											.makeText(
													FMShoppingPlanActivity.this,
													getString(R.string.FMShoppingPlanActivity_time_set_ok),
													0).show();
								}
							}

						}).show();

	}

	/**
	 * Slides the row at index by scrollX over 400 ms. When the slide ends, it cancels any alarm
	 * for the plan and removes the plan from both the list and the manager.
	 */
	private void deleteView(final int index, int scrollX) {
		if (listview.getAdapter().getCount() > 0) {
			int first = listview.getFirstVisiblePosition();
			// The child index is the list index minus the first visible position.
			int paddingTop = listview.getChildAt(index - first).getScrollY();
			mListView.play("slide_left");
			// The start and end Y are equal, so the move is purely horizontal.
			TranslateAnimation animation = new TranslateAnimation(0, scrollX, paddingTop, paddingTop);
			animation.setDuration(400);
			if (listview.getChildAt(index - first ) != null) {
				View view = listview.getChildAt(index - first);
				if (view != null) {
					RelativeLayout main = ((RelativeLayout) view.findViewById(R.id.main));
					main.setBackgroundResource(R.drawable.bg_planitem_del);
					main.startAnimation(animation);

					TranslateAnimation deleteAnimation = new TranslateAnimation(0, scrollX,
							paddingTop, paddingTop);
					deleteAnimation.setDuration(400);
					// A positive scrollX animates the icon with id delete; zero or a negative
					// value animates delete2.
					if (scrollX > 0) {
						final ImageView delete = (ImageView) view
								.findViewById(R.id.delete);
						delete.setAnimation(deleteAnimation);
					} else {
						final ImageView delete = (ImageView) view
								.findViewById(R.id.delete2);
						delete.setAnimation(deleteAnimation);
					}

				}
			}

			// Removal waits for the animation to end so the row stays on screen during the slide,
			// and the size check guards against the list having shrunk in the meantime.
			animation.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {

				}

				public void onAnimationRepeat(Animation animation) {

				}

				public void onAnimationEnd(Animation animation) {
					if (FMShoppingPlanManager.getInstance().getPlanList()
							.size() > index) {
						FMShoppingPlanEntity plan = FMShoppingPlanManager
								.getInstance().getPlanList().get(index);
						// The PendingIntent is rebuilt with the plan id as request code and the
						// same AlarmReceiver intent, because AlarmManager cancels only an alarm
						// whose PendingIntent matches on both.
						if (plan.getIstimerAvailable() == 1) {
							int id = plan.getId();
							AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
							Intent intent = new Intent(
									FMShoppingPlanActivity.this,
									AlarmReceiver.class);
							PendingIntent pendingIntent = PendingIntent
									.getBroadcast(FMShoppingPlanActivity.this,
											id, intent, 0);
							alarmManager.cancel(pendingIntent);
						}
						// The plan was already read into a local, so removing it from the list
						// first still leaves removePlan a valid entity.
						FMShoppingPlanManager.getInstance().getPlanList()
								.remove(index);
						FMShoppingPlanManager.getInstance().removePlan(plan);
						setGif();
					}
					adapter.notifyDataSetChanged();
					scrolling = false;
				}
			});
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back always leaves through exit and is consumed here.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Does nothing when the list is empty. Otherwise the looping tip animation shows until the
	 * "planNameFirst" preference is true; its three frames are loaded once, at 400 ms each, and
	 * reused while the drawable exists.
	 */
	private void showTip() {
		if (FMShoppingPlanManager.getInstance().getPlanList().size() > 0) {
			SharedPreferences shareTipsSet = getSharedPreferences("settings", Context.MODE_PRIVATE);
			boolean first = shareTipsSet.getBoolean("planNameFirst", false);
			if (!first) {
				tipLayout.setVisibility(View.VISIBLE);
				if (tipAnimationDrawable == null) {
					AnimationDrawable animationDrawable = new AnimationDrawable();
					int id = 0;
					for (int i = 0; i < tipBitmap.length; i++) {
						if (i == 0)
							id = R.drawable.plan_tip1;
						else if (i == 1)
							id = R.drawable.plan_tip2;
						else if (i == 2)
							id = R.drawable.plan_tip3;
						tipBitmap[i] = loader.loadBitmap(id);
						animationDrawable.addFrame(new BitmapDrawable(
								tipBitmap[i]), 400);
						animationDrawable.setOneShot(false);
					}
					tipAnimationDrawable = animationDrawable;
					((ImageView) findViewById(R.id.tipImage)).setImageDrawable(tipAnimationDrawable);
				}
				tipAnimationDrawable.start();
				// touching the tip hides it and remembers that it has been seen
				tipLayout.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (tipAnimationDrawable != null
								&& tipAnimationDrawable.isRunning()) {
							tipAnimationDrawable.stop();
							tipAnimationDrawable = null;
						}
						if (tipLayout != null) {
							tipLayout.setVisibility(View.GONE);
						}
						SharedPreferences settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						editor.putBoolean("planNameFirst", true);
						editor.commit();
						// Returning false lets the touch continue to the views underneath after
						// the tip is dismissed.
						return false;
					}
				});
			} else {
				tipLayout.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Redraws the list whenever the activity comes back to the foreground and re-enables the
		// add button that its click disabled.
		adapter.notifyDataSetChanged();
		addView.setEnabled(true);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mListView.onDestroy();
		// Handler cases 3 and 7 check for a null adapter, so messages arriving after destroy do
		// not redraw.
		adapter = null;
	}

	@Override
	public void changeSkin() {
		
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A new receiver is registered on each start and unregistered in onStop, so background
		// changes apply only while the activity is visible.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.albetra.feimaor");
		receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Loads a fixed file from the cache path. A failure is only printed and leaves bg
				// with its previous value; a loaded image stretches the main layout to full screen
				// size.
				String path = FmTmApplication.getInstance().getCachePath() + File.separator + "background/3.jpg";
				try {
					bg = loader.loadBitmap(path);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (bg != null) {
					RelativeLayout main = (RelativeLayout) findViewById(R.id.main);
					main.setLayoutParams(new RelativeLayout.LayoutParams(
							screenWidth, screenHeight));
					main.setBackgroundDrawable(new BitmapDrawable(bg));
				}
			}
		};
		registerReceiver(receiver, intentFilter);
	}

	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(receiver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The action bar home button exits the same way the back key does.
		case android.R.id.home:
			exit();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
}
