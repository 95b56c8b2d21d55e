package com.lanrelin.PPR.Stubs;

import com.google.gson.Gson;
import com.lanrelin.PPR.Registration.ConnectionRegistry;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the HTTP registration service that PprRegistration talks to. It is not the real
 * service: it keeps the nodes and their statistics in memory and answers only what
 * PprRegistration sends. It listens on loopback on the port given as its argument (0: a free one).
 */
public class RegistrationService {
    private final Map<String, ConnectionRegistry> nodes = new ConcurrentHashMap<>();
    private final Map<String, String> statistics = new ConcurrentHashMap<>();
    private final Gson gson = new Gson();
    private final HttpServer server;

    public RegistrationService(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/register", ex -> answer(ex, register(query(ex))));
        server.createContext("/getconnections", ex -> answer(ex, gson.toJson(nodes.values())));
        server.createContext("/updatedestination", ex -> answer(ex, updateDestination(query(ex))));
        server.createContext("/updateStatistics", ex -> answer(ex, updateStatistics(ex)));
        server.createContext("/getStatistics", ex -> {
            Map<String, String> q = query(ex);
            answer(ex, statistics.getOrDefault(q.get("connectionID") + ":" + q.get("connectionType"), ""));
        });
        server.start();
    }

    public String getURL() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private String register(Map<String, String> q) {
        try {
            ConnectionRegistry node = new ConnectionRegistry();
            node.setConnectionID(Long.parseLong(q.get("connectionID")));
            node.setConnectionType(Long.parseLong(q.get("connectionType")));
            node.setPort(Integer.parseInt(q.get("port")));
            for (String key : new String[]{"nodeType", "protocol", "host", "description"}) {
                if (q.get(key) == null || q.get(key).isEmpty())
                    return "21901";
            }
            node.setNodeType(q.get("nodeType"));
            node.setProtocol(q.get("protocol"));
            node.setHost(q.get("host"));
            node.setDescription(q.get("description"));
            node.setRegisteredAt(System.currentTimeMillis());
            node.setLastUpdated(node.getRegisteredAt());
            nodes.put(node.getConnectionID() + ":" + node.getConnectionType(), node);
            return "21900";
        } catch (NumberFormatException ex) {
            return "21901";
        }
    }

    private String updateDestination(Map<String, String> q) {
        ConnectionRegistry node = nodes.get(q.get("connectionID") + ":" + q.get("connectionType"));
        if (node == null)
            return "0";
        node.setDestinationConnectionID(Long.parseLong(q.get("destinationConnectionID")));
        node.setDestinationConnectionType(Long.parseLong(q.get("destinationConnectionType")));
        node.setLastUpdated(System.currentTimeMillis());
        return "1";
    }

    private String updateStatistics(HttpExchange ex) throws IOException {
        Map<String, String> q = parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String key = q.get("connectionID") + ":" + q.get("connectionType");
        if (q.get("statistics") == null || !nodes.containsKey(key))
            return "21911";
        statistics.put(key, q.get("statistics"));
        return "1";
    }

    private static Map<String, String> query(HttpExchange ex) {
        return parse(ex.getRequestURI().getRawQuery());
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> values = new HashMap<>();
        if (form == null)
            return values;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    private static void answer(HttpExchange ex, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        RegistrationService service = new RegistrationService(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Registration service stand-in listening on " + service.getURL());
    }
}
