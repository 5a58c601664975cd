/*
 * Immutable url and body pair; in the code shown it is built only to report a failed post.
 */
package com.ralvodex.sdk.purchase.http;

public class HttpRequest {
    public final String url;
    public final String body;

    public HttpRequest(String url, String body) {
        this.url = url;
        this.body = body;
    }
}
