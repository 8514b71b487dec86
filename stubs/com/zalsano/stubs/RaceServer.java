/*
 * Stand-in for the race web service. It answers the URLs that WebServiceController.urlForAction
 * builds, <protocol><host>/<api_version>/android/<version>/<mode>/<action>/<uuid>/<params...>,
 * on the loopback, from riders, notices and daily times held in a data file (stubs/race_data.json).
 * Every reply is HTTP 200 with a JSON body whose "status" and "message" give the outcome; every
 * body is computed from the request, the data and what earlier requests stored. It also serves the
 * uploaded images (/images/<n>.jpg) and a page per uploader listing them (/album/<uuid>).
 */
package com.zalsano.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RaceServer {
    public static final int DEFAULT_PORT = 18089;
    public static final String DEFAULT_DATA = "stubs/race_data.json";

    /** One location fix received by log_location; systemId is null when no rider was signed in. */
    public static class StoredFix {
        public final String uuid;
        public final Long systemId;
        public final double latitude, longitude, remaining;
        public final String timestamp;

        StoredFix(String uuid, Long systemId, double latitude, double longitude, double remaining, String timestamp) {
            this.uuid = uuid; this.systemId = systemId; this.latitude = latitude; this.longitude = longitude;
            this.remaining = remaining; this.timestamp = timestamp;
        }
    }

    /** One image received by upload_image; latitude, longitude and caption are null when not sent. */
    public static class StoredImage {
        public final String uuid, timestamp, caption, url;
        public final Double latitude, longitude;
        public final byte[] bytes;

        StoredImage(String uuid, String timestamp, Double latitude, Double longitude, String caption, byte[] bytes, String url) {
            this.uuid = uuid; this.timestamp = timestamp; this.latitude = latitude; this.longitude = longitude;
            this.caption = caption; this.bytes = bytes; this.url = url;
        }
    }

    static class Rider {
        @SerializedName("system_id") long systemId;
        @SerializedName("race_number") String raceNumber;
        @SerializedName("name") String name;
        @SerializedName("team_name") String teamName;
        @SerializedName("date_of_birth") String dateOfBirth;
        @SerializedName("category") String category;
        @SerializedName("friends") List<Long> friends;
        /** Day 1 to 9 as "HH:mm:ss"; null where the rider has no time for that day. */
        @SerializedName("times") List<String> times;
    }

    static class Data {
        @SerializedName("stage_distances_km") double[] stageDistancesKm;
        @SerializedName("supporter_friends") List<Long> supporterFriends;
        @SerializedName("riders") List<Rider> riders;
        @SerializedName("notices") JsonArray notices;
    }

    private final Data data;
    private final HttpServer server;
    private final Map<String, Long> riderSessions = new HashMap<>();
    private final Set<String> supporterSessions = new HashSet<>();
    private final List<StoredFix> fixes = new ArrayList<>();
    private final List<StoredImage> images = new ArrayList<>();

    private RaceServer(Data data, int port) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on the port (0 picks a free one) with the data at -Drace.data or stubs/race_data.json. */
    public static RaceServer start(int port) throws IOException {
        return start(port, System.getProperty("race.data", DEFAULT_DATA));
    }

    public static RaceServer start(int port, String dataPath) throws IOException {
        try (Reader reader = new InputStreamReader(Files.newInputStream(Paths.get(dataPath)), StandardCharsets.UTF_8)) {
            return new RaceServer(new Gson().fromJson(reader, Data.class), port);
        }
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://localhost:" + port();
    }

    public synchronized List<StoredFix> storedLocations() {
        return new ArrayList<>(fixes);
    }

    public synchronized List<StoredImage> storedImages() {
        return new ArrayList<>(images);
    }

    /** The system id of the rider signed in with this uuid, or null. */
    public synchronized Long riderLoggedIn(String uuid) {
        return riderSessions.get(uuid);
    }

    public synchronized boolean supporterLoggedIn(String uuid) {
        return supporterSessions.contains(uuid);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        RaceServer raceServer = start(port);
        System.out.println("Race web service stand-in on " + raceServer.baseUrl());
        Thread.currentThread().join();
    }

    /*
     * Dispatch
     */

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String[] parts = exchange.getRequestURI().getRawPath().split("/");
            if (parts.length == 3 && parts[1].equals("images")) {
                serveImage(exchange, parts[2]);
            } else if (parts.length == 3 && parts[1].equals("album")) {
                serveAlbum(exchange, decode(parts[2]));
            } else if (parts.length >= 7 && parts[2].equals("android")) {
                // /<api>/android/<version>/<mode>/<action>/<uuid>/<params...>
                List<String> params = new ArrayList<>();
                for (int i = 7; i < parts.length; i++) {
                    if (!parts[i].isEmpty()) params.add(parts[i]);
                }
                byte[] body = exchange.getRequestBody().readAllBytes();
                JsonObject reply;
                synchronized (this) {
                    reply = api(exchange, parts[5], decode(parts[6]), params, body);
                }
                send(exchange, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(exchange, 200, "application/json; charset=utf-8",
                    status(500, "server error: " + e).toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private JsonObject api(HttpExchange exchange, String action, String uuid, List<String> params, byte[] body)
            throws IOException {
        switch (action) {
            case "rider_search": return riderSearch(uuid, params);
            case "login": return login(uuid, params);
            case "login_supporter":
                riderSessions.remove(uuid);
                supporterSessions.add(uuid);
                return status(200, "supporter signed in");
            case "logout":
                boolean known = riderSessions.remove(uuid) != null | supporterSessions.remove(uuid);
                return status(200, known ? "signed out" : "was not signed in");
            case "get_notices": {
                JsonObject reply = status(200, "OK");
                reply.add("data", data.notices == null ? new JsonArray() : data.notices.deepCopy());
                return reply;
            }
            case "upload_image": return uploadImage(exchange, uuid, params, body);
            case "get_results": return results(uuid, params);
            case "log_location": return logLocation(uuid, body);
            default: return status(404, "unknown action " + action);
        }
    }

    /*
     * Actions
     */

    /**
     * Riders whose race number starts with the term: "101" finds one rider, "10" all of 101-106.
     * The term comes encoded as the caption does ('+' for a space).
     */
    private JsonObject riderSearch(String uuid, List<String> params) {
        if (params.isEmpty()) return status(400, "no search term");
        String term = URLDecoder.decode(params.get(0), StandardCharsets.UTF_8).trim();
        JsonArray found = new JsonArray();
        for (Rider rider : data.riders) {
            if (!term.isEmpty() && rider.raceNumber.startsWith(term)) {
                JsonObject row = riderRow(rider);
                row.addProperty("date_of_birth", rider.dateOfBirth);
                row.addProperty("in_use", inUseByOther(rider.systemId, uuid));
                found.add(row);
            }
        }
        JsonObject reply = status(200, found.size() + " riders found");
        reply.add("data", found);
        return reply;
    }

    private JsonObject login(String uuid, List<String> params) {
        Rider rider = params.isEmpty() ? null : riderById(decode(params.get(0)));
        if (rider == null) return status(401, "unknown rider");
        if (inUseByOther(rider.systemId, uuid)) return status(409, "rider is in use on another device");
        supporterSessions.remove(uuid);
        riderSessions.put(uuid, rider.systemId);
        return status(200, "signed in as " + rider.name);
    }

    /** Params: timestamp, then up to two numbers (latitude, longitude), then the encoded caption. */
    private JsonObject uploadImage(HttpExchange exchange, String uuid, List<String> params, byte[] body) {
        if (!exchange.getRequestMethod().equals("POST")) return status(405, "upload_image needs a POST");
        if (params.isEmpty()) return status(400, "no timestamp");
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] image = multipartPart(contentType, body, "upload_img");
        if (image == null) return status(400, "no upload_img part");

        List<String> rest = new ArrayList<>(params.subList(1, params.size()));
        List<Double> coords = new ArrayList<>();
        while (!rest.isEmpty() && coords.size() < 2 && isNumber(decode(rest.get(0)))) {
            coords.add(Double.parseDouble(decode(rest.remove(0))));
        }
        String caption = rest.isEmpty() ? null : URLDecoder.decode(String.join("/", rest), StandardCharsets.UTF_8);

        String url = baseUrl() + "/images/" + (images.size() + 1) + ".jpg";
        images.add(new StoredImage(uuid, decode(params.get(0)), coords.size() > 0 ? coords.get(0) : null,
                coords.size() > 1 ? coords.get(1) : null, caption, image, url));

        JsonObject picture = new JsonObject();
        picture.addProperty("url", url);
        picture.addProperty("album_url", baseUrl() + "/album/" + uuid);
        JsonObject reply = status(200, "image " + images.size() + " stored");
        reply.add("data", picture);
        return reply;
    }

    /**
     * A rider gets the day's time, positions and average speed, the overall time and positions
     * after that day, and the friends' rows; a supporter gets the friends' rows only.
     */
    private JsonObject results(String uuid, List<String> params) {
        Long riderId = riderSessions.get(uuid);
        if (riderId == null && !supporterSessions.contains(uuid)) return status(401, "not signed in");
        int day = params.isEmpty() || !params.get(0).matches("[1-9]") ? 0 : Integer.parseInt(params.get(0));
        if (day == 0) return status(400, "day must be 1 to 9");

        JsonObject result = new JsonObject();
        result.addProperty("race_day", day);
        List<Long> friendIds = data.supporterFriends;
        Rider me = riderId == null ? null : riderById(String.valueOf(riderId));
        if (me != null) {
            friendIds = me.friends;
            Long today = dayTime(me, day), overall = overallTime(me, day);
            if (today != null) {
                result.addProperty("today_time", format(today));
                result.addProperty("day_position", position(me, day, false, false));
                result.addProperty("day_cat_position", position(me, day, true, false));
                double km = data.stageDistancesKm[day - 1];
                result.addProperty("ave_speed", Math.round(km / (today / 3600.0) * 10) / 10.0);
            }
            if (overall != null) {
                result.addProperty("overall_time", format(overall));
                result.addProperty("overall_position", position(me, day, false, true));
                result.addProperty("overall_cat_position", position(me, day, true, true));
            }
        }

        List<Rider> friends = new ArrayList<>();
        for (Long id : friendIds == null ? new ArrayList<Long>() : friendIds) {
            Rider friend = riderById(String.valueOf(id));
            if (friend != null && friend != me) friends.add(friend);
        }
        // Fastest on the day first; friends without a time that day come last.
        friends.sort((a, b) -> Long.compare(orMax(dayTime(a, day)), orMax(dayTime(b, day))));
        JsonArray rows = new JsonArray();
        for (Rider friend : friends) {
            JsonObject row = riderRow(friend);
            Long today = dayTime(friend, day), overall = overallTime(friend, day);
            if (today != null) row.addProperty("today_time", format(today));
            if (overall != null) row.addProperty("time", format(overall));
            StoredFix last = lastFix(friend.systemId);
            if (last != null) {
                row.addProperty("latitude", last.latitude);
                row.addProperty("longitude", last.longitude);
            }
            rows.add(row);
        }
        result.add("friends", rows);

        JsonObject reply = status(200, "results for day " + day);
        reply.add("data", result);
        return reply;
    }

    /** Body: a JSON array of {latitude, longitude, remaining, timestamp}. */
    private JsonObject logLocation(String uuid, byte[] body) {
        JsonElement parsed;
        try {
            parsed = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            return status(400, "body is not JSON");
        }
        if (!parsed.isJsonArray()) return status(400, "body must be a JSON array of fixes");
        List<StoredFix> received = new ArrayList<>();
        for (JsonElement element : parsed.getAsJsonArray()) {
            if (!element.isJsonObject()) return status(400, "each fix must be an object");
            JsonObject fix = element.getAsJsonObject();
            if (!fix.has("latitude") || !fix.has("longitude")) return status(400, "fix without latitude/longitude");
            received.add(new StoredFix(uuid, riderSessions.get(uuid), fix.get("latitude").getAsDouble(),
                    fix.get("longitude").getAsDouble(), fix.has("remaining") ? fix.get("remaining").getAsDouble() : 0,
                    fix.has("timestamp") ? fix.get("timestamp").getAsString() : null));
        }
        fixes.addAll(received);
        return status(200, "stored " + received.size() + " fixes");
    }

    /*
     * Race arithmetic
     */

    private static Long dayTime(Rider rider, int day) {
        String time = rider.times != null && rider.times.size() >= day ? rider.times.get(day - 1) : null;
        if (time == null) return null;
        String[] hms = time.split(":");
        return Long.parseLong(hms[0]) * 3600 + Long.parseLong(hms[1]) * 60 + Long.parseLong(hms[2]);
    }

    /** The sum of days 1 to day, or null when any of those days has no time. */
    private static Long overallTime(Rider rider, int day) {
        long total = 0;
        for (int d = 1; d <= day; d++) {
            Long time = dayTime(rider, d);
            if (time == null) return null;
            total += time;
        }
        return total;
    }

    /** 1 + the number of riders (of the same category, if asked) with a faster time. */
    private int position(Rider me, int day, boolean sameCategory, boolean overall) {
        long mine = overall ? overallTime(me, day) : dayTime(me, day);
        int position = 1;
        for (Rider other : data.riders) {
            if (sameCategory && !other.category.equals(me.category)) continue;
            Long theirs = overall ? overallTime(other, day) : dayTime(other, day);
            if (theirs != null && theirs < mine) position++;
        }
        return position;
    }

    private static long orMax(Long value) {
        return value == null ? Long.MAX_VALUE : value;
    }

    private static String format(long seconds) {
        return String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /*
     * Helpers
     */

    private Rider riderById(String systemId) {
        for (Rider rider : data.riders) {
            if (String.valueOf(rider.systemId).equals(systemId)) return rider;
        }
        return null;
    }

    private boolean inUseByOther(long systemId, String uuid) {
        for (Map.Entry<String, Long> session : riderSessions.entrySet()) {
            if (session.getValue() == systemId && !session.getKey().equals(uuid)) return true;
        }
        return false;
    }

    private StoredFix lastFix(long systemId) {
        for (int i = fixes.size() - 1; i >= 0; i--) {
            if (fixes.get(i).systemId != null && fixes.get(i).systemId == systemId) return fixes.get(i);
        }
        return null;
    }

    private static JsonObject riderRow(Rider rider) {
        JsonObject row = new JsonObject();
        row.addProperty("system_id", rider.systemId);
        row.addProperty("race_number", rider.raceNumber);
        row.addProperty("name", rider.name);
        row.addProperty("team_name", rider.teamName);
        return row;
    }

    private static JsonObject status(int status, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", status);
        reply.addProperty("message", message);
        return reply;
    }

    /** Percent-decoding that keeps '+' (timestamps carry "+02:00"). */
    private static String decode(String segment) {
        return URLDecoder.decode(segment.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private static boolean isNumber(String text) {
        return text.matches("-?\\d+(\\.\\d+)?");
    }

    /** The content of the multipart part with the given name, or null. */
    static byte[] multipartPart(String contentType, byte[] body, String name) {
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0) return null;
        String boundary = contentType.substring(at + 9).split(";")[0].trim().replace("\"", "");
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersEnd = indexOf(body, blank, start);
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), start + delimiter.length);
            if (headersEnd < 0 || next < 0 || headersEnd > next) return null;
            String headers = new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1);
            if (headers.contains("name=\"" + name + "\"")) return Arrays.copyOfRange(body, headersEnd + 4, next);
            start = next + 2;
        }
        return null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private void serveImage(HttpExchange exchange, String file) throws IOException {
        StoredImage image = null;
        synchronized (this) {
            for (StoredImage stored : images) {
                if (stored.url.endsWith("/images/" + file)) image = stored;
            }
        }
        if (image == null) send(exchange, 404, "text/plain", "no such image".getBytes(StandardCharsets.UTF_8));
        else send(exchange, 200, "image/jpeg", image.bytes);
    }

    private void serveAlbum(HttpExchange exchange, String uuid) throws IOException {
        StringBuilder html = new StringBuilder("<html><body><h1>Race photos</h1>");
        synchronized (this) {
            for (StoredImage image : images) {
                if (!image.uuid.equals(uuid)) continue;
                String caption = image.caption == null ? "" : image.caption.replace("&", "&amp;").replace("<", "&lt;");
                html.append("<p><img src=\"").append(image.url).append("\" width=\"320\"><br>").append(caption).append("</p>");
            }
        }
        send(exchange, 200, "text/html; charset=utf-8", html.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
