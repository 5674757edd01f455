/*
 * Stand-in for the maker's native local web engine, which can't be had: only what main calls.
 * start() reads the "key = value" lines of the app info, listens on 127.0.0.1 (webport = -N: the
 * first free port from N up) and answers GET with the files of the web pack that packwww names
 * (a zip in the data folder; "/" is index.htm; anything else 404). message() keeps each JSON it is
 * handed; GET /message gives them as a JSON array, oldest first, and forgets them.
 */
package com.drarovio.api;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class appweb {
    private static HttpServer server;
    private static ZipFile pack;
    private static final List<String> messages = new ArrayList<>();

    public static void start(String dataPath, String appinfo) {
        Map<String, String> conf = new HashMap<>();
        for (String line : appinfo.split("\n")) {
            int i = line.indexOf('=');
            if (i > 0) conf.put(line.substring(0, i).trim(), line.substring(i + 1).trim());
        }
        try {
            pack = conf.containsKey("packwww") ? new ZipFile(new File(dataPath, conf.get("packwww"))) : null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        int port = Integer.parseInt(conf.getOrDefault("webport", "0"));
        for (int p = Math.abs(port); server == null; p++) {
            try {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), p), 0);
            } catch (IOException e) {
                if (port >= 0) throw new UncheckedIOException(e);
            }
        }
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String name = path.equals("/") ? "index.htm" : path.substring(1);
            byte[] body = null;
            if (path.equals("/message")) {
                synchronized (messages) {
                    body = ("[" + String.join(",", messages) + "]").getBytes(StandardCharsets.UTF_8);
                    messages.clear();
                }
                name = "message.json";
            } else if (pack != null) {
                ZipEntry entry = pack.getEntry(name);
                if (entry != null && !entry.isDirectory()) body = pack.getInputStream(entry).readAllBytes();
            }
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                String type = URLConnection.guessContentTypeFromName(name);
                exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
    }

    public static void message(String json) {
        synchronized (messages) {
            messages.add(json);
        }
    }

    public static int getport() {
        return server.getAddress().getPort();
    }

    public static void stop() {
        server.stop(0);
        server = null;
        try {
            if (pack != null) pack.close();
        } catch (IOException ignored) {
        }
    }
}
