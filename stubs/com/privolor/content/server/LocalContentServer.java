/*
 * Stand-in for the content server (the vendor's download host for wallpaper and keyboard theme
 * packages): a small HTTP server on localhost that serves the files of one folder, e.g.
 * "res/com.privolor.livewallpaper.<shortname>.zip". AppSettings' base URLs are pointed at
 * getBaseUrl().
 */
package com.privolor.content.server;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class LocalContentServer {

    private final HttpServer server;

    private LocalContentServer(HttpServer server) {
        this.server = server;
    }

    /** Serves root's files on localhost; port 0 takes a free port. */
    public static LocalContentServer start(File root, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        String rootPath = root.getCanonicalPath() + File.separator;
        server.createContext("/", exchange -> {
            File file = new File(root, exchange.getRequestURI().getPath());
            boolean found = "GET".equals(exchange.getRequestMethod()) && file.isFile()
                    && file.getCanonicalPath().startsWith(rootPath);
            if (!found) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "application/zip");
            exchange.sendResponseHeaders(200, file.length());
            try (OutputStream out = exchange.getResponseBody()) {
                Files.copy(file.toPath(), out);
            }
        });
        server.start();
        return new LocalContentServer(server);
    }

    /** "http://localhost:<port>/", ending with '/'. */
    public String getBaseUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }
}
