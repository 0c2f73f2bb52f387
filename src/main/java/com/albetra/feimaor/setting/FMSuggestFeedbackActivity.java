/*
 * Collects written feedback and a reply email and sends them to the server. onCreate sizes the
 * layout, sets the shared comment background, and stores a handler in the static uiHandler. It
 * also attaches SuggestTextWatcher, which is given the counter view. The commit button validates
 * the inputs, and only if every check passes does submit show a loading dialog and send the JSON
 * body to "feedback" through SuggestCallback.
 */
package com.albetra.feimaor.setting;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.albetra.common.net.HttpTask;
import com.albetra.feimaor.FeimaorApplication;
import com.albetra.feimaor.R;
import com.albetra.feimaor.util.BitmapLoader;
import com.albetra.feimaor.view.LoadingDialog;
import com.albetra.feimaor.view.ToastUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class FMSuggestFeedbackActivity extends Activity implements View.OnClickListener {

	EditText suggestInput;

	private EditText emailInput;

	LoadingDialog submitDialog;

	CharSequence pendingText;

	HttpTask request;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.suggest_feedback);
		FeimaorApplication.getInstance().addActivity(this);
		RelativeLayout main = (RelativeLayout) findViewById(R.id.main);
		int width = FeimaorApplication.getInstance().getScreenWidth();
		int height = FeimaorApplication.getInstance().getScreenHeight();
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
		main.setLayoutParams(lp);
		BitmapLoader bl = FeimaorApplication.getInstance().getBitmapLoader();
		int bgWidth = FeimaorApplication.getInstance().getScreenWidth();
		FeimaorApplication.getInstance().getScreenHeight();
		Bitmap bm = bl.loadBitmap(R.drawable.comment_bg, bgWidth);
		main.setBackgroundDrawable(new BitmapDrawable(bm));

		// Static field declared further down; each onCreate replaces it with a handler for the
		// newest instance.
		uiHandler = new SuggestHandler(this);

		Button back = (Button) findViewById(R.id.back);
		Button commit = (Button) findViewById(R.id.commit);
		commit.setOnClickListener(this);
		back.setOnClickListener(this);

		TextView num = (TextView) findViewById(R.id.num);
		suggestInput = (EditText) findViewById(R.id.input);
		emailInput = (EditText) findViewById(R.id.email);
		suggestInput.addTextChangedListener(new SuggestTextWatcher(this, num));
	}

	/**
	 * The loading dialog is shown before the request starts, and SuggestDismissListener is told
	 * when it closes. The same JSON string is passed as both the parameters and the request key.
	 */
	final void submit() {
		submitDialog = new LoadingDialog(this);
		submitDialog.show();
		submitDialog.setOnDismissListener(new SuggestDismissListener(this));
		JSONObject json;
		try {
			json = new JSONObject();
			json.put("detail", suggestInput.getText().toString());
			json.put("email", emailInput.getText().toString());
		} catch (JSONException e) {
			return;
		}
		request = new SuggestCallback(this, this, FeimaorApplication.getInstance().getServerAddress(), FeimaorApplication.getInstance().getClientInfo());
		request.execute("feedback", json.toString(), json.toString(), true);
	}

	public static Handler uiHandler;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			FeimaorApplication.getInstance().removeActivity(this);
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.back:
			FeimaorApplication.getInstance().removeActivity(this);
			break;
		case R.id.commit:
			// Checks run in a fixed order and stop at the first failure: empty suggestion, empty
			// email, email pattern, suggestion length, then the first character.
			String s = suggestInput.getText().toString();
			if (s.equals("")) {
				ToastUtil.makeText(this, getString(R.string.FMSuggestFeedbackActivity_input_suggest), 0).show();
			} else if (emailInput.getText().toString().equals("")) {
				ToastUtil.makeText(this, getString(R.string.FMSuggestFeedbackActivity_input_email), 0).show();
			} else {
				{
					String email = emailInput.getText().toString();
					// The pattern takes letters, digits, underscore, dash or dot before the @.
					// After it come dotted domain labels or a bracketed numeric prefix, ending in
					// 2–4 letters or 1–3 digits.
					Pattern emailPattern = Pattern.compile("^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$");
					Matcher emailMatcher = emailPattern.matcher(email);
					if (!emailMatcher.matches()) {
						ToastUtil.makeText(this, getString(R.string.FMSuggestFeedbackActivity_email_limit), 0).show();
					} else {
						// At least three characters are needed, so a two-character suggestion gets
						// the length toast.
						if (s.length() > 2) {
							// Only the first character is tested. It must be a letter, a digit or
							// a common CJK ideograph, so "!abc" is rejected while "a!!" passes.
							String sss = s.substring(0, 1);
							Pattern r = Pattern.compile("^[A-Za-z0-9\u4e00-\u9fa5]+$");
							Matcher m = r.matcher(sss);
							if (!m.matches()) {
								ToastUtil.makeText(this, getString(R.string.FMSuggestFeedbackActivity_input_limit), 0).show();
							} else {
								submit();
							}
						  } else {
							  ToastUtil.makeText(this, getString(R.string.FMSuggestFeedbackActivity_suggest_limit), 0).show();
						  }
					}
				}
			}
			break;
		default:
			break;
		}
	}

	final void close() {
		FeimaorApplication.getInstance().removeActivity(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the comment background that onCreate took from the shared BitmapLoader.
		FeimaorApplication.getInstance().getBitmapLoader().releaseBitmap(R.drawable.comment_bg);
	}

}
