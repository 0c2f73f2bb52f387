/*
 * Names cached share images with the parent's MD5 file name plus a .jpg suffix, so the stored file
 * carries an image extension.
 */
package com.evnotec.yqbsdk;

import com.evnotec.yqbsdk.util.naming.Md5FileNameGenerator;

class ShareImageNameGenerator extends Md5FileNameGenerator {
	final YqbActivity activity;

	ShareImageNameGenerator(YqbActivity activity) {
		this.activity = activity;
	}

	@Override
	public String generate(String imageUri) {
		return super.generate(imageUri) + ".jpg";
	}
}
