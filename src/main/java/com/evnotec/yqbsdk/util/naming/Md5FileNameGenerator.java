package com.evnotec.yqbsdk.util.naming;

import com.evnotec.yqbsdk.util.Tools;

/**
 * The file name is the address's MD5 in hex, so each address has one file name that is safe on any
 * file system.
 */
public class Md5FileNameGenerator implements FileNameGenerator {
	@Override
	public String generate(String imageUri) {
		return Tools.md5(imageUri);
	}
}
