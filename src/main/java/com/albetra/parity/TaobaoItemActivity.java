/*
 * Collect toggle for a Taobao item. Adding sends the Taobao goods id from the intent along with
 * the base class's goods id. Cancelling sends it as eshopGoodsId with shopBrandId 0 and colType 1.
 */
package com.albetra.parity;

import android.content.Intent;
import android.os.Bundle;

import com.albetra.util.FMCollectManager;

public final class TaobaoItemActivity extends OnlineStoreItemActivity {

	private String taobaoGoodsId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		taobaoGoodsId = intent.getStringExtra("TAOBAO_GOODS_ID");
	}

	@Override
	protected void addToCollection(String goodsId) {
		FMCollectManager.addTaobaoCollect(this, taobaoGoodsId, goodsId);
	}

	@Override
	protected void removeFromCollection() {
		FMCollectManager.cancelCollect(this, "{\"eshopGoodsId\":\"" + taobaoGoodsId + "\""
				+ ",\"shopBrandId\":0,\"colType\":1}", 2);
	}

}
