/*
 * Stand-in for the push service's server, which can't be had: it speaks the protocol that
 * com.privizo.openpush.PushService expects, on 127.0.0.1 only.
 * UDP: {"action":"get_device_id"} gives a new device_id; {"action":"login","device_id":…} gives
 * timeout, fetch_url and send_url for a known id, error for an unknown one.
 * HTTP: POST send_url?device_id=… queues the JSON body and sends {"message":n} (n counting up) over
 * UDP to the device's last address; GET fetch_url?device_id=… answers the queued messages as a JSON
 * array and empties the queue.
 */
package pushserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class PushServer {
    private static final int LOGIN_TIMEOUT = 300; // seconds

    private final DatagramSocket udp;
    private final HttpServer http;
    private final Map<String, List<String>> queues = new ConcurrentHashMap<>();
    private final Map<String, SocketAddress> addresses = new ConcurrentHashMap<>();
    private final AtomicInteger counter = new AtomicInteger();

    public PushServer() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        udp = new DatagramSocket(new InetSocketAddress(loopback, 0));
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        http.createContext("/send", this::send);
        http.createContext("/fetch", this::fetch);
        http.start();
        Thread thread = new Thread(this::serveUdp, "pushserver");
        thread.setDaemon(true);
        thread.start();
    }

    /** host:port of the UDP side, for the server_addr setting */
    public String address() {
        return "127.0.0.1:" + udp.getLocalPort();
    }

    private void serveUdp() {
        byte[] buf = new byte[1024];
        while (true) {
            DatagramPacket dp = new DatagramPacket(buf, buf.length);
            try {
                udp.receive(dp);
                JSONObject request = new JSONObject(new String(dp.getData(), 0, dp.getLength(), StandardCharsets.UTF_8));
                String id = request.optString("device_id");
                JSONObject reply = new JSONObject();
                switch (request.optString("action")) {
                    case "get_device_id":
                        id = UUID.randomUUID().toString();
                        queues.put(id, new ArrayList<>());
                        reply.put("device_id", id);
                        break;
                    case "login":
                        if (!queues.containsKey(id)) {
                            reply.put("error", "unknown device_id");
                            break;
                        }
                        addresses.put(id, dp.getSocketAddress());
                        String base = "http://127.0.0.1:" + http.getAddress().getPort();
                        reply.put("timeout", LOGIN_TIMEOUT).put("fetch_url", base + "/fetch").put("send_url", base + "/send");
                        break;
                    default:
                        continue;
                }
                sendUdp(reply, dp.getSocketAddress());
            } catch (JSONException e) {
                // not a request: ignored
            } catch (IOException e) {
                return;
            }
        }
    }

    private void sendUdp(JSONObject json, SocketAddress to) throws IOException {
        byte[] data = json.toString().getBytes(StandardCharsets.UTF_8);
        udp.send(new DatagramPacket(data, data.length, to));
    }

    private void send(HttpExchange exchange) throws IOException {
        List<String> queue = queueOf(exchange);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (queue == null) {
            reply(exchange, 404, "{\"error\":\"unknown device_id\"}");
            return;
        }
        try {
            new JSONObject(body);
        } catch (JSONException e) {
            reply(exchange, 400, "{\"error\":\"not a JSON object\"}");
            return;
        }
        int n;
        synchronized (queue) {
            queue.add(body);
            n = counter.incrementAndGet();
        }
        SocketAddress to = addresses.get(deviceId(exchange));
        try {
            if (to != null) sendUdp(new JSONObject().put("message", n), to);
        } catch (JSONException ignored) {
        }
        reply(exchange, 200, "{\"message\":" + n + "}");
    }

    private void fetch(HttpExchange exchange) throws IOException {
        List<String> queue = queueOf(exchange);
        if (queue == null) {
            reply(exchange, 404, "{\"error\":\"unknown device_id\"}");
            return;
        }
        String body;
        synchronized (queue) {
            body = "[" + String.join(",", queue) + "]";
            queue.clear();
        }
        reply(exchange, 200, body);
    }

    private String deviceId(HttpExchange exchange) {
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("device_id=")) return URLDecoder.decode(pair.substring(10), StandardCharsets.UTF_8);
        }
        return null;
    }

    private List<String> queueOf(HttpExchange exchange) {
        String id = deviceId(exchange);
        return id == null ? null : queues.get(id);
    }

    private void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, data.length);
        exchange.getResponseBody().write(data);
        exchange.close();
    }
}
