/*
 * Gets the outcome of one HttpUtil.post on its worker thread: either the failed request with its
 * IOException, or the response.
 */
package com.ralvodex.sdk.purchase.http;

import java.io.IOException;

public interface HttpCallback {
    void onFailure(HttpRequest request, IOException e);
    void onResponse(HttpResponse response);
}
