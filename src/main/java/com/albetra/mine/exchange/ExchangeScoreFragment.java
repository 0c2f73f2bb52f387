package com.albetra.mine.exchange;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.android.Mobi.fmutils.FMutils;
import com.android.Mobi.fmutils.FMutilsError;
import com.android.Mobi.fmutils.Listener;
import com.android.Mobi.fmutils.RequestQueue;
import com.android.Mobi.fmutils.cache.SelfImageoader;
import com.android.Mobi.fmutils.image.NetworkImageView;
import com.android.Mobi.fmutils.request.JsonObjectRequest;
import com.android.Mobi.fmutils.toolbox.ImageLoader;
import com.albetra.FmTmApplication;
import com.albetra.R;
import com.albetra.entity.ExchangeScoreEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 积分券兑换: the score-exchange gifts of the exchange store (fid scoreExchangeList, which answers the
 * user's score and points with the gifts). A gift opens its detail page, ExchangeScoreDetailActivity,
 * for a result to the store (request 22). Hosted by ExchangeStoreActivity.
 */
public class ExchangeScoreFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener {

	private ExchangeStoreActivity activity;
	private final List<ExchangeScoreEntity> exchanges = new ArrayList<ExchangeScoreEntity>();
	private int score;
	private int point;
	private ListView listView;
	private View emptyLayout;
	private View onlineEmpty;
	private View offlineEmpty;
	private BaseAdapter adapter;
	private RequestQueue mQueue;
	private ImageLoader loader;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_exchange_list, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		activity = (ExchangeStoreActivity) getActivity();
		mQueue = FMutils.newRequestQueue(activity);
		loader = new SelfImageoader(mQueue, FmTmApplication.getInstance().getBitmapImageCache());
		listView = (ListView) view.findViewById(R.id.list);
		emptyLayout = view.findViewById(R.id.rlayout_empty);
		onlineEmpty = view.findViewById(R.id.llayout_online_empty);
		offlineEmpty = view.findViewById(R.id.llayout_offline_empty);
		view.findViewById(R.id.text_online_reload).setOnClickListener(this);
		view.findViewById(R.id.text_offline_reload).setOnClickListener(this);
		adapter = new ScoreAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		httpPost();
	}

	@Override
	public void onClick(View v) {
		httpPost();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(activity, ExchangeScoreDetailActivity.class);
		intent.putExtra("entity", exchanges.get(position));
		intent.putExtra("SCORE", score);
		intent.putExtra("POINT", point);
		activity.startActivityForResult(intent, 22);
	}

	private void showEmptyLayout(boolean online) {
		listView.setVisibility(View.GONE);
		emptyLayout.setVisibility(View.VISIBLE);
		onlineEmpty.setVisibility(online ? View.VISIBLE : View.GONE);
		offlineEmpty.setVisibility(online ? View.GONE : View.VISIBLE);
	}

	private void showList(JSONObject content) {
		score = content.optInt("score");
		point = content.optInt("points");
		activity.setScore(score);
		exchanges.clear();
		exchanges.addAll(JSON.parseArray(content.optString("exchangelist", "[]"), ExchangeScoreEntity.class));
		if (exchanges.isEmpty()) {
			showEmptyLayout(true);
		} else {
			emptyLayout.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			adapter.notifyDataSetChanged();
		}
	}

	private void httpPost() {
		JsonObjectRequest request = new JsonObjectRequest(FMutils.PostUrlContent(activity, "scoreExchangeList",
				FmTmApplication.getInstance().getFMUtil()), null, new Listener<JSONObject>() {
			@Override
			public void onSuccess(JSONObject obj) {
				JSONObject content = obj.optJSONObject("resContent");
				if (obj.optInt("resCode", -1) == 0 && content != null) {
					showList(content);
				} else {
					showEmptyLayout(true);
				}
			}

			@Override
			public void onError(FMutilsError error) {
				super.onError(error);
				Toast.makeText(activity, FmTmApplication.getInstance().getNetworkState() == FmTmApplication.NETWORK_ON
						? R.string.get_data_fail : R.string.home_offline_mode, Toast.LENGTH_SHORT).show();
				showEmptyLayout(false);
			}
		});
		request.setTag("ExchangeScoreFragment");
		request.setForceUpdate(true);
		mQueue.add(request);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mQueue.cancelAll("ExchangeScoreFragment");
		mQueue.stop();
	}

	private class ScoreAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return exchanges.size();
		}

		@Override
		public Object getItem(int position) {
			return exchanges.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if (view == null) {
				view = View.inflate(activity, R.layout.item_exchange_score, null);
			}
			ExchangeScoreEntity entity = exchanges.get(position);
			NetworkImageView pic = (NetworkImageView) view.findViewById(R.id.image_goods_pic);
			pic.setDefaultImageResId(R.mipmap.image_loading);
			pic.setImageUrl(TextUtils.isEmpty(entity.getExchangeGoodsPic()) ? null : entity.getExchangeGoodsPic(), loader);
			((TextView) view.findViewById(R.id.text_goods_name)).setText(entity.getExchangeGoods());
			((TextView) view.findViewById(R.id.text_orig_price)).setText(entity.getOrigPrice());
			((TextView) view.findViewById(R.id.text_score)).setText(entity.getStock() == 0
					? activity.getString(R.string.remain_exchange_null) : entity.getScore() + activity.getString(R.string.score));
			return view;
		}
	}
}
