/*
 * Shows the list of items that can be bought with points and lets the user start an exchange. On
 * first display it posts a request through the FMutils queue, and the callbacks send message 1
 * (failure) or 2 (JSON text) to a main-thread Handler. The handler parses the reply into the
 * shared exchanges list, passes the point total to the hosting ExchangeStoreActivity and switches
 * between the list and one of two empty layouts. ExchangeAdapter draws each entry, and a tap opens
 * login, warns of too few points or starts ExchangeActivity.
 */
package com.albetra.mine.exchange;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.android.Mobi.fmutils.FMutils;
import com.android.Mobi.fmutils.FMutilsError;
import com.android.Mobi.fmutils.Listener;
import com.android.Mobi.fmutils.RequestQueue;
import com.android.Mobi.fmutils.cache.SelfImageoader;
import com.android.Mobi.fmutils.request.JsonObjectRequest;
import com.android.Mobi.fmutils.toolbox.ImageLoader;
import com.albetra.FmTmApplication;
import com.albetra.R;
import com.albetra.entity.BaseEntity;
import com.albetra.entity.ExchangePointEntity;
import com.albetra.entity.ExchangePointListEntity;
import com.albetra.mine.account.LoginActivity;
import com.albetra.util.JsonCacheUtil;
import com.albetra.view.CustomDialog;
import com.albetra.view.ProgressDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class ExchangePointFragment extends Fragment implements
		View.OnClickListener {

	private View view;
	/**
	 * Backing list for ExchangeAdapter, cleared and refilled by showMainLayout(entity). It lives
	 * on the fragment instance rather than the view, so initLayout can redisplay it without a new
	 * request.
	 */
	private List<ExchangePointEntity> exchanges = new ArrayList<ExchangePointEntity>();

	private ListView listView;
	private RelativeLayout emptyLayout;
	private LinearLayout onlineEmpty;
	private LinearLayout offlineEmpty;
	private ExchangeAdapter adapter;
	private Handler handler;
	private ImageLoader loader;
	private RequestQueue mQueue;
	/**
	 * Point total from the last successful reply. Each row's tap compares it with the item's cost,
	 * and it stays 0 until a reply arrives.
	 */
	private int userPoint = 0;

	private ExchangeStoreActivity activity;
	private ProgressDialog dialog; 

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// set root view
		view = inflater.inflate(R.layout.fragment_exchange_list, container,
				false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Order matters here. initView must find the list and empty layouts before initLayout
		// shows or hides them. The handler and dialog must exist before initLayout, because it may
		// call httpPost, whose callbacks use both.
		super.onViewCreated(view, savedInstanceState);
		// init field
		activity = (ExchangeStoreActivity) getActivity();
		adapter = new ExchangeAdapter();
		mQueue = FMutils.newRequestQueue(activity);
		loader = new SelfImageoader(mQueue, FmTmApplication.getInstance()
				.getBitmapImageCache());
		dialog = new ProgressDialog(activity);
		initHandler();
		// init view
		initView();
		// init layout
		initLayout();
	}

	private void initHandler() {
		// Created on the main thread, so the UI work for the request callbacks runs there. Message
		// 1 means failure, and message 2 carries the reply body as a String in obj.
		handler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				switch (msg.what) {
				case 1:
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
					// Only state NETWORK_ON reports a fetch failure; any other state is shown as offline
					// mode. Both cases end on the offline empty layout.
					if (FmTmApplication.getInstance().getNetworkState() == FmTmApplication.NETWORK_ON) {
						if(activity!=null)
						Toast.makeText(activity,
								getString(R.string.get_data_fail),
								Toast.LENGTH_SHORT).show();
					} else {
						if(activity!=null)
						Toast.makeText(activity,
								getString(R.string.home_offline_mode),
								Toast.LENGTH_SHORT).show();
					}
					showEmptyLayout(false);
					break;
				case 2:// 从服务器得到数据
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
					String jsonStr = (String) msg.obj;
					// Only a reply that parsed with resCode 0 and non-null content is backed up
					// under the fragment's name. A reply that parsed but held an empty list has
					// already shown the empty layout inside parseJsonStr.
					if (parseJsonStr(jsonStr)) {
						// 备份
						JsonCacheUtil.backupEntity(
								"ExchangePointFragment",
								jsonStr);
					} else {
						// Empty or unparseable replies, and any with a non-zero resCode, end on
						// the online empty layout, whose reload link retries.
						showEmptyLayout(true);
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
		listView = (ListView) view.findViewById(R.id.list);
		emptyLayout = (RelativeLayout) view.findViewById(R.id.rlayout_empty);

		listView.setAdapter(adapter);

		onlineEmpty = (LinearLayout) view
				.findViewById(R.id.llayout_online_empty);
		TextView onlineReload = (TextView) onlineEmpty
				.findViewById(R.id.text_online_reload);
		offlineEmpty = (LinearLayout) view
				.findViewById(R.id.llayout_offline_empty);
		TextView offlineReload = (TextView) offlineEmpty
				.findViewById(R.id.text_offline_reload);

		// Both empty variants start hidden, and showEmptyLayout later reveals exactly one of them.
		onlineEmpty.setVisibility(View.GONE);
		offlineEmpty.setVisibility(View.GONE);

		onlineReload.setOnClickListener(this);
		offlineReload.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// Both reload links run the same fetch through a fresh GetDataTask.
		case R.id.text_offline_reload:
		case R.id.text_online_reload:
			task = new GetDataTask();
			task.execute();
			break;

		default:
			break;
		}
	}

	/**
	 * A non-empty list from an earlier fetch on this fragment instance is shown directly.
	 * Otherwise a request is sent only when the application reports NETWORK_ON, and any other
	 * state goes straight to the offline empty layout.
	 */
	private void initLayout() {
		if (exchanges != null && exchanges.size() != 0) {
			showMainLayout();
		} else {
			if (FmTmApplication.getInstance().getNetworkState() == FmTmApplication.NETWORK_ON) {
				httpPost();
			} else {
				showEmptyLayout(false);
			}
		}
	}

	/**
	 * Returns true only when the JSON is non-empty, parses to a BaseEntity with resCode 0 and has
	 * non-null content. In that case showMainLayout has already updated the screen, even if the
	 * item list was empty.
	 */
	private boolean parseJsonStr(String json) {
		boolean hasContent = false;
		BaseEntity<ExchangePointListEntity> baseEntity;
		if (!TextUtils.isEmpty(json)) {
			baseEntity = JSON.parseObject(json,
					new TypeReference<BaseEntity<ExchangePointListEntity>>() {
					});
			if (baseEntity != null && baseEntity.getResCode() == 0) {
				ExchangePointListEntity exchangePointListEntity = baseEntity
						.getResContent();
				if (exchangePointListEntity != null) {
					showMainLayout(exchangePointListEntity);
					hasContent = true;
				}
			}
		}
		return hasContent;
	}

	/**
	 * A true argument shows the online empty block with its reload link, and false shows the
	 * offline one. The list is hidden in both cases.
	 */
	private void showEmptyLayout(boolean online) {
		listView.setVisibility(View.GONE);
		emptyLayout.setVisibility(View.VISIBLE);
		if (online) {
			onlineEmpty.setVisibility(View.VISIBLE);
			offlineEmpty.setVisibility(View.GONE);
		} else {
			onlineEmpty.setVisibility(View.GONE);
			offlineEmpty.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Replaces the list contents rather than appending, so a reload never duplicates rows. The
	 * point total goes to the host activity before the layout is chosen.
	 */
	private void showMainLayout(ExchangePointListEntity exchangePointListEntity) {
		exchanges.clear();
		List<ExchangePointEntity> pointEntities = exchangePointListEntity
				.getExchangelist();
		userPoint = exchangePointListEntity.getPoints();
		activity.setPoint(userPoint);
		if (pointEntities != null && pointEntities.size() > 0) {
			exchanges.addAll(pointEntities);
			showMainLayout();
		} else {
			// When the server returns no items, the online variant with the reload link appears
			// only for state NETWORK_ON.
			showEmptyLayout(FmTmApplication.getInstance().getNetworkState() == FmTmApplication.NETWORK_ON);
		}
	}

	private void showMainLayout() {
		emptyLayout.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
		// Notifying after the list is filled makes the ListView read getCount again and redraw.
		adapter.notifyDataSetChanged();
	}

	// listview适配器
	private class ExchangeAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return exchanges.size();
		}

		@Override
		public Object getItem(int position) {
			return  null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// Rows are recycled through the ViewHolder in the view tag. Every call must reset all
			// per-row state (sizes, colours, button text, alert visibility), because a reused row
			// still carries the previous entry's values.
			final ViewHolder holder;
			if (view == null) {
				holder = new ViewHolder();
				view = View.inflate(activity, R.layout.item_exchange_point,
						null);
				holder.rlayoutBg = (RelativeLayout) view
						.findViewById(R.id.rlayout_bg);
				holder.typename = (TextView) view
						.findViewById(R.id.text_type_name);
				holder.alert = (TextView) view.findViewById(R.id.text_alert);
				holder.detail = (TextView) view.findViewById(R.id.text_detail);
				holder.descp = (TextView) view.findViewById(R.id.text_descp);
				holder.rlayout = (RelativeLayout) view
						.findViewById(R.id.rlayout);
				holder.llayout = (LinearLayout) view
						.findViewById(R.id.llayout);
				holder.point = (TextView) view.findViewById(R.id.text_point);
				holder.exchange = (Button) view.findViewById(R.id.btn_exchange);
				// Keeps the button's label from the layout. A row first drawn as sold out and then
				// reused for an available item can then have its original text restored in the
				// else branch below.
				holder.exchangeText = holder.exchange.getText();
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			// Sizes are recomputed from the screen density on each bind. The background is 100
			// times the density tall, for example 200 px at density 2.0, and the right-hand block
			// uses the same height.
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, (int) (100 * FmTmApplication
							.getInstance().getDensity()));
			
			
			holder.rlayoutBg.setLayoutParams(lp);
			lp = new RelativeLayout.LayoutParams(
					(int) (111.96319018404908 * FmTmApplication.getInstance()
							.getDensity()), (int) (100 * FmTmApplication
							.getInstance().getDensity()));
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			holder.rlayout.setLayoutParams(lp);
			
			lp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			int margin = getResources().getDimensionPixelOffset(R.dimen.small_margin);
			// The text block's right margin is the right-hand block's width plus small_margin, so
			// the text stays clear of that block.
			lp.setMargins(0, 0, (int) (111.96319018404908 * FmTmApplication.getInstance()
					.getDensity()) +margin, 0);
			holder.llayout.setPadding(margin, margin, margin, margin);
			holder.llayout.setLayoutParams(lp);

			final ExchangePointEntity entity = exchanges.get(position);
			int typeid = entity.getTypeid();
			// A soldout value of 1 overrides the type colours with grey and swaps the button text.
			// Any other value colours the row by typeid: 1 yellow, 2 and 5 green, 3 blue, 4 red.
			// Other ids set no colours in this method.
			final int soldout = entity.getSoldout();
			// 设置背景色
			if (1==soldout) {
				// 售罄显示灰色
				holder.rlayoutBg
						.setBackgroundResource(R.mipmap.exchange_bg_grey);
				holder.detail.setTextColor(getResources().getColor(
						R.color.exchange_type_grey));
				holder.rlayout.setBackgroundResource(R.mipmap.exchange_grey);
				holder.exchange.setTextColor(getResources().getColor(
						R.color.exchange_type_grey));
				holder.exchange.setText(getString(R.string.remain_exchange_null));
			} else {//根据type类型设置颜色
				holder.exchange.setText(holder.exchangeText);
				switch (typeid) {
				case 1:// 黄色
					holder.rlayoutBg
							.setBackgroundResource(R.mipmap.exchange_bg_yellow);
					holder.detail.setTextColor(getResources().getColor(
							R.color.exchange_type_yellow));
					holder.rlayout
							.setBackgroundResource(R.mipmap.exchange_yellow);
					holder.exchange.setTextColor(getResources().getColor(
							R.color.exchange_type_yellow));
					break;
				case 2:// 绿色
				case 5://虚拟
					holder.rlayoutBg
							.setBackgroundResource(R.mipmap.exchange_bg_green);
					holder.detail.setTextColor(getResources().getColor(
							R.color.exchange_type_green));
					holder.rlayout
							.setBackgroundResource(R.mipmap.exchange_green);
					holder.exchange.setTextColor(getResources().getColor(
							R.color.exchange_type_green));
					break;
				case 3://蓝色
					holder.rlayoutBg
							.setBackgroundResource(R.mipmap.exchange_bg_blue);
					holder.detail.setTextColor(getResources().getColor(
							R.color.exchange_type_blue));
					holder.rlayout.setBackgroundResource(R.mipmap.exchange_blue);
					holder.exchange.setTextColor(getResources().getColor(
							R.color.exchange_type_blue));
					break;
				case 4: // 红色
					holder.rlayoutBg
							.setBackgroundResource(R.mipmap.exchange_bg_red);
					holder.detail.setTextColor(getResources().getColor(
							R.color.exchange_type_red));
					holder.rlayout.setBackgroundResource(R.mipmap.exchange_red);
					holder.exchange.setTextColor(getResources().getColor(
							R.color.exchange_type_red));
					break;
				}
			}
			// 设置其他
			holder.typename.setText(entity.getTypename());
			// A null or empty alert hides the view, so a reused row doesn't keep an earlier alert.
			// Otherwise the text is wrapped with the little_bracket format.
			if (!TextUtils.isEmpty(entity.getAlert())) {
				holder.alert.setVisibility(View.VISIBLE);
				holder.alert.setText(String.format(
						getString(R.string.little_bracket), entity.getAlert()));
			} else {
				holder.alert.setVisibility(View.GONE);
			}
			holder.detail.setText(entity.getExchangedetail());
			holder.descp.setText(entity.getDescp());
			// The cost is shown as the number followed by the point string, for example 80 and
			// that suffix.
			holder.point.setText(entity.getPoint() + getString(R.string.point));
			
			//立即兑换（点击进入ExchangeActivity，售罄点击无变化）
			View.OnClickListener listener = new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					// Taps on sold-out rows are ignored. The same listener is set on the button
					// and on the whole background.
					if(soldout ==1){// 售罄
						return;
					}
					if (1 == FmTmApplication.getInstance().checkLogin()) {
						// The check uses the total from the last reply. With 50 points, an
						// 80-point item shows the shortfall dialog; with 100 points,
						// ExchangeActivity opens. Equal values count as enough.
						if (userPoint < entity.getPoint()) {//当前积分不是可以兑换的积分数
							handler.post(new Runnable() {
								@Override
								public void run() {
									CustomDialog dialog = new CustomDialog(activity);
									dialog.setMessage(getString(R.string.point_not_enough));
									dialog.setLeftButton(getString(R.string.earn_point),new CustomDialog.OnLeftClickListener() {
										@Override
										public void onClickListener() {
											activity.toWelfare();
										}
									});
									dialog.setRightButton(getString(R.string.wait_a_second), null);
									dialog.show();
								}
							});
						} else {  //当前积分是可以兑换的积分数
							Intent intent = new Intent(activity, ExchangeActivity.class);
							// The intent carries from 0 and the entity. startActivityForResult is
							// called on the host activity, so the result goes there and not to
							// this fragment.
							intent.putExtra("from", 0);
							intent.putExtra("entity", entity);
							activity.startActivityForResult(intent, 21);
						}
					} else {
						// When the user isn't logged in, the login screen starts from the host
						// activity with its own request code and a bottom-in animation.
						activity.startActivityForResult(new Intent(activity, LoginActivity.class), 20);
						activity.overridePendingTransition(R.anim.bottom_in,R.anim.top_out);
					}
				}
			};
			holder.exchange.setOnClickListener(listener);
			holder.rlayoutBg.setOnClickListener(listener);
			return view;
		}

	}

	/**
	 * Caches the row's child views and the button's layout text, so recycled rows skip
	 * findViewById.
	 */
	private static class ViewHolder {
		RelativeLayout rlayoutBg;
		TextView typename;
		TextView alert;
		TextView detail;
		TextView descp;
		RelativeLayout rlayout;
		LinearLayout llayout;
		TextView point;
		Button exchange;
		CharSequence exchangeText;
	}

	private void httpPost() {
		// Dismissing the progress dialog, whether by the user or by the handler after a reply,
		// cancels every request in this queue tagged with the fragment's name.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				mQueue.cancelAll("ExchangePointFragment");
			}
		});

		JsonObjectRequest request = new JsonObjectRequest(
				FMutils.PostUrlContent(activity, "pointsExchangeList",
						FmTmApplication.getInstance().getFMUtil()), null,
				new Listener<JSONObject>() {
					@Override
					public void onPreExecute() {
						super.onPreExecute();
						// The dialog is shown only if it isn't already up, so a retry while it is
						// visible doesn't stack a second one.
						if (!dialog.isShowing()) {
							dialog.show();
						}
					}

					@Override
					public void onSuccess(JSONObject obj) {
						// Sends the body as a String with what = 2, which the handler parses.
						handler.obtainMessage(2, obj.toString()).sendToTarget();
					}

					@Override
					public void onError(FMutilsError error) {
						super.onError(error);
						handler.sendEmptyMessage(1);
					}
				});
		// The dismiss listener cancels requests by this tag.
		request.setTag("ExchangePointFragment");
		request.setCacheExpireTime(TimeUnit.DAYS, 2000);
		mQueue.add(request);
	}

	/**
	 * Reload path: doInBackground only queues the request through httpPost and returns null.
	 * Replies still arrive through the Handler, as on the first load.
	 */
	private class GetDataTask extends AsyncTask<Integer, Void, String[]> {

		@Override
		protected String[] doInBackground( Integer ... params) {
			httpPost();
			return null;
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mQueue.stop();
	}
	/**
	 * Holds the latest reload task. Each reload tap replaces it with a new instance, since an
	 * AsyncTask can run only once.
	 */
	private GetDataTask task;

}
