/*
 * Checked exception that AsyncHttpClient.post passes to onFailure when no network is available.
 */
package com.evnotec.yqbsdk.http;

public class NetworkException extends Exception {

	private static final long serialVersionUID = -6478132652340820378L;
}
