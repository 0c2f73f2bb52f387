package com.albetra.skin;

import android.text.TextUtils;

import com.albetra.FmTmApplication;

public class SkinFactory {

	public SkinFactory() { 
	
	}
	
	/**
	 * 新添加皮肤后,需在此添加新皮肤
	 * 该方法可以获取需要的皮肤
	 */
	public Skin getSkin(String skinName) {
		Skin skin = null;
		// skinName must not be null, because switching on a null string throws
		// NullPointerException.
		switch (skinName) {
			case "fm_default":
				skin = new SkinDefaultForFM();				
				break;
			case "tm_default":
				skin = new SkinDefaultForFM();
				break;
			default:
				// Other names are looked up in the application's file-skin map; with no path the
				// result is SkinDefaultForFM for build "app1" and null otherwise.
				String filePath = FmTmApplication.getInstance().getSkinFromFile().get(skinName);
				if (TextUtils.isEmpty(filePath)) {
					if (FmTmApplication.getInstance().getBuildVersion().equals("app1"))
						skin = new SkinDefaultForFM();
					else
						skin = null;
				} else {
					skin = new SkinFromFile(filePath);
				}
				break;
		}
		return skin;
	}
	
}
