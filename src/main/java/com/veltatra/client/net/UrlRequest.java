package com.veltatra.client.net;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * An HTTP GET of one URL.
 */
public class UrlRequest {
    private final String url;

    public UrlRequest(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Sends the request and returns the response code.
     */
    public int run() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("GET");
            // getResponseCode sends the request and returns an HTTP error status rather than
            // throwing. The body is never read.
            return connection.getResponseCode();
        } finally {
            // Runs on failure too, so the connection is always released.
            connection.disconnect();
        }
    }
}
