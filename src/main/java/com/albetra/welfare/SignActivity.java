/*
 * Shows a daily check-in screen with a header for the user's score and total check-in days, a sign
 * button, and a seven-column grid of thirty reward cells that fill according to the check-in
 * count. Starting values come from the launching Intent or, after recreation, from the saved
 * Bundle under the same keys. Pressing the button posts a "checkin" request through the FMutils
 * queue. Its callbacks forward to a Handler that updates the fields, header text and grid on the
 * main thread. Leaving through back() returns the new points and score to the caller only when
 * signToday is set.
 */
package com.albetra.welfare;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.android.Mobi.fmutils.FMutils;
import com.android.Mobi.fmutils.FMutilsError;
import com.android.Mobi.fmutils.Listener;
import com.android.Mobi.fmutils.RequestQueue;
import com.android.Mobi.fmutils.request.ByteJsonRequest;
import com.albetra.BaseActionBarActivity;
import com.albetra.FmTmApplication;
import com.albetra.R;
import com.albetra.entity.SignEntity;
import com.albetra.skin.GlobalSkin;
import com.albetra.view.GridInScroll;
import com.albetra.view.ProgressDialog;

import org.json.JSONObject;

/**
 * 签到界面
 * 
 */
public class SignActivity extends BaseActionBarActivity {
	private RequestQueue mQueue;
	private ProgressDialog dialog;
	private RelativeLayout signLayout;
	private TextView pointTv, checkDaysTv;
	private Button signBtn;
	private GridInScroll grid;
	/**
	 * Set from checkinToday in initView and by a successful response. It guards the click listener
	 * and decides whether back() sets a result.
	 */
	private boolean signToday = false;// 今天是否已签到
	private int score, checkInCnt, checkinScore, checkinPoints, checkinToday;
	private SignAdapter adapter = null;
	private Handler handler;
	/**
	 * Assigned only from a successful response, so if the screen opened already signed, back()
	 * returns 0 here.
	 */
	private int point;// 签到后获得的积分数
	/**
	 * size is the pixel side of one grid cell, and the margins, item height and textSize in
	 * onCreate are worked out from it.
	 */
	private int size, smallestMargin, smallerMargin, textSize;
	/**
	 * Built once in onCreate and shared by every grid cell that getView produces.
	 */
	private RelativeLayout.LayoutParams layoutParamsScorePoint, layoutParamsScore;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign);
		setMiddleView(FmTmApplication.getInstance()
				.getMiddleTextInActionBar(getString(R.string.sign)));
		mQueue = FMutils.newRequestQueue(this);
		dialog = new ProgressDialog(this);
		// Bundle keys must match those written in onSaveInstanceState, including "checkinCnt" for
		// checkInCnt.
		if (savedInstanceState != null) {
			score = savedInstanceState.getInt("score");
			checkInCnt = savedInstanceState.getInt("checkinCnt");
			checkinScore = savedInstanceState.getInt("checkinScore");
			checkinPoints = savedInstanceState.getInt("checkinPoints");
			checkinToday = savedInstanceState.getInt("checkinToday");
		} else {
			score = getIntent().getIntExtra("score", 0);
			checkInCnt = getIntent().getIntExtra("checkinCnt", 0);
			checkinScore = getIntent().getIntExtra("checkinScore", 0);
			checkinPoints = getIntent().getIntExtra("checkinPoints", 0);
			checkinToday = getIntent().getIntExtra("checkinToday", 0);
		}
		// Screen width less 6 dp, split into 7 columns. For example, 1080 px at density 3 gives
		// (1080 - 18) / 7 = 151 px after int truncation.
		size = ((int) (FmTmApplication.getInstance().getScreenWidth() - 1f
				* FmTmApplication.getInstance().getDensity() * 6)) / 7;
		smallestMargin = getResources().getDimensionPixelOffset(
				R.dimen.smallest_margin);
		smallerMargin = getResources().getDimensionPixelOffset(
				R.dimen.smaller_margin);
		// Item height is the cell size minus two margins. Image width keeps a 48:75
		// width-to-height ratio, so a height of 120 gives 120 * 96 / 150 = 76.
		int itemHeight = size - smallerMargin - smallestMargin;
		int imageWidth = itemHeight * (48 * 2) / (75 * 2);
		// Converts the pixel height back by density and quarters it, because setTextSize(float)
		// takes sp. For example, 120 px at density 3 gives 10.
		textSize = (int) ((itemHeight) / FmTmApplication.getInstance()
				.getDensity() / 4f);
		layoutParamsScorePoint = new RelativeLayout.LayoutParams(imageWidth,
				itemHeight);
		layoutParamsScorePoint.setMargins(0, smallestMargin, smallerMargin,
				smallerMargin);
		layoutParamsScorePoint.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layoutParamsScorePoint.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);// 对齐
		// 只有积分的格子为正方形
		layoutParamsScore = new RelativeLayout.LayoutParams(
				imageWidth, imageWidth);
		layoutParamsScore.setMargins(0, smallestMargin, smallerMargin,
				smallerMargin);
		layoutParamsScore.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layoutParamsScore.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);// 对齐
		// The Handler must exist before initView wires the button, because request callbacks post
		// to it.
		initHandler();
		initView();
	}

	@Override
	public void changeSkin() {
		// Relies on initView having already assigned signLayout.
		signLayout.setBackgroundColor(Color.parseColor(GlobalSkin
				.getInstance().getSkin().welfareUserInfoBg));// 积分头布局
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("score", score);
		outState.putInt("checkinCnt", checkInCnt);
		outState.putInt("checkinScore", checkinScore);
		outState.putInt("checkinPoints", checkinPoints);
		outState.putInt("checkinToday", checkinToday);
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			back();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Sets RESULT_OK with point and score only when signToday is true. Otherwise it exits without
	 * setting a result.
	 */
	private void back() {
		if (signToday) {
			Intent intent = new Intent();
			intent.putExtra("point", point);
			intent.putExtra("score", score);
			this.setResult(RESULT_OK, intent);
		}
		exit();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mQueue.stop();
	}

	// 初始化handler
	private void initHandler() {
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Dismissing also fires the dismiss listener set in httpPost, which cancels
				// "checkin" requests, but by this point the request has already answered.
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				// what 1 comes from onError, and what 2 comes from onSuccess carrying the response
				// JSON as a String.
				switch (msg.what) {
				case 1:// 签到失败
					// An online failure shows a generic sign-failure toast, and offline shows the
					// offline-mode notice instead.
					if (FmTmApplication.getInstance().getNetworkState() == FmTmApplication.NETWORK_ON) {
						Toast.makeText(SignActivity.this,
								getString(R.string.sign_fail),
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(SignActivity.this,
								getString(R.string.home_offline_mode),
								Toast.LENGTH_SHORT).show();
					}
					break;
				case 2:// 签到请求返回
					String result = (String) msg.obj;
					SignEntity signEntity = JSON.parseObject(result,
							SignEntity.class);
					// resCode 0 means success. Any other code shows the server's errmsg and leaves
					// every field unchanged.
					if (signEntity.getResCode() == 0) {
						FmTmApplication.getInstance().resetScoreAndPoint();
						signToday = true;
						// Only the text changes and the button stays clickable, so repeat clicks
						// are stopped by the signToday check in the listener.
						signBtn.setText(getString(R.string.sign_today));
						point = signEntity.getPoints();
						score = signEntity.getScore();
						pointTv.setText(String.format(
								getString(R.string.sign_point), score));
						// Shows checkInCnt + 1 before incrementing, so the label and the grid
						// redrawn below both use the new count. For example, 9 becomes 10 and the
						// cell at position 9 fills.
						checkDaysTv.setText(String.format(
								getString(R.string.sign_days),
								checkInCnt + 1));
						checkInCnt ++;
						if(adapter != null){
							adapter.notifyDataSetChanged();
						}
						Toast.makeText(SignActivity.this,
								getString(R.string.sign_succ),
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(SignActivity.this,
								signEntity.getErrmsg(), Toast.LENGTH_SHORT)
								.show();
					}
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}
		};
	}

	private void initView() {
		signLayout = (RelativeLayout) findViewById(R.id.rlayout_sign);
		signLayout.setBackgroundColor(Color.parseColor(GlobalSkin
				.getInstance().getSkin().welfareUserInfoBg));// 积分头布局
		pointTv = (TextView) findViewById(R.id.text_sign_point);// 积分
		pointTv.setText(String.format(getString(R.string.sign_point), score));
		checkDaysTv = (TextView) findViewById(R.id.text_sign_days);// 累计签到天数
		checkDaysTv.setText(String.format(getString(R.string.sign_days),
				checkInCnt));
		signBtn = (Button) findViewById(R.id.btn_sign);// 签到按钮
		// Only the value 1 counts as already signed. Any other value, including the default 0,
		// attaches the click listener.
		if (checkinToday == 1) {//已签到
			signToday = true;
			signBtn.setText(getString(R.string.sign_today));
			signBtn.setClickable(false);
		} else {//未签到
			signToday = false;
			signBtn.setText(getString(R.string.sign_now));
			signBtn.setClickable(true);
			signBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (!signToday) {
						httpPost();
					}
				}
			});
		}

		grid = (GridInScroll) findViewById(R.id.grid);
		adapter = new SignAdapter();
		grid.setAdapter(adapter);
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	// 签到接口
	private void httpPost() {
		// A one-field JSON object with the user id inserted unquoted.
		String json = "{\"fmUid\":" + FmTmApplication.getInstance().getUserFmuid()
				+ "}";
		// Ties cancellation to the dialog: closing the progress dialog cancels every queued
		// request tagged "checkin".
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				mQueue.cancelAll("checkin");
			}
		});
		ByteJsonRequest request = new ByteJsonRequest(this, "checkin", json,
				FmTmApplication.getInstance().getFMUtil(), 100,
				new Listener<JSONObject>() {
					@Override
					public void onPreExecute() {
						super.onPreExecute();
						// Shows the progress dialog once per request, and handleMessage dismisses
						// it on either outcome.
						if (!SignActivity.this.dialog.isShowing()) {
							SignActivity.this.dialog.show();
						}
					}

					@Override
					public void onSuccess(JSONObject obj) {
						handler.obtainMessage(2, obj.toString()).sendToTarget();
					}

					@Override
					public void onError(FMutilsError error) {
						super.onError(error);
						handler.sendEmptyMessage(1);
					}

				});
		// The tag must match the one passed to cancelAll in the dismiss listener.
		request.setTag("checkin");
		request.setForceUpdate(true);
		mQueue.add(request);
	}

	// 签到表格布局的Adapter
	private class SignAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// 35 cells make five rows of seven, but only positions 0 to 29 get content and the
			// last five stay blank.
			return 35;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh view is inflated on every call and convertView is ignored, so each cell is
			// built from scratch with the shared layout params.
			View itemView = View.inflate(SignActivity.this, R.layout.item_sign, null);
			AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, size);
			itemView.setLayoutParams(layoutParams);
			TextView orderTv = (TextView) itemView.findViewById(R.id.text_order);
			RelativeLayout rlayout = (RelativeLayout) itemView
					.findViewById(R.id.rlayout);
			ImageView image = (ImageView) itemView.findViewById(R.id.image_sign);
			TextView scoreText = (TextView) itemView.findViewById(R.id.text_score);
			TextView pointText = (TextView) itemView.findViewById(R.id.text_point);
			if (position < 30) {
				orderTv.setText((position + 1) + "");
				orderTv.setTextSize(textSize);
				// Counts filled cells within the current 30-day cycle. 45 check-ins give 15, an
				// exact multiple such as 60 gives a full 30, and 0 gives 0.
				int currentDays = checkInCnt % 30;
				if(currentDays == 0){
					if(checkInCnt >= 30){
						currentDays = 30;
					}
				}
				// Positions before currentDays get the signed images. Positions 9, 19 and 29 (days
				// 10, 20 and 30) use the taller layout and also show checkinPoints, while other
				// cells show only checkinScore.
				if (position < currentDays) {
					if (position == 9 || position == 19 || position == 29) {
						rlayout.setLayoutParams(layoutParamsScorePoint);
						image.setImageResource(R.mipmap.sign_score_point);
						scoreText.setText("+" + checkinScore);
						scoreText.setTextSize(textSize);
						pointText.setText(checkinPoints + "");
						pointText.setTextSize(textSize);
					} else {
						rlayout.setLayoutParams(layoutParamsScore);
						image.setImageResource(R.mipmap.sign_score);
						scoreText.setText("+" + checkinScore);
						scoreText.setTextSize(textSize);
					}
				} else {
					if (position == 9 || position == 19 || position == 29) {
						rlayout.setLayoutParams(layoutParamsScorePoint);
						image.setImageResource(R.mipmap.not_sign_score_point);
						scoreText.setText("+" + checkinScore);
						scoreText.setTextSize(textSize);
						pointText.setText(checkinPoints + "");
						pointText.setTextSize(textSize);
					} else {
						rlayout.setLayoutParams(layoutParamsScore);
						image.setImageResource(R.mipmap.not_sign_score);
						scoreText.setText("+" + checkinScore);
						scoreText.setTextSize(textSize);
					}
				}
			}
			return itemView;
		}
	}
}
