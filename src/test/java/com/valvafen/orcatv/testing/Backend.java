package com.valvafen.orcatv.testing;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import stubserver.BackendServer;

/**
 * Points the app at a backend for one test: the stand-in with the sample data, or a server that
 * answers every request with one fixed body.
 */
public final class Backend {

    public static final String SAMPLE_DATA = "stubs/server/sample-data.json";

    /**
     * Exactly one of these two is non-null, because each factory passes null for the other; stop
     * depends on that.
     */
    private final BackendServer standIn;
    private final HttpServer fixed;

    private Backend(BackendServer standIn, HttpServer fixed) {
        this.standIn = standIn;
        this.fixed = fixed;
    }

    public static Backend standIn() throws IOException {
        return standIn(SAMPLE_DATA);
    }

    public static Backend standIn(String dataFile) throws IOException {
        BackendServer server = BackendServer.start(0, dataFile);
        System.setProperty("orcatv.server", server.getBaseUrl());
        return new Backend(server, null);
    }

    public static Backend answering(String body) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        server.createContext("/", exchange -> {
            // A zero length would mean chunked encoding, so an empty body sends -1, meaning no
            // body at all.
            exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.setProperty("orcatv.server", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        return new Backend(null, server);
    }

    /** A base URL where nothing answers. */
    public static void none() throws IOException {
        int port;
        // The socket only reserves a free loopback port and is closed at once, so nothing listens
        // there afterwards.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        System.setProperty("orcatv.server", "http://127.0.0.1:" + port + "/");
    }

    public void stop() {
        if (standIn != null) {
            standIn.stop();
        } else {
            fixed.stop(0);
        }
    }
}
