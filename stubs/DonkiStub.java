/*
 * Stand-in for the space-weather FLR endpoint that MainActivity.refreshSolarFlares fetches, since
 * these machines can't reach the real server. It answers GET on /DONKI-API/get/FLR?startDate=
 * yyyy-MM-dd&endDate=yyyy-MM-dd with the JSON array of the events in its events file whose
 * beginTime falls in that window, both ends included, in the file's order. A missing or malformed
 * date gets HTTP 400. Runs with the JDK alone:
 *   java stubs/DonkiStub.java PORT EVENTS_FILE
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DonkiStub {
    private static final Pattern BEGIN_TIME = Pattern.compile("\"beginTime\"\\s*:\\s*\"(\\d{4}-\\d{2}-\\d{2})");

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        List<String> events = splitArray(Files.readString(Path.of(args[1])));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/DONKI-API/get/FLR", exchange -> answer(exchange, events));
        server.start();
        System.out.println("DonkiStub listening on http://127.0.0.1:" + port + "/DONKI-API/get/FLR");
    }

    private static void answer(HttpExchange exchange, List<String> events) throws IOException {
        if (!"GET".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "{\"error\":\"only GET\"}");
            return;
        }
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) query.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        LocalDate start;
        LocalDate end;
        try {
            start = LocalDate.parse(query.getOrDefault("startDate", ""));
            end = LocalDate.parse(query.getOrDefault("endDate", ""));
        } catch (DateTimeParseException e) {
            send(exchange, 400, "{\"error\":\"startDate and endDate must be dates as yyyy-MM-dd\"}");
            return;
        }
        List<String> chosen = new ArrayList<>();
        for (String event : events) {
            Matcher begin = BEGIN_TIME.matcher(event);
            if (!begin.find()) continue;
            LocalDate day = LocalDate.parse(begin.group(1));
            if (!day.isBefore(start) && !day.isAfter(end)) chosen.add(event);
        }
        send(exchange, 200, "[" + String.join(",", chosen) + "]");
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Splits a JSON array of objects into the objects' texts, minding strings and nesting. */
    private static List<String> splitArray(String json) {
        List<String> objects = new ArrayList<>();
        int depth = 0;
        int from = -1;
        boolean inString = false;
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            if (inString) {
                if (c == '\\') i++;
                else if (c == '"') inString = false;
            } else if (c == '"') {
                inString = true;
            } else if (c == '{') {
                if (depth++ == 0) from = i;
            } else if (c == '}' && --depth == 0) {
                objects.add(json.substring(from, i + 1));
            }
        }
        return objects;
    }
}
