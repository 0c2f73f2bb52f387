package com.evnotec.yqbsdk.util.naming;

/**
 * Names the cache file of a downloaded image after its address.
 */
public interface FileNameGenerator {
	String generate(String imageUri);
}
