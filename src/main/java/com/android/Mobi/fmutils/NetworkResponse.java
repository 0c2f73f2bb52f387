package com.android.Mobi.fmutils;

/**
 * Raw answer of one request: status code, body bytes and the charset to decode them with.
 */
public class NetworkResponse {
    public final int statusCode;
    public final byte[] data;
    public final String charset;

    public NetworkResponse(int statusCode, byte[] data, String charset) {
        this.statusCode = statusCode;
        this.data = data;
        this.charset = charset;
    }

    /** An answer made without the network (Request.perform, the disk cache). */
    public NetworkResponse(byte[] data, String charset) {
        this(200, data, charset);
    }
}
