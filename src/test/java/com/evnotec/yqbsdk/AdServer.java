/*
 * Runs a JDK HttpServer on a free loopback port and scripts its replies per path for the SDK
 * tests. One handler for every path records the path and the decoded form, then hands out the next
 * queued body for that path, keeping the last one to repeat. The test thread and the server thread
 * share the maps and list, which is why they are concurrent collections.
 */
package com.evnotec.yqbsdk;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The ad server a test sets up: each path answers the bodies given for it in turn (the last one again after
 * that), other paths 404; the forms it was sent are kept by path.
 */
final class AdServer {
    private final Map<String, Deque<byte[]>> answers = new ConcurrentHashMap<>();
    final List<String> paths = new CopyOnWriteArrayList<>();
    final Map<String, Map<String, String>> forms = new ConcurrentHashMap<>();
    private final HttpServer server;

    AdServer() throws IOException {
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            Map<String, String> form = new HashMap<>();
            // A pair without '=' maps to an empty value, a repeated key keeps its last value, and
            // an empty body gives one entry with an empty key.
            for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
            paths.add(path);
            // forms keeps only the latest form per path, while paths keeps every request in
            // arrival order.
            forms.put(path, form);
            Deque<byte[]> queue = answers.get(path);
            // With bodies A, B and C queued, requests get A, B, then C on every later call; a path
            // never answered gets null and so a 404.
            byte[] body = queue == null ? null : queue.size() > 1 ? queue.poll() : queue.peek();
            // A length of -1 sends the response with no body.
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = ex.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        server.start();
    }

    /** Answers the path with these bodies, one a request. */
    void answer(String path, String... json) {
        Deque<byte[]> queue = new ArrayDeque<>();
        for (String body : json) {
            queue.add(body.getBytes(StandardCharsets.UTF_8));
        }
        answers.put(path, queue);
    }

    void answer(String path, byte[] body) {
        answers.put(path, new ArrayDeque<>(List.of(body)));
    }

    String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    void stop() {
        server.stop(0);
    }
}
