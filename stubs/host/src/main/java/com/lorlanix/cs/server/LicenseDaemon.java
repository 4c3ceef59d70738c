// Stand-in for the licence daemon that the program's licence client calls on localhost:8081: it
// refuses every request (HTTP 403), so no licence is ever granted.
package com.lorlanix.cs.server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class LicenseDaemon {

    public static final int PORT = 8081;

    private final HttpServer server;

    private LicenseDaemon(HttpServer server) {
        this.server = server;
    }

    public static LicenseDaemon start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            byte[] body = ("{\"status\":403,\"statusMessage\":\"licence daemon stand-in: request refused\"}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(403, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return new LicenseDaemon(server);
    }

    public void stop() {
        server.stop(0);
    }
}
