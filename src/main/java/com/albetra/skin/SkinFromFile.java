/*
 * Skin created from a file path, which reaches setSkin through the Skin(String) constructor.
 */
package com.albetra.skin;

import java.io.File;

/**
 * 扩展用，以皮肤文件路径创建的皮肤
 */
public class SkinFromFile extends Skin {

	SkinFromFile(String filePath) {
		super(filePath);
	}

	@Override
	public void setSkin(String filePath) {
		baseColor = "#33bdf5";
		new File(filePath);
	}

}
