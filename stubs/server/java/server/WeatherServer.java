// Stand-in for the weather service: location suggestions, location info, weather and landscapes, computed from stubs/server/places.txt.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * An HTTP server on 127.0.0.1. Run alone (from the repository root):
 * java stubs/server/java/server/WeatherServer.java [port]
 */
public class WeatherServer {
    private static final String SUGGEST_PATH = "/cgi-bin/location_suggestion_search/index.pl/autocomplete";
    private static final String JSON = "application/json; charset=utf-8";

    private final HttpServer myServer;
    private final List<Place> myPlaces = new ArrayList<>();
    private final byte[] myPhoto;

    private static class Place {
        String id, name, region, country, countryName, zone, digest, ipPrefix, station;
        double latitude, longitude;
        String[] landscapes;
    }

    public static void main(String[] args) throws IOException {
        WeatherServer server = new WeatherServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080, "stubs/server/places.txt");
        System.out.println("Weather service stand-in at " + server.getUrl());
    }

    /**
     * Starts serving at once; port 0 picks a free port.
     */
    public WeatherServer(int port, String placesFile) throws IOException {
        for (String line : Files.readAllLines(Paths.get(placesFile), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            Place p = new Place();
            p.id = f[0]; p.name = f[1]; p.region = f[2]; p.country = f[3]; p.countryName = f[4];
            p.latitude = Double.parseDouble(f[5]); p.longitude = Double.parseDouble(f[6]);
            p.zone = f[7]; p.digest = f[8]; p.ipPrefix = f[9]; p.station = f[10];
            p.landscapes = f[11].isEmpty() ? new String[0] : f[11].split(",");
            myPlaces.add(p);
        }
        myPhoto = Files.readAllBytes(Paths.get(placesFile).resolveSibling("landscape.png"));
        myServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        myServer.createContext("/", this::handle);
        myServer.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + myServer.getAddress().getPort();
    }

    public void stop() {
        myServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> q = parseQuery(exchange.getRequestURI().getRawQuery());
        String body;
        int status = 200;
        if (path.equals(SUGGEST_PATH)) {
            body = suggest(q);
        } else if (path.equals("/world")) {
            body = world(q, exchange.getRemoteAddress().getAddress().getHostAddress());
        } else if (path.equals("/weather")) {
            body = weather(q);
        } else if (path.startsWith("/landscape/")) {
            landscape(exchange, path.substring("/landscape/".length()));
            return;
        } else {
            status = 404;
            body = error("not found: " + path);
        }
        send(exchange, status, JSON, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> result = new HashMap<>();
        if (query == null) return result;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq == -1 ? pair : pair.substring(0, eq);
            result.put(key, eq == -1 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return result;
    }

    /**
     * Places whose name starts with the term, ignoring case; none for a term shorter than
     * min_term_length (3 when not given).
     */
    private String suggest(Map<String, String> q) {
        String term = q.getOrDefault("term", "").toLowerCase(Locale.ROOT);
        int min = Integer.parseInt(q.getOrDefault("min_term_length", "3"));
        int max = Integer.parseInt(q.getOrDefault("max_response_count", "10"));
        StringBuilder rows = new StringBuilder("[");
        int n = 0;
        for (Place p : myPlaces) {
            if (term.length() < min || n == max || !p.name.toLowerCase(Locale.ROOT).startsWith(term)) continue;
            if (n++ > 0) rows.append(',');
            rows.append("{\"geoname_id\":").append(str("gn:" + p.id)).append(",\"name\":").append(str(p.name))
                .append(",\"value\":").append(str(p.name + ", " + p.region + ", " + p.countryName))
                .append(",\"region\":").append(str(p.region)).append('}');
        }
        return rows.append(']').toString();
    }

    /**
     * The place by id ("gn:" prefix optional), by "auto" (the place whose IP prefix the caller's
     * address has), or else the place nearest to lat/lon.
     */
    private String world(Map<String, String> q, String remoteAddress) {
        String id = q.get("id");
        Place place = null;
        if ("auto".equals(id)) {
            for (Place p : myPlaces) {
                if (!p.ipPrefix.isEmpty() && remoteAddress.startsWith(p.ipPrefix)) {
                    place = p;
                    break;
                }
            }
        } else if (id != null) {
            place = find(id);
        } else if (q.containsKey("lat") && q.containsKey("lon")) {
            double lat = Double.parseDouble(q.get("lat")), lon = Double.parseDouble(q.get("lon"));
            double best = Double.MAX_VALUE;
            for (Place p : myPlaces) {
                double d = distance(lat, lon, p.latitude, p.longitude);
                if (d < best) {
                    best = d;
                    place = p;
                }
            }
        }
        if (place == null) return error("unknown location, id=" + id + ", lat=" + q.get("lat") + ", lon=" + q.get("lon"));
        StringBuilder l = new StringBuilder("{\"l\":{\"id\":").append(str("gn:" + place.id))
            .append(",\"name\":").append(str(place.name)).append(",\"region\":").append(str(place.region))
            .append(",\"country\":").append(str(place.country)).append(",\"latitude\":").append(place.latitude)
            .append(",\"longitude\":").append(place.longitude).append(",\"timeZone\":").append(offsetHours(place, Instant.now()))
            .append(",\"digest\":").append(str(place.digest));
        if (!place.station.isEmpty()) l.append(",\"station\":{\"id\":").append(str(place.station)).append('}');
        l.append(",\"landscapes\":[");
        for (int i = 0; i < place.landscapes.length; i++) {
            l.append(i > 0 ? "," : "").append("{\"shortId\":").append(str(place.landscapes[i])).append('}');
        }
        return l.append("]}}").toString();
    }

    /**
     * A landscape that a place lists, by short id: "<shortId>/manifest.json" holds its name (the
     * short id in words, "berlin_tv" is "Berlin tv"), "<shortId>/photo.png" is the placeholder photo.
     */
    private void landscape(HttpExchange exchange, String rest) throws IOException {
        String[] parts = rest.split("/");
        boolean isListed = false;
        for (Place p : myPlaces) {
            isListed |= parts.length == 2 && List.of(p.landscapes).contains(parts[0]);
        }
        if (isListed && parts[1].equals("manifest.json")) {
            String name = Character.toUpperCase(parts[0].charAt(0)) + parts[0].substring(1).replace('_', ' ');
            send(exchange, 200, JSON, ("{\"name\":" + str(name) + "}").getBytes(StandardCharsets.UTF_8));
        } else if (isListed && parts[1].equals("photo.png")) {
            send(exchange, 200, "image/png", myPhoto);
        } else {
            send(exchange, 404, JSON, error("not found: /landscape/" + rest).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * "current": the temperature now; "forecast": every 6 hours for 3 days.
     */
    private String weather(Map<String, String> q) {
        Place place = find(q.getOrDefault("location", ""));
        String request = q.get("request");
        if (place == null) return error("unknown location=" + q.get("location"));
        StringBuilder b = new StringBuilder("{\"location\":{\"id\":").append(str("gn:" + place.id))
            .append(",\"digest\":{\"value\":").append(str(place.digest)).append("}},\"provider\":")
            .append(str(q.getOrDefault("provider", "default"))).append(',');
        Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        if ("current".equals(request)) {
            return b.append("\"current\":").append(interval(place, now, "time")).append('}').toString();
        }
        if (!"forecast".equals(request)) return error("unknown request=" + request);
        b.append("\"forecast\":{\"interval\":[");
        Instant start = Instant.ofEpochSecond(now.getEpochSecond() / 21600 * 21600);
        for (int i = 0; i < 12; i++) {
            b.append(i > 0 ? "," : "").append(interval(place, start.plusSeconds(i * 21600L), "start"));
        }
        return b.append("]}}").toString();
    }

    private Place find(String id) {
        String bare = id.startsWith("gn:") ? id.substring(3) : id;
        for (Place p : myPlaces) {
            if (p.id.equals(bare)) return p;
        }
        return null;
    }

    private static String interval(Place place, Instant time, String timeKey) {
        return "{\"" + timeKey + "\":" + str(time.toString()) + ",\"temperature\":{\"value\":" + temperature(place, time) + "}}";
    }

    /**
     * Warmer towards the equator, a yearly swing that grows with latitude (peaking in late July
     * in the north), and a daily swing peaking at 15:00 local time.
     */
    private static double temperature(Place place, Instant time) {
        ZonedDateTime local = time.atZone(ZoneId.of(place.zone));
        double lat = Math.abs(place.latitude);
        double season = Math.cos(2 * Math.PI * (local.getDayOfYear() - 200) / 365.25) * Math.signum(place.latitude);
        double day = Math.cos(2 * Math.PI * (local.getHour() + local.getMinute() / 60.0 - 15) / 24);
        return Math.round((27 - 0.3 * lat + 0.25 * lat * season + 4 * day) * 10) / 10.0;
    }

    private static float offsetHours(Place place, Instant time) {
        return ZoneId.of(place.zone).getRules().getOffset(time).getTotalSeconds() / 3600f;
    }

    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double a = Math.pow(Math.sin((p2 - p1) / 2), 2)
            + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(lon2 - lon1) / 2), 2);
        return 2 * Math.asin(Math.sqrt(a));
    }

    private static String error(String text) {
        return "{\"error\":{\"$t\":" + str(text) + "}}";
    }

    private static String str(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
