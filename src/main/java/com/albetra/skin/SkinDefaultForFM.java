/*
 * Built-in skin whose implicit constructor goes through Skin(); setSkin then loads fixed colours
 * and drawables from app resources and ignores the null path.
 */
package com.albetra.skin;

import com.albetra.R;

public class SkinDefaultForFM extends Skin {

	@Override
	public void setSkin(String filePath) {
		baseColor = "#33bdf5";
		bottomScan = context.getResources().getDrawable(R.drawable.home_scan_bg_fm_default);
		bottomHome = context.getResources().getDrawable(R.mipmap.tab_home_pre_fm);
		bottomCircle = context.getResources().getDrawable(R.mipmap.tab_forum_pre_fm);
		bottomMine = context.getResources().getDrawable(R.mipmap.tab_mine_pre_fm);
		bottomWelfare = context.getResources().getDrawable(R.mipmap.tab_welfare_pre_fm);
		mineTopBg = context.getResources().getDrawable(R.mipmap.mine_home_top_bg);
		welfareUserInfoBg = "#0096d3";
	}
	
}
