/*
 * Sends a JSON body by HTTP POST on a new thread for each call. It reports through HttpCallback:
 * onFailure for any IOException, otherwise onResponse with the whole reply body.
 */
package com.ralvodex.sdk.purchase.http;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpUtil {

    public static void post(final String url, final String body, final HttpCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpRequest request = new HttpRequest(url, body);
                HttpResponse response = new HttpResponse();
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    // The body must not be null: a NullPointerException is not an IOException, so
                    // it escapes the thread and no callback runs.
                    connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
                    // an error status throws here
                    response.body = connection.getInputStream().readAllBytes();
                } catch (IOException e) {
                    callback.onFailure(request, e);
                    return;
                }
                // Called outside the try, so an IOException thrown by onResponse is not reported
                // again through onFailure.
                callback.onResponse(response);
            }
        }).start();
    }
}
