/*
 * Screen for typing a barcode by hand and sending it to the server for a price lookup. onCreate
 * fills the root and bars with bitmaps from the shared cache, reads the from extra, and wires up
 * the buttons, the input's key listener and a history list. Either search button runs
 * submitBarcode, which checks the text, records it in history, then calls searchShoppingList when
 * from is 35 and searchBarcode otherwise. Each search shows a loading dialog and fires an HttpTask
 * with a hand-built JSON body. Static helpers take the activity as an argument so outside handler
 * and listener objects can navigate or close it, and onDestroy releases the cached drawables by
 * resource id.
 */
package com.albetra.feimaor.compare;

import a_vcard.android.text.TextUtils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.albetra.common.net.HttpTask;
import com.albetra.feimaor.FeimaorApplication;
import com.albetra.feimaor.R;
import com.albetra.feimaor.model.HistoryItem;
import com.albetra.feimaor.model.SessionTask;
import com.albetra.feimaor.my.HistoryManager;
import com.albetra.feimaor.parity.FMComparePriceActivity;
import com.albetra.feimaor.util.BitmapLoader;
import com.albetra.feimaor.util.CacheManager;
import com.albetra.feimaor.view.LoadingDialog;
import com.albetra.feimaor.view.MessageDialog;
import com.albetra.feimaor.view.ToastUtil;

import java.util.List;

import org.json.JSONObject;

/**
 * 手工录入条码界面
 * 
 */
public class FMInputBarcodeActivity extends Activity implements View.OnClickListener {
	/**
	 * Static and reassigned in every onCreate, so it points at the BarcodeHandler of the most
	 * recently created instance.
	 */
	public static Handler handler;
	/**
	 * Set from the input text by submitBarcode and read by both search methods and by showNoGoods
	 * and showComparePrice, so it must be assigned before any of them run.
	 */
	String barcode;
	/**
	 * Both coordinates are read once, when the activity object is constructed, so later location
	 * changes held by the application are not seen by this instance.
	 */
	private double longitude = FeimaorApplication.getInstance().getLongitude();
	private double latitude = FeimaorApplication.getInstance().getLatitude();

	LoadingDialog barcodeDialog;
	LoadingDialog shoppingListDialog;

	SessionTask sessionTask;
	JSONObject responseData;

	private ListView listView;
	List history;

	HttpTask barcodeRequest;
	HttpTask shoppingListRequest;

	EditText barcodeInput;
	
	//记录来源
	int from;
	/**
	 * Read from the id extra only when from is 35; in every other case it stays 0.
	 */
	int itemId;
	/**
	 * These three fields hold the cached bitmaps wrapped as backgrounds in onCreate; onDestroy
	 * releases them through the cache manager by resource id, not through these fields.
	 */
	private Bitmap titleBg = null;
	private Bitmap bottomBg = null;
	private Bitmap buttonBg = null;

	/**
	 * Package-level static hook that sets the given activity's pending barcode request reference
	 * back to null.
	 */
	static void clearBarcodeRequest(FMInputBarcodeActivity activity) {
		activity.barcodeRequest = null;
	}

	static void clearShoppingListRequest(FMInputBarcodeActivity activity) {
		activity.shoppingListRequest = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature and flags must be set before setContentView; requesting a feature
		// after content is set throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.input_barcode);
		// Registers with the application, whose removeActivity is the path every close in this
		// screen goes through, including cancle, closeActivity and both navigation helpers.
		FeimaorApplication.getInstance().addActivity(this);

		titleBg = FeimaorApplication.getInstance().getCacheManager().getBitmap(R.drawable.zxing_input_title_bg);
		bottomBg = FeimaorApplication.getInstance().getCacheManager().getBitmap(R.drawable.zxing_bottom_bg);
		buttonBg = FeimaorApplication.getInstance().getCacheManager().getBitmap(R.drawable.zxing_input_btn);

		RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.main);
		int screenWidth = FeimaorApplication.getInstance().getScreenWidth();
		int screenHeight = FeimaorApplication.getInstance().getScreenHeight();
		// Forces the root to the screen size stored by the application instead of relying on the
		// layout's own size rules.
		mainLayout.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth,
				screenHeight));
		// 获取背景
		BitmapLoader bl = FeimaorApplication.getInstance().getCacheManager();
		int bitmapWidth = FeimaorApplication.getInstance().getScreenWidth();
		// The height returned here is discarded; the background is scaled by width only.
		FeimaorApplication.getInstance().getScreenHeight();
		Bitmap bitmap1 = bl.getScaledBitmap(R.drawable.home_bg, bitmapWidth);
		@SuppressWarnings("deprecation")
		BitmapDrawable drawable = new BitmapDrawable(bitmap1);
		mainLayout.setBackgroundDrawable(drawable);

		// Replacing the static handler here means any earlier instance's handler is no longer
		// reachable through this field.
		handler = new BarcodeHandler(this);

		Intent i = getIntent();
		from = i.getIntExtra("from", -1);
		// A from value of 35 puts the screen in shopping-list mode: the id extra is read here, and
		// the same check in submitBarcode routes to searchShoppingList.
		if (from == 35) {
			itemId = i.getIntExtra("id", 0);
		}

		RelativeLayout topLayout = (RelativeLayout) findViewById(R.id.topLayout);
		topLayout.setBackgroundDrawable(new BitmapDrawable(titleBg));
		LinearLayout bottomLayout = (LinearLayout) findViewById(R.id.bottomLayout);
		bottomLayout.setBackgroundDrawable(new BitmapDrawable(bottomBg));
		

		Button searchBtn = (Button) findViewById(R.id.searchBtn);
		Button search = (Button) findViewById(R.id.search);
		Button cancle = (Button) findViewById(R.id.cancle);
		searchBtn.setOnClickListener(this);
		search.setOnClickListener(this);
		cancle.setOnClickListener(this);
		
		//设置按钮图片
		search.setBackgroundDrawable(new BitmapDrawable(buttonBg));
		cancle.setBackgroundDrawable(new BitmapDrawable(buttonBg));

		// The list goes to the adapter as it is; submitBarcode adds entries through a new
		// HistoryManager object rather than through this list.
		history = HistoryManager.getInstance().getHistory();

		barcodeInput = (EditText) findViewById(R.id.input);
		barcodeInput.setOnKeyListener(new BarcodeKeyListener(this));

		listView = (ListView) findViewById(R.id.list);
		listView.setAdapter(new HistoryAdapter(this, this, history));
		listView.setOnItemClickListener(new HistoryItemClickListener(this));
	}

	/**
	 * 商品搜索
	 */
	final void searchBarcode() {
		// 清空缓存
		CacheManager.getInstance().clear();

		// 显示进度条
		barcodeDialog = new LoadingDialog(this);
		// The dismiss listener is attached after show() and gets the activity, so it can reach
		// this screen's fields once the dialog closes.
		barcodeDialog.show();
		barcodeDialog
				.setOnDismissListener(new BarcodeDismissListener(this));

		// 请求barcode
		String session = FeimaorApplication.getInstance().getUtil()
				.doEncrypt(barcode);
		// Builds the body by concatenation; e.g. barcode 6901234567892 at longitude 116.4 and
		// latitude 39.9 gives
		// {"barcode":"6901234567892","session":S,"longitude":116.4,"latitude":39.9}, where S is
		// the quoted result of doEncrypt on the barcode.
		String requestData = "{\"barcode\":\"" + barcode + "\"" + ",\""
				+ "session\"" + ":" + "\"" + session + "\"" + ",\""
				+ "longitude" + "\"" + ":" + longitude + "" + ",\""
				+ "latitude" + "\"" + ":" + latitude + "" + "}";

		barcodeRequest = new BarcodeRequestTask(this, this,
				FeimaorApplication.getInstance().getOpCodeA(), FeimaorApplication
						.getInstance().getUtil());
		// Both searches send under the name barcode with the same string as second and third
		// argument; they differ only in the body's leading field and the task class.
		barcodeRequest.request("barcode", requestData, requestData, true);
	}

	/**
	 * Opens the not-found screen with the typed barcode, then closes this activity through the
	 * application registry.
	 */
	static void showNoGoods(FMInputBarcodeActivity activity) {
		Intent intent = new Intent(activity, FMNoGoodsPriceActivity.class);
		intent.putExtra("barcode", activity.barcode);
		activity.startActivity(intent);
		FeimaorApplication.getInstance().removeActivity(activity);
	}

	/**
	 * responseData must be set before this is called, since it is serialized into the data extra;
	 * from is passed on fixed at 23.
	 */
	static void showComparePrice(FMInputBarcodeActivity activity) {
		Intent intent = new Intent(activity, FMComparePriceActivity.class);
		intent.putExtra("data", activity.responseData.toString());
		intent.putExtra("barcode", activity.barcode);
		intent.putExtra("from", 23);
		activity.startActivity(intent);
		FeimaorApplication.getInstance().removeActivity(activity);
	}

	/**
	 * Builds a message dialog that cannot be cancelled, whose OK button runs ErrorOkListener with
	 * this activity.
	 */
	static void showErrorDialog(FMInputBarcodeActivity activity, String message) {
		MessageDialog dialog = new MessageDialog(activity);
		dialog.setCancelable(false);
		dialog.setContent(message);
		dialog.setOkButton(activity.getString(R.string.ok), new ErrorOkListener(activity));
	}

	/**
	 * 查询购物清单
	 */
	final void searchShoppingList() {
		// 清空缓存
		CacheManager.getInstance().clear();

		// 显示进度条
		shoppingListDialog = new LoadingDialog(this);
		shoppingListDialog.show();
		shoppingListDialog.setOnDismissListener(new ShoppingListDismissListener(
				this));

		// 请求shoppingList
		String session = FeimaorApplication.getInstance().getUtil()
				.doEncrypt(barcode);
		// Same body as searchBarcode with "shoppinglist":1 placed first, e.g.
		// {"shoppinglist":1,"barcode":"6901234567892",...}.
		String requestData = "{\"shoppinglist\":1" + ",\"barcode\":\""
				+ barcode + "\"" + ",\"" + "session\"" + ":" + "\"" + session
				+ "\"" + ",\"" + "longitude" + "\"" + ":" + longitude + "" + ",\""
				+ "latitude" + "\"" + ":" + latitude + "" + "}";

		shoppingListRequest = new ShoppingListRequestTask(this, this,
				FeimaorApplication.getInstance().getOpCodeA(), FeimaorApplication
						.getInstance().getUtil());
		shoppingListRequest.request("barcode", requestData, requestData, true);
	}

	/**
	 * 以手工的方式提交条码
	 */
	final void submitBarcode() {
		// 获取用户输入的商品code
		barcode = barcodeInput.getText().toString();
		// The hash is computed before the checks below and ends up in the HistoryItem as its MD5
		// field.
		String barcodeMD5 = FeimaorApplication.getInstance().getUtil()
				.getMD5Str(barcode);
		// This TextUtils comes from a_vcard.android.text, not from android.text; empty input gets
		// the please-input toast and stops here.
		if (TextUtils.isEmpty(barcode)) {
			ToastUtil.makeText(this, getString(R.string.FMInputBarcodeActivity_please_input_barcode), 0).show();
			return;
		} else {
			// Anything under 8 characters is refused: "1234567" (7) gets the invalid-barcode
			// toast, while "12345678" (8) goes on.
			if (barcode.length() == 0 || barcode.length() < 8) {
				ToastUtil.makeText(this, getString(R.string.FMInputBarcodeActivity_please_input_ok_barcode), 0).show();
				return;
			} else {
				// 添加该商品code到查询历史
				HistoryManager history = new HistoryManager();
				// History is written before the network request, so a barcode stays recorded even
				// when the lookup later fails.
				history.add(new HistoryItem(0, barcode, "", "", barcodeMD5,
						HistoryManager.getCurrentDate(), -1, "",
						"", "", ""));

				// 请求后台比价
				if (from == 35) {
					searchShoppingList();
				} else {
					searchBarcode();
				}
			}
		}
	}

	/**
	 * searchBtn and search both submit the same input; cancle only closes the screen.
	 */
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.searchBtn:
			submitBarcode();
			break;
		case R.id.search:
			submitBarcode();
			break;
		case R.id.cancle:
			FeimaorApplication.getInstance().removeActivity(this);
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Posted to the view's queue so InputFocusRunnable runs after onResume has returned rather
		// than during it.
		barcodeInput.post(new InputFocusRunnable(this));
	}

	static void closeActivity(FMInputBarcodeActivity activity) {
		FeimaorApplication.getInstance().removeActivity(activity);
	}

	@Override
	public void onDestroy() {
        super.onDestroy();
		// Releases by resource id each bitmap fetched in onCreate, one release per getBitmap or
		// getScaledBitmap call.
		FeimaorApplication.getInstance().getCacheManager().release(R.drawable.home_bg);
		FeimaorApplication.getInstance().getCacheManager().release(R.drawable.zxing_input_title_bg);
		FeimaorApplication.getInstance().getCacheManager().release(R.drawable.zxing_bottom_bg);
		FeimaorApplication.getInstance().getCacheManager().release(R.drawable.zxing_input_btn);
	}
}
