/*
 * Lets the user rate a goods item and write a comment, then posts both as JSON to the
 * "commentSubmit" address. onCreate reads the launch extras and the user id from FmTmApplication,
 * and initLayout refills the text and the rating from the draft the application keeps. Every
 * submit path (button, menu item) goes through commit(), which checks the text before httpPost()
 * queues the request. Leaving by back, home or the back button runs exit(), which saves the draft
 * text and grade to the application. After a successful post, exitSucc() clears the field, and the
 * JSON result is sent to other screens' static handlers when "from" is 7 or 8.
 */
package com.albetra.parity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.Mobi.fmutils.FMutils;
import com.android.Mobi.fmutils.FMutilsError;
import com.android.Mobi.fmutils.Listener;
import com.android.Mobi.fmutils.RequestQueue;
import com.android.Mobi.fmutils.cache.SelfImageoader;
import com.android.Mobi.fmutils.image.NetworkImageView;
import com.android.Mobi.fmutils.request.JsonObjectRequest;
import com.android.Mobi.fmutils.toolbox.BitmapLoader;
import com.android.Mobi.fmutils.toolbox.ImageLoader;
import com.albetra.BaseActionBarActivity;
import com.albetra.FmTmApplication;
import com.albetra.R;
import com.albetra.util.DialogUtils;
import com.albetra.view.CustomDialog;
import com.albetra.view.FMToast;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class FMCommentActivity extends BaseActionBarActivity implements View.OnClickListener {
	private float density = FmTmApplication.getInstance().getFMUtil().getDisplayMetrics().density;
	private NetworkImageView image;
	private EditText input;
	private CharSequence temp;
	/**
	 * Star count sent as "grade"; the default of 5 is replaced in initLayout by the grade stored
	 * in the application.
	 */
	private int stars = 5;
	private String goodsId;
	private int from;
	private String imageUrl;
	private String goodsName;
	/**
	 * 0 means no logged-in user; httpPost then leaves the "fmUid" field out of the body.
	 */
	private int fmUid = 0;
	private TextView numText;
	private ImageLoader loader;
	private BitmapLoader cacheLoader;
	private RequestQueue mQueue;
	private Bitmap imageBitmap = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comment);
		// This queue belongs to this activity and is stopped in onDestroy.
		mQueue = FMutils.newRequestQueue(this);
		loader = new SelfImageoader(mQueue, null);
		cacheLoader = FmTmApplication.getInstance().getLoader();
		FmTmApplication.getInstance().addActivity(this);
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.main);

		// With no start entity, fmUid stays 0 and the comment is posted without a user id.
		if (FmTmApplication.getInstance().getStartEntity() != null) {
			fmUid = FmTmApplication.getInstance().getStartEntity().getUserInfo().getFmuid();
		}

		Intent intent = getIntent();
		// Defaults to -1 when the extra is missing; after a successful post only 7 and 8 notify
		// other screens.
		from = intent.getIntExtra("from", -1);
		imageUrl = intent.getStringExtra("imageUrl");
		goodsId = intent.getStringExtra("goodsId");
		goodsName = intent.getStringExtra("goodsName");

		initLayout();
		setMiddleView(FmTmApplication.getInstance().getMiddleTextInActionBar(getString(R.string.FMCommentActivity_title)));
	}

	private void initLayout() {
		Button back = (Button) findViewById(R.id.back);

		Button commit = (Button) findViewById(R.id.commit);
		commit.setOnClickListener(this);

		image = (NetworkImageView) findViewById(R.id.image);
		TextView name = (TextView) findViewById(R.id.name);
		numText = (TextView) findViewById(R.id.num);
		input = (EditText) findViewById(R.id.input);
		// Restores the draft text that exit() saved the last time this screen was left.
		if (!TextUtils.isEmpty(FmTmApplication.getInstance().getCommentText())) {
			input.setText(FmTmApplication.getInstance().getCommentText());
		}

		// 根据屏幕大小决定字体大小
		int screenWidth = FmTmApplication.getInstance().getScreenWidth();
		// Forces 14sp for widths of 1080px or more, or exactly 540px; other widths keep the size
		// from the layout.
		if (screenWidth >= 1080 || screenWidth == 540) {
			name.setTextSize(14f);
		}
		image.setDefaultImageResId(R.drawable.wares_loading);
		// The loading placeholder is set first; with no URL it is replaced by the failure drawable
		// and no image request is made.
		if (TextUtils.isEmpty(imageUrl)) {
			image.setDefaultImageResId(R.drawable.wares_load_fail);
		} else {
			image.setImageUrl(imageUrl, loader);
		}
		name.setText(goodsName);

		input.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				temp = s;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String str = input.getText().toString();
				int length = str.length();
			}
		});

		input.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Returning true marks a send action or an Enter key as handled, so neither starts
				// a submit here.
				if (actionId == EditorInfo.IME_ACTION_SEND || ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
					return true;
				}
				return false;
			}
		});

		final RatingBar grade = (RatingBar) findViewById(R.id.star);
		stars = FmTmApplication.getInstance().getGrade();
		grade.setRating(stars);
		grade.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
				// A rating of 0 is clamped to 1; setRating(1) fires this listener again with 1,
				// which takes the else branch and sets stars to 1.
				if (rating <= 0) {
					stars = 1;
					grade.setRating(1);
				} else {
					// The cast drops any fraction, e.g. 3.5 gives 3.
					stars = (int) rating;
				}
			}
		});
	}

	private void httpPost() {
		String content;
		// Only the message goes through JSONObject.quote, which escapes it and adds the quotes.
		// Example: goodsId 123, 4 stars, text hi, no user gives
		// {"goodsId":"123","grade":4,"message":"hi"}.
		if (fmUid == 0) {
			content = "{\"goodsId\":\"" + goodsId + "\"," + "\"grade\":" + stars + "," + "\"message\":" + JSONObject.quote(input.getText().toString()) + "}";
		} else {
			content = "{\"goodsId\":\"" + goodsId + "\"," + "\"grade\":" + stars + "," + "\"message\":" + JSONObject.quote(input.getText().toString()) + "," + "\"fmUid\":" + fmUid + "}";
		}
		JsonObjectRequest request = new JsonObjectRequest(FMutils.PostUrlContent(FMCommentActivity.this, "commentSubmit", FmTmApplication.getInstance().getFMUtil()), content,
				new Listener<JSONObject>() {
					@Override
					public void onSuccess(JSONObject response) {
						// Cancels any other request carrying the same tag that is still queued.
						mQueue.cancelAll("FMCommentActivity_post");
						String errmsg = "";
						try {
							// A missing resCode, or a missing errmsg when the code is not 0,
							// throws JSONException and ends in the failure toast and exit().
							int code = response.getInt("resCode");
							if (code != 0) {
								errmsg = response.getString("errmsg");
							}
							if (code == 0) {
								final JSONObject jsonObject = response.optJSONObject("resContent");
								if (jsonObject != null) {
									// The dialog cannot be cancelled, so the user must tap OK;
									// exitSucc() runs before the handlers get the result.
									CustomDialog dialog = new CustomDialog(FMCommentActivity.this);
									dialog.setCancelable(false);
									dialog.setMessage(getString(R.string.FMCommentActivity_comment_ok));
									dialog.setLeftButton(getString(R.string.ok), new CustomDialog.OnLeftClickListener() {
										@Override
										public void onClickListener() {
											exitSucc();
											// Code 2717 carries resContent to
											// FMComparePriceActivity; from 8 also sends code 5 to
											// FMFrindCommentActivity, but only when that handler
											// exists.
											if (from == 8) {
												Message msg = new Message();
												msg.what = 2717;
												msg.obj = jsonObject;
												FMComparePriceActivity.mHandler.sendMessage(msg);
												Message msg1 = new Message();
												msg1.what = 5;
												msg1.obj = jsonObject;
												if (FMFrindCommentActivity.mHandler != null) {
													FMFrindCommentActivity.mHandler.sendMessage(msg1);
												}
											} else if (from == 7) {
												Message msg = new Message();
												msg.what = 2717;
												msg.obj = jsonObject;
												FMComparePriceActivity.mHandler.sendMessage(msg);
											}
										}
									});
									dialog.show();
								} else {
									FMToast.makeText(FMCommentActivity.this, getString(R.string.FMCommentActivity_comment_fail), Toast.LENGTH_SHORT).show();
									exit();
								}
							} else if (code == 99) {
								CustomDialog dialog = new CustomDialog(FMCommentActivity.this);
								dialog.setCancelable(false);
								dialog.setMessage(getString(R.string.client_data_error));
								dialog.setLeftButton(getString(R.string.i_know), new CustomDialog.OnLeftClickListener() {
									@Override
									public void onClickListener() {
										FmTmApplication.getInstance().exitAll();
									}
								});
								dialog.show();
							} else {
								FMToast.makeText(FMCommentActivity.this, errmsg, Toast.LENGTH_SHORT).show();
								exit();
							}

						} catch (JSONException e) {
							FMToast.makeText(FMCommentActivity.this, getString(R.string.FMCommentActivity_comment_fail), Toast.LENGTH_SHORT).show();
							exit();
						}
					}

					@Override
					public void onError(FMutilsError error) {
						super.onError(error);
						// On a network error the screen stays open with the text as it was, so the
						// user can submit again.
						mQueue.cancelAll("FMCommentActivity_post");
					}
				});
		// The tag ties this request to both cancelAll calls above.
		request.setTag("FMCommentActivity_post");
		request.setForceUpdate(true);
		mQueue.add(request);
	}

	/**
	 * Matches only non-empty strings made wholly of ASCII letters, digits and CJK ideographs from
	 * U+4E00 to U+9FA5.
	 */
	private boolean isLawful(String str) {
		// 中文、数字、英文大小写的正则表达式
		String regex = "^[A-Za-z0-9\u4e00-\u9fa5]+$";
		Pattern p = Pattern.compile(regex);
		return p.matcher(str).matches();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is routed through exit() so the draft is saved.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.commit:
			commit();
			break;

		case R.id.back:
			exit();
			break;
		default:
			break;
		}
	}

	private void commit() {
		String detail = input.getText().toString();
		// Empty text gives a prompt. More than 3 characters is required, and only the first
		// character is checked. Example: "abcd" is posted, "#abc" gets the first-character toast,
		// "ok" gets the too-short dialog.
		if (TextUtils.isEmpty(detail)) {
			FMToast.makeText(FMCommentActivity.this, getString(R.string.FMCommentActivity_input_comment), Toast.LENGTH_SHORT).show();
		} else if (detail.length() > 3) {
			if (isLawful(detail.substring(0, 1))) {
				httpPost();
			} else {
				FMToast.makeText(FMCommentActivity.this, getString(R.string.FMCommentActivity_first_limit), Toast.LENGTH_SHORT).show();
			}
		} else {
			DialogUtils.showTextTooLittleDialog(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Leaves through the application's exit(this) and not through this class's exit().
	 */
	private void exitSucc() {
		input.setText(null);
		stars = 5;
		FmTmApplication.getInstance().exit(this);
	}

	@Override
	public void exit() {
		// Non-empty text is saved as the draft and empty text clears it. The grade is written only
		// when it differs from the stored one.
		if (input.getText() != null && !TextUtils.isEmpty(input.getText())) {
			FmTmApplication.getInstance().setCommentText(input.getText().toString());
		} else {
			FmTmApplication.getInstance().setCommentText(null);
		}
		if (stars != FmTmApplication.getInstance().getGrade()) {
			FmTmApplication.getInstance().setGrade(stars);
		}
		super.exit();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops this activity's queue after the base class has been torn down.
		mQueue.stop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.comment, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays true for the items handled here; other items take the base class result.
		boolean result = true;
		int itemId = item.getItemId();
		switch (itemId) {
		case android.R.id.home:
			exit();
			break;

		case R.id.submit:
			commit();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	public void changeSkin() {
	}

}
