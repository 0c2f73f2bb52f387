/*
 * Collect toggle for an item from a store other than Taobao. The store goods id, name, price and
 * brand id are read from intent extras and passed to FMCollectManager when adding. Cancelling
 * sends the store goods id and brand id in a JSON body.
 */
package com.albetra.parity;

import android.content.Intent;
import android.os.Bundle;

import com.albetra.util.FMCollectManager;

public class OtherOnlineStoreItemActivity extends OnlineStoreItemActivity {

	private String eshopGoodsId;
	private String eshopGoodsName;
	private String price;
	private String shopBrandId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		eshopGoodsId = intent.getStringExtra("ESHOP_GOODS_ID");
		eshopGoodsName = intent.getStringExtra("ESHOP_GOODS_NAME");
		price = intent.getStringExtra("PRICE");
		shopBrandId = intent.getStringExtra("SHOP_BRAND_ID");
	}

	@Override
	protected void addToCollection(String goodsId) {
		FMCollectManager.addEshopCollect(this, goodsId, eshopGoodsId, eshopGoodsName, price, shopBrandId);
	}

	@Override
	protected void removeFromCollection() {
		// colType 0 and the last argument 1 differ from the Taobao cancel, which sends colType 1
		// and 2. Both ids are placed in the JSON unescaped.
		FMCollectManager.cancelCollect(this, "{\"eshopGoodsId\":\"" + eshopGoodsId +
				"\",\"shopBrandId\":\"" + shopBrandId + "\",\"colType\":0}", 1);
	}

}
