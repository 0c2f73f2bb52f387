/*
 * Shows the Taobao offers for one goods id. The id comes from the launching intent or from saved
 * state. httpPost fetches the list through this activity's request queue, and initLayout binds the
 * parsed entity's list to an FMTaobaoAdapter. Tapping a row opens its URL in WebViewActivity. The
 * static mHandler lets other code mark a row collected or uncollected by position; it updates the
 * shared data entity and redraws the list. Server errors and malformed replies end in a modal
 * dialog that closes the screen, while network failures show a reload view that repeats the
 * request.
 */
package com.albetra.parity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.android.Mobi.fmutils.FMutils;
import com.android.Mobi.fmutils.FMutilsError;
import com.android.Mobi.fmutils.Listener;
import com.android.Mobi.fmutils.RequestQueue;
import com.android.Mobi.fmutils.request.JsonObjectRequest;
import com.android.Mobi.fmutils.toolbox.BitmapLoader;
import com.albetra.BaseActionBarActivity;
import com.albetra.FmTmApplication;
import com.albetra.R;
import com.albetra.WebViewActivity;
import com.albetra.entity.BaseEntity;
import com.albetra.entity.FMTaobaoEntity;
import com.albetra.entity.FMTaobaoListInfoEntity;
import com.albetra.view.CustomDialog;
import com.albetra.view.ProgressDialog;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 淘宝店
 */
public class FMTaobaoActivity extends BaseActionBarActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * Static so other code can post to it without a reference to this activity; each onCreate
	 * replaces it, so it points at the newest instance's handler.
	 */
	public static Handler mHandler;
	private ProgressDialog pd;
	private RequestQueue mQueue;
	private String goodsId;
	private View errorView;
	/**
	 * Parsed response, shared with the adapter through its list. It stays null until a response
	 * succeeds or saved state is restored, and it is saved whole so a recreated activity keeps
	 * collected flags.
	 */
	private FMTaobaoEntity data;
	private int totalNum;
	private FMTaobaoAdapter adapter;
	private BitmapLoader loader;
	private int screenWidth = FmTmApplication.getInstance().getFMUtil()
			.getDisplayMetrics().widthPixels;
	private float density = FmTmApplication.getInstance().getFMUtil()
			.getDisplayMetrics().density;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.taobao_list);
		mQueue = FMutils.newRequestQueue(this);
		loader = FmTmApplication.getInstance().getLoader();
		FmTmApplication.getInstance().addActivity(this);
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				int position;
				switch (msg.what) {
				// Message -1 only redraws the rows from the current data, changing nothing.
				case -1:
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					break;
				case 3621:
					// item at arg1 was added to the collection
					position = msg.arg1;
					// arg1 is used directly as an index into the list; the adapter holds the same
					// list object, so notifyDataSetChanged shows the new flag.
					data.getTaobaolist().get(position).setIsCollect(1);
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					break;
				case 3622:
					// item at arg1 was removed from the collection
					position = msg.arg1;
					data.getTaobaolist().get(position).setIsCollect(0);
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					break;
				}
				super.handleMessage(msg);
			}
		};

		// On recreation the saved entity is reused. A null entity means no reply had arrived, so
		// the request is sent again. An error flag shows the error dialog again, and otherwise the
		// list is rebuilt without a network call.
		if (savedInstanceState != null) {
			goodsId = savedInstanceState.getString("goodsId");
			this.data = (FMTaobaoEntity) savedInstanceState
					.getSerializable("taobaoEntity");
			if (data == null) {
				httpPost();
			} else if (data.getError()) {
				dialog(getString(R.string.data_error));
			} else {
				this.totalNum = data.getTotalNum();
				initLayout();
			}
		} else {
			this.goodsId = getIntent().getStringExtra("goodsId");
			httpPost();
		}
		setMiddleView(FmTmApplication.getInstance()
				.getMiddleTextInActionBar(getString(R.string.taobao)));
		errorView = findViewById(R.id.error);
		// The reload text sits inside the error view and sends the request again through onClick.
		findViewById(R.id.text_offline_reload).setOnClickListener(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("goodsId", goodsId);
		outState.putSerializable("taobaoEntity", data);
	}

	/**
	 * Each call creates a new progress dialog. Cancelling that dialog cancels every queued request
	 * tagged FMTaobaoActivity.
	 */
	private void httpPost() {
		pd = new ProgressDialog(FMTaobaoActivity.this);
		// goodsId is placed between quotes as-is, so a null id is sent as the text null.
		String content = "{\"goodsId\":\"" + goodsId + "\"}";
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(this,
				"taobaoList", content, FmTmApplication.getInstance()
						.getFMUtil(),
				new Listener<org.json.JSONObject>() {
					@Override
					public void onPreExecute() {
						super.onPreExecute();
						pd.show();
						pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								mQueue.cancelAll("FMTaobaoActivity");
							}
						});
						// Hides the reload view so a retry starts without the failure screen
						// showing.
						errorView.setVisibility(View.GONE);
					}

					@Override
					public void onSuccess(org.json.JSONObject response) {
						if (pd != null && pd.isShowing()) {
							pd.dismiss();
						}
						// resCode starts at -1, and errmsg is read only for a nonzero code. A
						// missing resCode, or a nonzero code with no errmsg, throws JSONException
						// and shows the generic data error instead.
						int resCode = -1;
						String errmsg = "";
						try {
							resCode = response.getInt("resCode");
							if (resCode != 0) {
								errmsg = response.getString("errmsg");
							}
						} catch (JSONException e) {
							dialog(getString(R.string.data_error));
							return;
						}
						if (resCode == 0) {
							// The reply is parsed again with fastjson. The TypeReference keeps the
							// generic BaseEntity<FMTaobaoEntity> type, so resContent comes back as
							// an FMTaobaoEntity.
							BaseEntity<FMTaobaoEntity> baseEntity = JSON
									.parseObject(response.toString(),
											new TypeReference<BaseEntity<FMTaobaoEntity>>() {
											});
							data = baseEntity.getResContent();
							if (data.getError()) {
								dialog(getString(R.string.data_error));
							} else {
								totalNum = data.getTotalNum();
								initLayout();
							}
						} else if (resCode == 99) {
							CustomDialog dialog = new CustomDialog(FMTaobaoActivity.this);
							dialog.setCancelable(false);
							dialog.setMessage(getString(R.string.client_data_error));
							dialog.setLeftButton(getString(R.string.i_know), new CustomDialog.OnLeftClickListener() {
								@Override
								public void onClickListener() {
									FmTmApplication.getInstance().exitAll();
								}
							});
							dialog.show();
						} else
							dialog(errmsg);
					}

					@Override
					public void onError(FMutilsError error) {
						super.onError(error);
						if (pd != null && pd.isShowing()) {
							pd.dismiss();
						}
						// A network failure leaves data unchanged and offers the reload view
						// instead of a dialog.
						errorView.setVisibility(View.VISIBLE);
					}
				});
		// The tag links this request to the cancelAll calls in the cancel listener and in
		// onDestroy.
		jsonObjectRequest.setTag("FMTaobaoActivity");
		jsonObjectRequest.setCacheExpireTime(TimeUnit.DAYS, 2000);
		mQueue.add(jsonObjectRequest);
	}

	/**
	 * A new adapter is built on each call, so a successful reload replaces the rows instead of
	 * adding to them.
	 */
	private void initLayout() {
		ListView listView = (ListView) findViewById(R.id.list);
		adapter = new FMTaobaoAdapter(this, data.getTaobaolist(), goodsId);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

	/**
	 * Skipped once the activity is finishing, so late callbacks open no dialog on a closing
	 * window. The OK button checks the same condition again before exit().
	 */
	private void dialog(String msg) {
		if (!isFinishing()) {
			CustomDialog dialog = new CustomDialog(this);
			dialog.setCancelable(false);
			dialog.setMessage(msg);
			dialog.setLeftButton(getString(R.string.ok),
					new CustomDialog.OnLeftClickListener() {
						@Override
						public void onClickListener() {
							if (!isFinishing()) {
								exit();
							}
						}
					});
			dialog.show();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			exit();
			break;
		case R.id.text_offline_reload:
			httpPost();
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position indexes the entity list directly, which matches the rows only while the list
		// view has no header rows.
		String url = data.getTaobaolist().get(position).getTaobaourl();
		callBrowser(url);
	}

	private void callBrowser(String url) {
		if (!TextUtils.isEmpty(url)) {
			if (!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("ftp")
					&& !url.startsWith("rtsp") && !url.startsWith("mms")) {
				url = "http://" + url;
			}
			Intent intent = new Intent(this, WebViewActivity.class);
			intent.putExtra("url", url);
			intent.putExtra("from", 39);
			startActivity(intent);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels this screen's tagged requests and stops its queue, then stops the adapter's
		// separate image queue through destroy().
		mQueue.cancelAll("FMTaobaoActivity");
		mQueue.stop();
		if (adapter != null) {
			adapter.destroy();
			adapter = null;
		}
	}

	@Override
	public void changeSkin() {

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;
		switch (item.getItemId()) {
		case android.R.id.home:
			exit();
			ret = true;
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}
}
