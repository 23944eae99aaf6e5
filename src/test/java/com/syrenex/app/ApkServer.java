package com.syrenex.app;

import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Test helper: an HTTP server on 127.0.0.1 (port 0) for downloads. Every path serves a 1000-byte
 * body, except paths starting with /missing (404). Paths starting with /gated send the first 500
 * bytes, then wait for open() (at most 10 s) before the rest. close() opens the gate and stops it.
 * It also empties FileProvider's cache of roots, which would keep an earlier test's folders.
 */
public final class ApkServer implements AutoCloseable {

    public final AtomicInteger requests = new AtomicInteger();
    private final CountDownLatch gate = new CountDownLatch(1);
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final HttpServer server;

    public ApkServer() throws IOException {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                requests.incrementAndGet();
                String path = exchange.getRequestURI().getPath();
                if (path.startsWith("/missing")) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                byte[] body = new byte[1000];
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                try {
                    out.write(body, 0, 500);
                    out.flush();
                    if (path.startsWith("/gated")) {
                        gate.await(10, TimeUnit.SECONDS);
                    }
                    out.write(body, 500, 500);
                } catch (InterruptedException | IOException e) {
                    // the client went away
                } finally {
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
        open();
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * Runs the main looper until the condition holds; fails after 10 s.
     */
    public static void until(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }
}
