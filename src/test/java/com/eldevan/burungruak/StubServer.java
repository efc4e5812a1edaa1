/*
 * Serves HTTP on the loopback address for tests, picking the response from the request path. Each
 * request increments a counter and then either gets 404, a file from stubs/, or 40000 zero bytes.
 * A slow* name sends its first 1000 bytes and then waits on slowRelease, which the test counts
 * down to release the rest, and close() counts it down too.
 */
package com.eldevan.burungruak;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;

/**
 * The tests' own audio server on the loopback address: the tracks of stubs/ as audio/mpeg, a web
 * page (*.html), nothing under missing/, zeros for any other name, and a slow track (slow*)
 * that waits for the test between its two halves.
 */
final class StubServer implements AutoCloseable {

    final HttpServer server;
    final CountDownLatch slowRelease = new CountDownLatch(1);
    int requests;

    StubServer() throws IOException {
        // Port 0 lets the system pick a free port, which url() reads back from the bound address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests++;
            String name = exchange.getRequestURI().getPath().substring(1);
            if (name.startsWith("missing/")) {
                // A length of -1 sends the 404 with no body at all.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            Path file = Paths.get("stubs", name);
            // Any name with no file under stubs/ gets 40000 zero bytes, which is more than the
            // 1000 bytes the slow path writes first.
            byte[] body = Files.exists(file) ? Files.readAllBytes(file) : new byte[40000];
            exchange.getResponseHeaders().set("Content-Type", name.endsWith(".html") ? "text/html" : "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (name.startsWith("slow")) {
                    // Flushing the first 1000 bytes lets the client start receiving while the
                    // handler waits on the latch.
                    out.write(body, 0, 1000);
                    out.flush();
                    slowRelease.await();
                    out.write(body, 1000, body.length - 1000);
                } else {
                    out.write(body);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (IOException e) {
                // the client hung up
            }
        });
        server.start();
    }

    String url(String name) {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/" + name;
    }

    @Override
    public void close() {
        // Releases any handler still waiting on a slow track before the server is stopped without
        // delay.
        slowRelease.countDown();
        server.stop(0);
    }
}
