// Stand-in for the framework's RestTools, which can't be had: a real HTTP POST through the JDK's HttpClient.
package com.af.v4.system.common.plugins.http;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.json.JSONObject;

public class RestTools {
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    /**
     * POST一个JSON请求体，返回应答体文本
     */
    public static String post(String url, JSONObject body) {
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build();
        try {
            return CLIENT.send(request, HttpResponse.BodyHandlers.ofString()).body();
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("POST " + url + " failed", e);
        }
    }
}
