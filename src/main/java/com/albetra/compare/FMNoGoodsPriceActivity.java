/*
 * Fragment that loads one page of recommended goods from the server and appends a clickable card
 * for each to a vertical container. The request is tagged with the fragment, so onStop can cancel
 * it. When that cancel interrupts a request in flight, the next onStart loads again. Tapping a
 * card opens its goods URL in a web view screen.
 */
package com.albetra.compare;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.android.Mobi.fmutils.Listener;
import com.android.Mobi.fmutils.RequestQueue;
import com.android.Mobi.fmutils.image.NetworkImageView;
import com.android.Mobi.fmutils.request.JsonObjectRequest;
import com.android.Mobi.fmutils.toolbox.BitmapLoader;
import com.android.Mobi.fmutils.toolbox.ImageLoader;
import com.albetra.FmTmApplication;
import com.albetra.R;
import com.albetra.WebViewActivity;
import com.albetra.entity.BaseEntity;
import com.albetra.entity.HomeRecommendEntity;
import com.albetra.entity.HomeRecommendListEntity;
import com.albetra.entity.Page;
import com.albetra.util.NetworkSingleton;

import java.util.List;

import org.json.JSONObject;

public class FMNoGoodsPriceActivity extends Fragment {
	private ImageLoader imageLoader;
	private BitmapLoader loader;
	private RequestQueue requestQueue;
	private LinearLayout recommendationsView;
	/**
	 * True from the moment a request is queued until its success callback runs.
	 */
	private boolean requestPending;
	/**
	 * Set in onStop from requestPending, so only a load interrupted by stopping is repeated on the
	 * next start.
	 */
	private boolean reloadOnStart;
	/**
	 * Screen height and density are read from the application's display metrics when the fragment
	 * object is constructed.
	 */
	private int height = FmTmApplication.getInstance().getFMUtil()
			.getDisplayMetrics().heightPixels;
	private float density = FmTmApplication.getInstance().getFMUtil()
			.getDisplayMetrics().density;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loader = FmTmApplication.getInstance().getLoader();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.no_goods_price, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		recommendationsView = (LinearLayout) getView().findViewById(
				R.id.recommendations);
		NetworkSingleton networkSingleton = NetworkSingleton
				.getInstance(getActivity());
		requestQueue = networkSingleton.getRequestQueue();
		imageLoader = networkSingleton.getImageLoader();

		loadRecommendations();
	}

	@Override
	public void onStart() {
		super.onStart();
		if (reloadOnStart) {
			loadRecommendations();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Must be read before cancelAll, because a cancelled request never reaches onSuccess to
		// clear requestPending.
		reloadOnStart = requestPending;
		requestQueue.cancelAll(this);
	}

	private void loadRecommendations() {
		requestPending = true;
		reloadOnStart = false;
		JsonObjectRequest request = new JsonObjectRequest(getActivity(),
				"fmrRecommend", JSON.toJSONString(new Page(0)),
				FmTmApplication.getInstance().getFMUtil(),
				new Listener<JSONObject>() {
					@Override
					public void onSuccess(JSONObject response) {
						requestPending = false;
						// The TypeReference keeps the generic type, so resContent parses as
						// HomeRecommendListEntity rather than a plain map.
						BaseEntity<HomeRecommendListEntity> baseEntity = JSON
								.parseObject(
										response.toString(),
										new TypeReference<BaseEntity<HomeRecommendListEntity>>() {
										});
						// Only resCode 0 fills the view; any other code clears the pending flag
						// and leaves the container unchanged.
						switch (baseEntity.getResCode()) {
						case 0:
							HomeRecommendListEntity recommendations = baseEntity
									.getResContent();
							populateRecommendationsView(recommendations
									.getRecommendList());
							break;
						default:
							break;
						}
					}
				});
		request.setTag(this);
		requestQueue.add(request);
	}

	private void populateRecommendationsView(
			List<HomeRecommendEntity> recommendations) {
		for (final HomeRecommendEntity recommendation : recommendations) {
			View view = getActivity().getLayoutInflater().inflate(
					R.layout.item_recommend, recommendationsView, false);
			NetworkImageView good_pic = (NetworkImageView) view
					.findViewById(R.id.image_good_pic);
			ImageView isTmall = (ImageView) view
					.findViewById(R.id.image_isTmall);
			TextView good_name = (TextView) view
					.findViewById(R.id.text_good_name);
			TextView recommend_msg = (TextView) view
					.findViewById(R.id.text_recommend_msg);
			TextView deal = (TextView) view.findViewById(R.id.text_deal);
			TextView price = (TextView) view.findViewById(R.id.text_good_price);
			TextView feefree = (TextView) view.findViewById(R.id.text_feefree);
			TextView buy = (TextView) view.findViewById(R.id.text_buy);

			// Zeroes only the left padding and keeps the layout's other three paddings.
			view.setPadding(0, view.getPaddingTop(), view.getPaddingRight(),
					view.getPaddingBottom());
			String url = recommendation.getRecGoodsPic();
			// Placeholder and error images are set before the URL, so a null URL leaves the
			// loading image in place.
			good_pic.setDefaultImageResId(R.mipmap.image_loading);
			good_pic.setErrorImageResId(R.mipmap.load_fail);

			if (url != null) {
				good_pic.setImageUrl(url, imageLoader);
			}
			// Values 0 and 1 each select their own store icon; any other value hides the icon.
			switch (recommendation.getIsTmall()) {
			case 0:
				isTmall.setVisibility(View.VISIBLE);
				isTmall.setBackgroundResource(R.mipmap.icon_taobao);
				break;
			case 1:
				isTmall.setVisibility(View.VISIBLE);
				isTmall.setBackgroundResource(R.mipmap.icon_tmall);
				break;
			default:
				isTmall.setVisibility(View.GONE);
				break;
			}
			good_name.setText(recommendation.getRecGoodsName());
			recommend_msg.setText(recommendation.getRecMsg());
			deal.setText(recommendation.getDeal() + getString(R.string.has_buy));
			price.setText(recommendation.getRecPrice());

            // The fee text is set only when the flag is 1; otherwise the layout's own text stays.
            if(1==recommendation.getFeeFree())
                feefree.setText(getString(R.string.fee_free));

			if (!TextUtils.isEmpty(recommendation.getBuyIcon())) {

			}
			// The label is a fixed prefix followed by the buy icon text, or by a fixed default
			// when that text is empty.
			String str_buy = "去";
			if (TextUtils.isEmpty(recommendation.getBuyIcon())) {
				str_buy += "看看";
			} else {
				str_buy += recommendation.getBuyIcon();
			}
			buy.setText(str_buy);
			buy.setVisibility(View.VISIBLE);
			// The recommendation is final, so each card's listener opens its own URL under the
			// "url" extra.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(getActivity(),
							WebViewActivity.class);
					intent.putExtra("url",
							recommendation.getRecGoodsUrl());
					startActivity(intent);
				}
			});
			recommendationsView.addView(view);
		}
	}

}
