/*
 * Collects one or two user inputs for a gift exchange and posts them to the server. onCreate reads
 * an ExchangeInfo from the intent's "data" extra, lays out the page, and hides the second field
 * when its label is empty. On submit, onClick checks each shown field with validateInput. Only
 * when every check passes does submitExchange build a JSON body and queue an HttpRequest that
 * reports to SubmitCallback. The request queue created in onCreate is stopped in onDestroy.
 */
package com.albetra.feimaor.function;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.Mobi.fmutils.RequestManager;
import com.android.Mobi.fmutils.RequestUrlBuilder;
import com.android.Mobi.fmutils.http.HttpRequest;
import com.android.Mobi.fmutils.image.ApiRequest;
import com.albetra.feimaor.FeimaorApplication;
import com.albetra.feimaor.R;
import com.albetra.feimaor.model.ExchangeInfo;
import com.albetra.feimaor.view.LoadingDialog;
import com.albetra.feimaor.view.ToastUtil;

import org.json.JSONObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 提交交换请求的类
 */
@SuppressWarnings("deprecation")
public class FMExchangeActivity extends Activity implements View.OnClickListener {

	/**
	 * All labels, ids and required flags are copied from this object in onCreate, while the input
	 * types are read from it again on each submit.
	 */
	private ExchangeInfo exchangeInfo; // 从Intent中获得

	private int typeId;

	private String exchangeId;

	private String firstLabel;

	private String secondLabel;

	private String para1; // 第一个文本框的内容

	/**
	 * para1 and para2 are set only by onClick on submit. para2 stays null when there is no second
	 * field, so submitExchange leaves it out of the body.
	 */
	private String para2;

	private EditText amountInput; // 第一个文本框

	private EditText secondInput; // 第二个文本框

	/**
	 * validateInput treats 0 as mandatory, so an empty field fails; any other value lets the field
	 * be left empty.
	 */
	private int firstRequired;

	private int secondRequired;

	RequestManager requestQueue; // 请求入口

	private ApiRequest bitmapCache;

	private int screenHeight = FeimaorApplication.getInstance().getAppResources().getDisplayMetrics().heightPixels;

	private int screenWidth = FeimaorApplication.getInstance().getAppResources().getDisplayMetrics().widthPixels;

	private float screenDensity = FeimaorApplication.getInstance().getAppResources().getDisplayMetrics().density;

	/**
	 * Every onCreate assigns a new ExchangeHandler here, so this static field refers to the most
	 * recently created instance.
	 */
	public static Handler handler;

	LoadingDialog loadingDialog;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.function_exchange_layout);
		this.requestQueue = RequestUrlBuilder.newRequestQueue(FMExchangeActivity.this);
		this.bitmapCache = FeimaorApplication.getInstance().getBitmapCache();

		int contentViewStartY = FeimaorApplication.getInstance().getStatusBarHeight(this);
		FeimaorApplication.getInstance().addActivity(this);
		LinearLayout contentView = (LinearLayout) findViewById(R.id.ll_relativeLayout);
		// The content area spans the screen width and the screen height minus the status bar; for
		// example, 1920 - 75 = 1845 pixels tall.
		contentView.setLayoutParams(
				new RelativeLayout.LayoutParams(screenWidth, screenHeight - contentViewStartY));
		RelativeLayout titleLayout = (RelativeLayout) findViewById(R.id.ll_headerLayout);
		Bitmap contentBackground = this.bitmapCache.getScaledResourceBitmap(R.drawable.background2, screenWidth, screenHeight);
		if(contentBackground != null) { // 设置页面背景图片
			@SuppressWarnings("deprecation")
			BitmapDrawable background = new BitmapDrawable(contentBackground);
			contentView.setBackgroundDrawable(background);
		}
		Bitmap titleBackground = this.bitmapCache.getResourceBitmap(R.drawable.titlebg);
		if(titleBackground != null) { // 设置标题背景
			@SuppressWarnings("deprecation")
			BitmapDrawable titleBackgroundDrawable = new BitmapDrawable(titleBackground);
			titleLayout.setBackgroundDrawable(titleBackgroundDrawable);
		}

		handler = new ExchangeHandler(FMExchangeActivity.this);

		Intent intent = getIntent();
		// 获得ExchangeInfo对象
		exchangeInfo = (ExchangeInfo) intent.getSerializableExtra("data");
		// 获得第一个文本框的标签名称
		firstLabel = exchangeInfo.getFirstLabel();
		// 获得第二个文本框的标签名称
		secondLabel = exchangeInfo.getSecondLabel();
		// 获得交换类型
		typeId = exchangeInfo.getTypeId();
		// 获得交换id
		exchangeId = exchangeInfo.getExchangeId();
		// 获得第一个文本框是否为必填
		firstRequired = exchangeInfo.getFirstRequired();
		// 获得第二个文本框是否为必填
		secondRequired = exchangeInfo.getSecondRequired();

		// 礼品名称
		TextView giftNameText = (TextView) findViewById(R.id.ll_giftName);
		// 第一个文本框标签
		TextView firstLabelText = (TextView) findViewById(R.id.ll_amountTitle);
		// 第二个文本框标签
		TextView secondLabelText = (TextView) findViewById(R.id.ll_phoneTitle);
		// 第一个文本框
		amountInput = (EditText) findViewById(R.id.ll_amountInput);
		// 第二个文本框
		secondInput = (EditText) findViewById(R.id.ll_phoneInput);
		// 第二个文本框标签上方的视图
		TextView phoneTitle = (TextView) findViewById(R.id.ll_couponInput);
		// 提交按钮
		Button submitButton = (Button) findViewById(R.id.ll_submit);
		// 返回按钮
		Button backButton = (Button) findViewById(R.id.ll_back);

		submitButton.setOnClickListener(this);
		backButton.setOnClickListener(this);

		// 设置礼品名称
		giftNameText.setText(exchangeInfo.getGiftName());
		// 设置第一个文本框标签
		firstLabelText.setText(firstLabel + ":");
		// 如果第二个文本框标签不为空，将其显示出来
		if(!TextUtils.isEmpty(secondLabel)) {
			// 设置第二个文本框标签
			secondLabelText.setText(secondLabel + ":");
			// With two labels, both get 74×44 dp, converted to pixels by the screen density
			// (148×88 at density 2.0). The label with the shorter text is then aligned left and
			// right to the other one; when the lengths are equal, the first label aligns to the
			// second.
			RelativeLayout.LayoutParams firstTitleParam = new RelativeLayout.LayoutParams(
					(int)(screenDensity * 74), (int)(screenDensity * 44)); // 动态设置第一个文本框标题的宽
			RelativeLayout.LayoutParams secondTitleParam = new RelativeLayout.LayoutParams(
					(int)(screenDensity * 74), (int)(screenDensity * 44)); // 动态设置第二个文本框标题的宽
			firstTitleParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			secondTitleParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			// The second label is placed below the view that sits between the two fields.
			secondTitleParam.addRule(RelativeLayout.BELOW, R.id.ll_couponInput);
			if(firstLabel.length() > secondLabel.length()) {
				secondTitleParam.addRule(RelativeLayout.ALIGN_LEFT, R.id.ll_amountTitle);
				secondTitleParam.addRule(RelativeLayout.ALIGN_RIGHT, R.id.ll_amountTitle);
			} else {
				firstTitleParam.addRule(RelativeLayout.ALIGN_LEFT, R.id.ll_phoneTitle);
				firstTitleParam.addRule(RelativeLayout.ALIGN_RIGHT, R.id.ll_phoneTitle);
			}
			firstLabelText.setLayoutParams(firstTitleParam);
			secondLabelText.setLayoutParams(secondTitleParam);
		} else {
			// 将该视图隐藏
			phoneTitle.setVisibility(View.GONE);
			// 将第二个文本框标签隐藏
			secondLabelText.setVisibility(View.GONE);
			// 将第二个文本框隐藏
			secondInput.setVisibility(View.GONE);
		}
	}

	/**
	 * The body is concatenated by hand: typeId goes in as a bare number, exchangeId in quotes, and
	 * each non-empty parameter is escaped by JSONObject.quote. For typeId 3, exchangeId A1, para1
	 * 138 and no para2, the body is {"typeid":3,"exchangeid":"A1","para1":"138"}.
	 */
	final void submitExchange() {
		// 创建动画对话框
		this.loadingDialog = new LoadingDialog(FMExchangeActivity.this);

		// 拼接请求数据
		String jsonStr = "{\"typeid\":" + typeId + ",\"exchangeid\":\"" + exchangeId + "\"";
		if(!TextUtils.isEmpty(para1)) {
			jsonStr = jsonStr + ",\"para1\":" + JSONObject.quote(para1);
		}
		if(!TextUtils.isEmpty(para2)) {
			jsonStr = jsonStr + ",\"para2\":" + JSONObject.quote(para2);
		}
		jsonStr = jsonStr + "}";

		// 创建请求对象
		HttpRequest request = new HttpRequest(
				FMExchangeActivity.this,
				"exchange",
				jsonStr,
				FeimaorApplication.getInstance().getAppResources(),
				new SubmitCallback(FMExchangeActivity.this)
		);
		// 设置请求标志
        request.setTag((Object)"EXA_post");
        request.prepare();
        // 使请求入队
        requestQueue.add(request);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.ll_back: // 执行返回操作
				FeimaorApplication.getInstance().finishActivity(FMExchangeActivity.this);
				break;
			// The second field is read and checked only after the first passes, so a tap shows at
			// most one error toast.
			case R.id.ll_submit: // 执行提交操作
				// 获得第一个文本框的内容
				para1 = amountInput.getText().toString();
				// 验证第一个文本框的输入是否正确
				if(validateInput(para1, exchangeInfo.getFirstType(), firstRequired)) {
					// 验证成功
					if(TextUtils.isEmpty(secondLabel)) {
						// 如果没有第二个文本框
						submitExchange();
					} else {
						// 获得第二个文本框的内容
						para2 = secondInput.getText().toString();
						// 验证第二个文本框的输入是否正确
						if(validateInput(para2, exchangeInfo.getSecondType(), secondRequired)) {
	                		// 验证成功，提交本次交换
							submitExchange();
	                	}
					}
				}
				break;
		}
	}

	/**
	 * 验证用户在文本框中的输入
	 */
	private boolean validateInput(String content, int contentType, int required) {
		// An empty input fails only when required is 0; otherwise it passes without any format
		// check.
		if(TextUtils.isEmpty(content)) {
			// 如果内容为空
			if(required == 0) {
				// 如果是必填
				ToastUtil.makeText(FMExchangeActivity.this, getString(R.string.exchange_toast3), 0).show();
				return false;
			} else {
				// 如果是选填
				return true;
			}
		}
		// A contentType outside 1 to 4 matches no case, so any non-empty input passes.
		boolean isValidContent = true;
		switch(contentType) {
			case 1: // 数字类型
				isValidContent = isNumeric(content);
				if(!isValidContent) {
					// 如果输入内容不合法
					ToastUtil.makeText(FMExchangeActivity.this, getString(R.string.exchange_toast1), 0).show();
					return false;
				}
				break;
			// The input must be one or more ASCII letters or digits with nothing else; "ab12"
			// passes and "ab-12" fails.
			case 2: // 数字加字母个类型
				Pattern pattern = Pattern.compile("^([a-zA-Z0-9]+)$");
				Matcher matcher = pattern.matcher(content);
				isValidContent = matcher.matches();
				if(!isValidContent) {
					// 如果输入的内容不合法
					ToastUtil.makeText(FMExchangeActivity.this, getString(R.string.exchange_toast2), 0).show();
					return false;
				}
				break;
			case 3: // email类型
				isValidContent = isValidEmail(content);
				if(!isValidContent) {
					// 如果输入的内容不合法
					ToastUtil.makeText(FMExchangeActivity.this, getString(R.string.exchange_toast4), 0).show();
					return false;
				}
				break;
			case 4: // 数字或email类型
				isValidContent = isValidEmail(content) || isNumeric(content);
				if(!isValidContent) {
					// 如果输入的内容不合法
					ToastUtil.makeText(FMExchangeActivity.this, getString(R.string.exchange_toast5), 0).show();
					return false;
				}
				break;
		}
		return isValidContent;
	}

	/**
	 * 判断一个字符串是否为email格式
	 * @param email 待判断的字符串
	 * @return 是email格式，返回true；否则返回false。
	 */
	private static boolean isValidEmail(String email) {
		Pattern pattern = Pattern.compile("^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$");
		Matcher matcher = pattern.matcher(email);
		return matcher.matches();
	}

	/**
	 * 判断一个字符串是否为数字
	 * @param targetString 待判断的字符串
	 * @return 是数字，返回true；否则返回false。
	 */
	private static boolean isNumeric(String targetString) {
		// At least one ASCII digit and nothing else is required, so "-1", "1.5" and the empty
		// string all fail.
		Pattern pattern = Pattern.compile("^([0-9]+)$");
		Matcher matcher = pattern.matcher(targetString);
	    return matcher.matches();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back goes through the application's finishActivity, the same path as the back button,
		// and returning true stops the default back handling from also running.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			FeimaorApplication.getInstance().finishActivity(FMExchangeActivity.this);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	public void onResume() {
		super.onResume();
	}

	final void closePage() { // 关闭当前页面
		FeimaorApplication.getInstance().finishActivity(FMExchangeActivity.this);
	}

	public void onDestroy() {
		super.onDestroy();
		// This runs after super.onDestroy and stops the queue this instance created in onCreate.
		this.requestQueue.stop();
	}
}
