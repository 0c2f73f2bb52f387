/*
 * Result callback carrying either a success string or a status code with a description.
 */
package com.evnotec.yqbsdk.http;

public interface RequestListener {

	void onSuccess(String result);
	
	void onFail(int statusCode, String description);
}
