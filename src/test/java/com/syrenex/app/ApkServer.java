/*
 * Every request is counted, then answered on the cached thread pool, so a request held at the gate
 * blocks only its own thread. Each body goes out in two writes with a flush between, so a client
 * has seen part of it before the rest arrives. Tests build addresses with url(), which uses the
 * port picked at bind time, and should close the server so held handlers return and threads stop.
 */
package com.syrenex.app;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

/**
 * Test helper: an HTTP server on 127.0.0.1 (port 0). By default every path serves a 1000-byte
 * body, except paths starting with /missing (404). Paths starting with /gated send the first half,
 * then wait for open() (at most 10 s) before the rest. close() opens the gate and stops it.
 * It also empties FileProvider's cache of roots, which would keep an earlier test's folders.
 */
public final class ApkServer implements AutoCloseable {

    /**
     * Counts every request, 404s included, so tests can assert how many requests reached the
     * server.
     */
    public final AtomicInteger requests = new AtomicInteger();
    /**
     * A single count, so once open() runs, every current and later gated request goes through
     * without waiting.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    /**
     * Without an executor, handlers run on the server's dispatching thread, and one gated request
     * would hold up all others.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final HttpServer server;

    public ApkServer() throws IOException {
        // Default bodies are 1000 zero bytes.
        this(path -> path.startsWith("/missing") ? null : new byte[1000]);
    }

    /** Serves the body bodies gives for each path, or 404 where it gives null. */
    public ApkServer(Function<String, byte[]> bodies) throws IOException {
        Fixtures.forgetFileProviderRoots();
        // Port 0 lets the system pick a free port, which url() reads back; a backlog of 0 means
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                requests.incrementAndGet();
                String path = exchange.getRequestURI().getPath();
                byte[] body = bodies.apply(path);
                if (body == null) {
                    // A length of -1 means no body follows.
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                // The full length is declared up front, so a client that stops after the first
                // half can tell the body is short.
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                try {
                    // 1000 bytes go out as 0..499 now and 500..999 later; an odd length such as 7
                    // splits into 3 and then 4.
                    out.write(body, 0, body.length / 2);
                    out.flush();
                    if (path.startsWith("/gated")) {
                        // The await result is ignored, so after 10 s the rest is sent even if the
                        // gate never opened.
                        gate.await(10, TimeUnit.SECONDS);
                    }
                    out.write(body, body.length / 2, body.length - body.length / 2);
                } catch (InterruptedException | IOException e) {
                    // the client went away
                } finally {
                    // The exchange is always closed, so the client's connection ends even after a
                    // failed write.
                    exchange.close();
                }
            }
        });
        server.setExecutor(executor);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Lets the gated downloads finish.
     */
    public void open() {
        gate.countDown();
    }

    @Override
    public void close() {
        // The gate is opened first so handlers waiting in await return before stop(0), which does
        // not wait for open exchanges; shutdownNow then interrupts any thread still running.
        open();
        server.stop(0);
        executor.shutdownNow();
    }
}
