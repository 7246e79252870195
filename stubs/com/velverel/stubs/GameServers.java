/*
 * Local HTTP server on a free port: /login turns code and clientId into an openid from their MD5,
 * and a complete /order form gets a signed pay order; url() gives the addresses the plug-in is
 * configured with.
 */
package com.velverel.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Stands in for the game's login and order servers: an HTTP server on 127.0.0.1 at a free port.
 * GET /login?code=..&clientId=.. exchanges WeChat's code for an openid; a form POST to /order
 * makes a WeChat Pay order for the given WeChat app id, signed with the merchant's key.
 */
public class GameServers {
    private static final String[] ORDER_FIELDS = {"clientId", "func", "product", "uid", "sid", "plat", "lan", "ext"};
    private static final String PARTNER_ID = "1000000001";
    private static final String MERCHANT_KEY = "merchant-key-of-the-game";
    private final HttpServer server;
    private final String appId;

    public GameServers(String appId) throws IOException {
        this.appId = appId;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/login", exchange -> reply(exchange, login(exchange)));
        server.createContext("/order", exchange -> reply(exchange, order(exchange)));
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    private String login(HttpExchange exchange) {
        Map<String, String> query = decode(exchange.getRequestURI().getRawQuery());
        String code = query.getOrDefault("code", "");
        String clientId = query.getOrDefault("clientId", "");
        Map<String, Object> reply = code.isEmpty() ? Map.of("code", 40029, "errmsg", "invalid code")
                : !clientId.matches("[1-9][0-9]*") ? Map.of("code", 40013, "errmsg", "invalid clientId " + clientId)
                : Map.of("code", 0, "openid", "o" + md5(clientId + ":" + code).substring(0, 27));
        return new JSONObject(reply).toString();
    }

    /**
     * The order, or null for a form that lacks one of its fields.
     */
    private String order(HttpExchange exchange) throws IOException {
        Map<String, String> form = decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        for (String field : ORDER_FIELDS) {
            if (!form.containsKey(field)) {
                return null;
            }
        }
        TreeMap<String, String> order = new TreeMap<>();
        order.put("appid", appId);
        order.put("partnerid", PARTNER_ID);
        order.put("prepayid", "wx" + UUID.randomUUID().toString().replace("-", ""));
        order.put("noncestr", UUID.randomUUID().toString().replace("-", "").substring(0, 16));
        order.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        order.put("package", "Sign=WXPay");
        StringBuilder signed = new StringBuilder();
        for (Map.Entry<String, String> field : order.entrySet()) {
            signed.append(field.getKey()).append('=').append(field.getValue()).append('&');
        }
        order.put("sign", md5(signed + "key=" + MERCHANT_KEY).toUpperCase());
        return new JSONObject(order).toString();
    }

    private static Map<String, String> decode(String encoded) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Answers 200 with body, or 400 where body is null.
     */
    private static void reply(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = (body == null ? "missing field" : body).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(body == null ? 400 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
