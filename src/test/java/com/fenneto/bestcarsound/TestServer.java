/*
 * Runs a JDK HttpServer on a free loopback port, with one fixed response registered per path. A
 * gated path blocks its reply until stop() opens the gate, and the requested latch records that
 * some request arrived.
 */
package com.fenneto.bestcarsound;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

/** An HTTP server on 127.0.0.1 for the tests; a gated path answers only once it is opened. */
final class TestServer {
    final HttpServer server;
    /**
     * Shared by all paths, so it counts down on the first request to any of them.
     */
    final CountDownLatch requested = new CountDownLatch(1);
    final CountDownLatch gate = new CountDownLatch(1);

    TestServer() throws IOException {
        // Port 0 lets the system pick a free port; url() reads back the one actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    TestServer serve(String path, int status, String type, byte[] body, boolean gated) {
        server.createContext(path, exchange -> {
            requested.countDown();
            try {
                if (gated) gate.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        return this;
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void stop() {
        // The gate is opened before stopping so handlers blocked on it can finish their reply.
        gate.countDown();
        server.stop(0);
    }

    static byte[] bytes(int size) {
        byte[] data = new byte[size];
        // A fixed pattern that wraps modulo 256: byte 0 is 7, byte 1 is 38, and byte 9 is 286 -
        // 256 = 30.
        for (int i = 0; i < size; i++) data[i] = (byte) (i * 31 + 7);
        return data;
    }
}
