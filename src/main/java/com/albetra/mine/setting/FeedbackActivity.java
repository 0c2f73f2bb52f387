/*
 * Collects feedback text and an email address, validates them, and posts them as a JSON body to
 * the "feedback" endpoint through an FMutils request queue. The release menu item runs check() and
 * then httpPost(). The request's listener shows the progress dialog before sending and passes the
 * outcome as a message to a Handler. That handler dismisses the dialog, then either calls exit()
 * on a zero resCode or shows a toast. The JSON body string is also the request tag, so dismissing
 * the dialog cancels that request.
 */
package com.albetra.mine.setting;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.Mobi.fmutils.FMutils;
import com.android.Mobi.fmutils.FMutilsError;
import com.android.Mobi.fmutils.Listener;
import com.android.Mobi.fmutils.RequestQueue;
import com.android.Mobi.fmutils.request.JsonObjectRequest;
import com.albetra.BaseActionBarActivity;
import com.albetra.FmTmApplication;
import com.albetra.R;
import com.albetra.util.TextVerifyUtil;
import com.albetra.view.ProgressDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends BaseActionBarActivity {

	private EditText feedback;
	private EditText email;
	private ProgressDialog dialog;
	private RequestQueue mQueue;
	private Handler handler;
	/**
	 * Message codes that the request listener sends and the handler's switch matches on.
	 */
	private final int HTTPSUCC = 0;
	private final int ERROR = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		setMiddleView(FmTmApplication.getInstance().getMiddleTextInActionBar(getString(R.string.feedback)));
		dialog = new ProgressDialog(this);
		initHandler();
		initView();
	}

	private void initHandler() {
		// Built during onCreate, so this handler is bound to the main looper and its toasts and
		// dismiss calls run on the UI thread.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				switch (msg.what) {
				case HTTPSUCC:
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
					// Starts at -1 so a reply without a readable integer resCode is handled as a
					// failure, not a success.
					int resCode = -1;
					JSONObject json = (JSONObject) msg.obj;
					try {
						resCode = json.getInt("resCode");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (resCode != 0) {
						String errmsg = null;
						try {
							errmsg = json.getString("errmsg");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// A missing or empty errmsg leaves the failure silent apart from the
						// dismissed dialog.
						if (!TextUtils.isEmpty(errmsg)) {
							Toast.makeText(FeedbackActivity.this, errmsg, Toast.LENGTH_SHORT).show();
						}
					} else {
						exit();
					}
					break;
				case ERROR:
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
					// The network state only picks which toast to show; either way the form stays
					// open for another try.
					if (FmTmApplication.getInstance().getNetworkState() == FmTmApplication.NETWORK_ON) {
						Toast.makeText(FeedbackActivity.this, "提交失败", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(FeedbackActivity.this, getString(R.string.home_offline_mode), Toast.LENGTH_SHORT).show();
					}
					break;
				default:
					break;
				}
			}
		};
	}

	private void initView() {
		feedback = (EditText) findViewById(R.id.et_feedback);
		email = (EditText) findViewById(R.id.et_email);
		mQueue = FMutils.newRequestQueue(this);
		// Returning true for the Send action or an Enter key consumes the event, so the keyboard
		// action does nothing; sending happens only through the release menu item.
		feedback.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				if (actionId == EditorInfo.IME_ACTION_SEND) {
					return true;
				}
				if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					return true;
				}
				return false;
			}
		});

	}

	@Override
	public void changeSkin() {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_feedback, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_release) {
			if (check()) {
				httpPost();
			}
			// Returns true whether or not validation passed, so this item never reaches the
			// superclass.
			return true;
		}
		if (id == android.R.id.home) {
			exit();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Rules run in order, and the first failure shows its toast and returns false: feedback
	 * non-empty, at most 500 characters after trimming (501 fails), email non-empty, then email
	 * format per TextVerifyUtil.
	 */
	private boolean check() {
		String feedbackText = feedback.getText().toString().trim();
		String emailText = email.getText().toString().trim();
		if (TextUtils.isEmpty(feedbackText)) {
			Toast.makeText(this, getString(R.string.can_not_be_null), Toast.LENGTH_SHORT).show();
			return false;
		} else if (feedbackText.length() > 500) {
			Toast.makeText(this, "超出了500字", Toast.LENGTH_SHORT).show();
			return false;
		} else if (TextUtils.isEmpty(emailText)) {
			Toast.makeText(this, getString(R.string.FMCreateResultActivity_email_addr_empty), Toast.LENGTH_SHORT).show();
			return false;
		} else if (!TextVerifyUtil.isEmail(emailText)) {
			Toast.makeText(this, getString(R.string.FMCreateResultActivity_email_addr_error), Toast.LENGTH_SHORT).show();
			return false;
		} else {
			return true;
		}
	}

	private void httpPost() {
		// JSONObject.quote escapes quotes and backslashes, so feedback such as say "hi" is
		// embedded as "say \"hi\"" and the body stays valid JSON.
		final String content = "{\"detail\":" + JSONObject.quote(feedback.getText().toString().trim()) + ",\"email\":" + JSONObject.quote(email.getText().toString().trim()) + "}";
		// Replaced on each post; any dismissal, including the one done in the handler, calls
		// cancelAll with this post's tag.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				mQueue.cancelAll(content);
			}
		});
		JsonObjectRequest jRequest = new JsonObjectRequest(this,
				"feedback", content, FmTmApplication.getInstance()
						.getFMUtil(), new Listener<JSONObject>() {

					@Override
					public void onPreExecute() {
						super.onPreExecute();
						if (!dialog.isShowing()) {
							dialog.show();
						}
					}

					@Override
					public void onSuccess(JSONObject obj) {
						handler.obtainMessage(HTTPSUCC, obj).sendToTarget();
					}

					@Override
					public void onError(FMutilsError error) {
						super.onError(error);
						handler.sendEmptyMessage(ERROR);
					}
				});
		// The tag must equal content for the dismiss listener's cancelAll to find this request.
		jRequest.setTag(content);
		jRequest.setForceUpdate(true);
		mQueue.add(jRequest);

	}

}
