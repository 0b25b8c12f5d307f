import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the SDK's log server (not the real one), for trying the upload on this machine:
 * java stubs/LogServer.java PORT. It listens on localhost only. POST /v2/bury prints how many
 * pushLogs came and each entry on its own line, then answers 200 when the body carries a non-empty
 * pushLogs list and a reportTime, 400 otherwise. Any other path gets 404.
 */
public class LogServer {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", LogServer::handle);
        server.start();
        System.out.println("Log server stand-in on http://localhost:" + port + "/v2/bury");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        int status = 404;
        if ("/v2/bury".equals(exchange.getRequestURI().getPath()) && "POST".equals(exchange.getRequestMethod())) {
            String body;
            try (InputStream input = exchange.getRequestBody()) {
                body = new String(input.readAllBytes(), StandardCharsets.UTF_8);
            }
            status = 400;
            try {
                Object request = new Json(body).value();
                if (request instanceof Map) {
                    Map<?, ?> params = (Map<?, ?>) request;
                    Object logs = params.get("pushLogs");
                    if (logs instanceof List) {
                        System.out.println("pushLogs: " + ((List<?>) logs).size());
                        for (Object entry : (List<?>) logs) {
                            System.out.println(entry);
                        }
                        if (!((List<?>) logs).isEmpty() && params.get("reportTime") instanceof Number) {
                            status = 200;
                        }
                    }
                }
            } catch (RuntimeException e) {
                System.out.println("Invalid request body: " + e.getMessage());
            }
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    /**
     * A small JSON reader: objects become maps, arrays lists, numbers Double.
     */
    private static final class Json {

        private final String text;
        private int at;

        Json(String text) {
            this.text = text;
        }

        Object value() {
            char c = next();
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                if (peek() != '}') {
                    do {
                        next();
                        String key = string();
                        expect(':');
                        map.put(key, value());
                    } while (next() == ',');
                    at--;
                }
                expect('}');
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                if (peek() != ']') {
                    do {
                        list.add(value());
                    } while (next() == ',');
                    at--;
                }
                expect(']');
                return list;
            }
            if (c == '"') {
                return string();
            }
            int start = at - 1;
            while (at < text.length() && "{}[],: \t\r\n".indexOf(text.charAt(at)) < 0) {
                at++;
            }
            String word = text.substring(start, at);
            return word.equals("null") ? null : word.equals("true") || word.equals("false")
                    ? Boolean.valueOf(word) : Double.valueOf(word);
        }

        /** Reads a string whose opening quote was just read. */
        private String string() {
            StringBuilder out = new StringBuilder();
            for (char c = text.charAt(at++); c != '"'; c = text.charAt(at++)) {
                if (c == '\\') {
                    c = text.charAt(at++);
                    int simple = "bfnrt".indexOf(c);
                    if (c == 'u') {
                        c = (char) Integer.parseInt(text.substring(at, at + 4), 16);
                        at += 4;
                    } else if (simple >= 0) {
                        c = "\b\f\n\r\t".charAt(simple);
                    }
                }
                out.append(c);
            }
            return out.toString();
        }

        private char next() {
            while (Character.isWhitespace(text.charAt(at))) {
                at++;
            }
            return text.charAt(at++);
        }

        private char peek() {
            char c = next();
            at--;
            return c;
        }

        private void expect(char c) {
            if (next() != c) {
                throw new IllegalArgumentException("Expected " + c + " at " + (at - 1));
            }
        }
    }
}
