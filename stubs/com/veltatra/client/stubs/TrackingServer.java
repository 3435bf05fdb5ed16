package com.veltatra.client.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the ad server's tracking endpoint: a loopback HTTP server that answers 200 to
 * every request and records its request line ("GET /path?query HTTP/1.1").
 */
public class TrackingServer {
    private final HttpServer server;
    private final BlockingQueue<String> requestLines = new LinkedBlockingQueue<String>();

    public TrackingServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                requestLines.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + exchange.getProtocol());
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            }
        });
        server.start();
    }

    /** The URL of path on this server. */
    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The next request line received, waiting up to two seconds; null when none came. */
    public String take() throws InterruptedException {
        return requestLines.poll(2, TimeUnit.SECONDS);
    }

    public void stop() {
        server.stop(0);
    }
}
