package com.veltatra.client.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the ad server's tracking endpoint: a loopback HTTP server that answers 200 to
 * every request and records its request line ("GET /path?query HTTP/1.1") as it came.
 */
public class TrackingServer {
    private final ServerSocket serverSocket;
    private final BlockingQueue<String> requestLines = new LinkedBlockingQueue<String>();

    public TrackingServer() throws IOException {
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!serverSocket.isClosed()) {
                    try (Socket socket = serverSocket.accept()) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
                        requestLines.add(in.readLine());
                        for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
                        }
                        OutputStream out = socket.getOutputStream();
                        out.write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("ISO-8859-1"));
                        out.flush();
                    } catch (IOException e) {
                        // closed by stop(), or a client that went away
                    }
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /** The URL of path on this server. */
    public String url(String path) {
        return "http://127.0.0.1:" + serverSocket.getLocalPort() + path;
    }

    /** The next request line received, waiting up to two seconds; null when none came. */
    public String take() throws InterruptedException {
        return requestLines.poll(2, TimeUnit.SECONDS);
    }

    public void stop() throws IOException {
        serverSocket.close();
    }
}
