/*
 * Draws one row per FMTaobaoListInfoEntity: name, price, shop, deal count, shipping fee, a strip
 * of rank icons and a network product image. The adapter owns a separate request queue and image
 * loader for the pictures, and destroy() stops that queue. Rows are recycled through convertView,
 * so getView sets each text, background and icon strip in every branch; a reused row would
 * otherwise keep the previous entity's values.
 */
package com.albetra.parity;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.Mobi.fmutils.FMutils;
import com.android.Mobi.fmutils.RequestQueue;
import com.android.Mobi.fmutils.cache.SelfImageoader;
import com.android.Mobi.fmutils.image.NetworkImageView;
import com.android.Mobi.fmutils.toolbox.ImageLoader;
import com.albetra.FmTmApplication;
import com.albetra.R;
import com.albetra.entity.FMTaobaoListInfoEntity;

import java.util.List;

public class FMTaobaoAdapter extends ArrayAdapter<FMTaobaoListInfoEntity> {
	private Activity activity;
	private float density = FmTmApplication.getInstance().getFMUtil()
			.getDisplayMetrics().density;
	private int screenWidth = FmTmApplication.getInstance().getScreenWidth();
	private String goodsId;
	/**
	 * Field initializers run after the ArrayAdapter constructor, so getContext() already returns
	 * the activity passed in.
	 */
	private RequestQueue mQueue = FMutils.newRequestQueue(getContext());
	private ImageLoader loader = new SelfImageoader(mQueue, null);

	/**
	 * objects becomes the adapter's backing list. Flags changed on its entities show after
	 * notifyDataSetChanged.
	 */
	public FMTaobaoAdapter(Activity activity,
			List<FMTaobaoListInfoEntity> objects, String goodsId) {
		super(activity, 0, objects);
		this.activity = activity;
		this.goodsId = goodsId;
	}

	/**
	 * Called from the activity's onDestroy; it stops the queue that loads the row images.
	 */
	public void destroy() {
		mQueue.stop();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final FMTaobaoListInfoEntity entity = getItem(position);

		NetworkImageView image;
		TextView name;
		TextView price;
		TextView shopName;
		TextView deal;
		LinearLayout rank;
		TextView fee;

		if (convertView == null) {
			// Inflated with a null parent, so layout params on the XML root are not applied.
			convertView = LayoutInflater.from(activity).inflate(
					R.layout.taobao_list_info, null);
		}

		image = (NetworkImageView) convertView.findViewById(R.id.image);
		name = (TextView) convertView.findViewById(R.id.name);
		price = (TextView) convertView.findViewById(R.id.price);
		shopName = (TextView) convertView.findViewById(R.id.shopName);
		deal = (TextView) convertView.findViewById(R.id.deal);
		rank = (LinearLayout) convertView.findViewById(R.id.rank);
		fee = (TextView) convertView.findViewById(R.id.fee);
		// The fee view's first background is kept in its tag. The paid-postage branch clears the
		// background, and the free branch must restore it on a recycled row.
		if (fee.getTag() == null) {
			fee.setTag(fee.getBackground());
		}

		// Screens 1080 pixels or wider, or exactly 540 wide, get these larger text sizes; other
		// widths keep the sizes from the XML.
		if (screenWidth >= 1080 || screenWidth == 540) {
			name.setTextSize(15);
			price.setTextSize(12);
			deal.setTextSize(12);
			shopName.setTextSize(12);
			fee.setTextSize(12);
		}

		name.setText(entity.getTaobaoGoodsName());
		price.setText(entity.getPrice());
		shopName.setText(entity.getTaobaoShopName());

		// A positive count shows with a suffix string, so 12 becomes 12 followed by the suffix.
		// Zero or less clears the text so a reused row drops the old count.
		if (entity.getDeal() > 0) {
			deal.setText(
					entity.getDeal()
							+ activity
									.getString(R.string.FMComparePriceActivity_jian));
		} else {
			deal.setText("");
		}

		if (entity.getComment() > 0) {
		}

		// A fee of 0 shows the fixed label on the saved background. A positive fee shows prefix,
		// amount and unit, so 8 gives prefix, 8, unit. A negative fee shows nothing, and both
		// nonzero cases remove the background.
		if (entity.getFee() == 0) {
			fee.setText("包邮");
			fee.setBackgroundDrawable((Drawable) fee.getTag());
			RelativeLayout.LayoutParams freeShippingParams = new RelativeLayout.LayoutParams(
					(int) (30 * density), (int) (16.6 * density));
			freeShippingParams.addRule(RelativeLayout.CENTER_VERTICAL);
		} else {
			if (entity.getFee() > 0) {
				fee.setText(
						activity.getString(R.string.FMMyTaobaoCollectAdapter_postage)
								+ entity.getFee()
								+ activity
										.getString(R.string.FMMyTaobaoCollectAdapter_yuan));
			} else {
				fee.setText("");
			}
			fee.setBackgroundResource(0);
			RelativeLayout.LayoutParams postageParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			postageParams.addRule(RelativeLayout.CENTER_VERTICAL);
		}

		entity.getIsCollect();
		// The strip is cleared first because the icons are rebuilt on each bind, and a reused row
		// still holds the last ones.
		rank.removeAllViews();
		int iconSizeDp = 12;
		int rankNum = entity.getRank();
		int iconRes = 0;

		int iconCount = rankNum;

		// 100 marks a Tmall shop; otherwise ranks 1-20 map to icon tiers of five
		if (rankNum == 100) {
			ImageView imageView = new ImageView(activity);
			imageView.setBackgroundResource(R.drawable.icon_tmall);

			LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
					(int) (iconSizeDp * density), (int) (iconSizeDp * density));
			rank.addView(imageView, iconParams);
		} else {
			if (rankNum > 0 && rankNum <= 5) {
				iconRes = R.drawable.icon_red;
			} else if (rankNum > 5 && rankNum <= 10) {
				iconRes = R.drawable.icon_blue;
			} else if (rankNum > 10 && rankNum <= 15) {
				iconRes = R.drawable.icon_cap;
			} else if (rankNum > 15 && rankNum <= 20) {
				iconRes = R.drawable.icon_crown;
			}
			// A multiple of five shows five icons, and any other rank shows the remainder: rank 7
			// gives two blue icons and rank 10 five. Ranks above 20 other than 100 keep resource
			// 0, so rank 23 adds three icon views with no image. A rank of 0 or less adds none.
			if (rankNum == 5 || rankNum == 10 || rankNum == 15 || rankNum == 20) {
				iconCount = 5;
			} else {
				iconCount = rankNum % 5;
			}

			for (int i = 0; i < iconCount; i++) {
				ImageView imageView = new ImageView(activity);
				imageView.setBackgroundResource(iconRes);

				LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
						(int) (iconSizeDp * density), (int) (iconSizeDp * density));
				rank.addView(imageView, iconParams);
			}
		}

		// The loading image is set first. With no URL the failure image replaces it and no request
		// is made; otherwise the failure image covers load errors.
		image.setDefaultImageResId(R.drawable.wares_loading);
		String url = entity.getTaobaoGoodsPic();
		if (TextUtils.isEmpty(url)) {
			image.setDefaultImageResId(R.drawable.wares_load_fail);
		} else {
			image.setErrorImageResId(R.drawable.wares_load_fail);
			image.setImageUrl(url, loader);
		}
		convertView.setBackgroundResource(R.drawable.sale_type_item_bg);
		return convertView;
	}
}
