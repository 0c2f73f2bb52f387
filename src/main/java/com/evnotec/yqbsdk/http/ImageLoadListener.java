/*
 * Image load callbacks; checkTaskFinished decides whether an existing file may be reused.
 */
package com.evnotec.yqbsdk.http;

import java.io.File;

public interface ImageLoadListener {

	void onLoadFinished(File imageFile);
	
	void onLoadFailed(File imageFile);
	
	boolean checkTaskFinished();
}
