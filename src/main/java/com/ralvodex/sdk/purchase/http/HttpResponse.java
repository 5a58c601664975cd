/*
 * Raw bytes of a successful reply; null until HttpUtil fills it.
 */
package com.ralvodex.sdk.purchase.http;

public class HttpResponse {
    public byte[] body;
}
