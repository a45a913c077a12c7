package stubs;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the university's API server, which can't be had here. A plain HTTP server on
 * 127.0.0.1 that answers the app's requests from state kept in memory, seeded from
 * stubs/data/api-seed.json: people with passwords and menus, live classes placed relative to the
 * time of each request, and archive videos with HLS playlists in a primary and a backup folder.
 * The OTP that loginfirst makes is printed on standard output, in place of the SMS gateway.
 * Run it alone with main (port as the first argument, 8080 if none), or start it in-process with
 * start(0) on a free port.
 */
public class ApiServer {
    private static final int PAGE_SIZE = 10;
    private static final int SEGMENT_SECONDS = 10;
    private static final String NOT_FOUND = "{\"Message\":\"Data not found !\"}";
    private static final String TIME = "yyyy-MM-dd'T'HH:mm:ss";

    private final HttpServer server;
    private final JsonObject seed;
    private final Map<String, JsonObject> people = new HashMap<>();
    private final Map<String, String> otps = new HashMap<>();
    private final Map<String, String> pins = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final List<JsonObject> videos = new ArrayList<>();
    private final List<String> exceptions = new CopyOnWriteArrayList<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private int versionCode;
    private boolean forceUpdate;
    private boolean technicalIssue;

    private ApiServer(int port) throws IOException {
        try (InputStream in = ApiServer.class.getResourceAsStream("/api-seed.json")) {
            seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        for (JsonElement person : seed.getAsJsonArray("people")) {
            people.put(person.getAsJsonObject().get("LoginCode").getAsString(), person.getAsJsonObject().deepCopy());
        }
        for (JsonElement video : seed.getAsJsonArray("videos")) {
            JsonObject copy = video.getAsJsonObject().deepCopy();
            if (copy.get("Publish").getAsBoolean()) {
                copy.addProperty("VideoPublishID", "P" + copy.get("ID").getAsString());
                copy.addProperty("StartFrom", 0);
                copy.addProperty("EndTo", copy.get("DurationSeconds").getAsInt());
            }
            videos.add(copy);
        }
        versionCode = seed.getAsJsonObject("app").get("VersionCode").getAsInt();
        forceUpdate = seed.getAsJsonObject("app").get("ForceUpdate").getAsBoolean();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    /** Starts a server on the given port of 127.0.0.1; 0 picks a free one. */
    public static ApiServer start(int port) throws IOException {
        ApiServer apiServer = new ApiServer(port);
        apiServer.server.start();
        return apiServer;
    }

    public static void main(String[] args) throws IOException {
        ApiServer apiServer = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("API stand-in at " + apiServer.url());
    }

    /** The base address that the app stores as "API". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The last OTP sent to this login code, as the SMS would carry it. */
    public synchronized String lastOtp(String loginCode) {
        return otps.get(loginCode);
    }

    /** The bodies of the exception reports received. */
    public List<String> exceptions() {
        return exceptions;
    }

    /** Every request's method and path with its query, in order. */
    public List<String> requests() {
        return requests;
    }

    /** Publishes a new app version. */
    public synchronized void setVersion(int versionCode, boolean forceUpdate) {
        this.versionCode = versionCode;
        this.forceUpdate = forceUpdate;
    }

    /** While on, PIN logins fail as the real server does when its database is unreachable. */
    public synchronized void setTechnicalIssue(boolean technicalIssue) {
        this.technicalIssue = technicalIssue;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath().substring(1);
        String rawQuery = exchange.getRequestURI().getRawQuery();
        requests.add(exchange.getRequestMethod() + " " + path + (rawQuery == null ? "" : "?" + rawQuery));
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> query = parseQuery(rawQuery);
        String token = exchange.getRequestHeaders().getFirst("Token");
        try {
            if (path.startsWith("videos/") || path.startsWith("backup/")) {
                serveMedia(exchange, path);
                return;
            }
            Object[] reply;
            synchronized (this) {
                reply = route(path, query, body, token == null ? "" : token);
            }
            send(exchange, (Integer) reply[0], (String) reply[1], "application/json; charset=utf-8");
        } catch (RuntimeException e) {
            send(exchange, 500, "{\"Message\":\"An error has occurred.\"}", "application/json; charset=utf-8");
        }
    }

    private Object[] route(String path, Map<String, String> query, String body, String token) {
        String[] parts = path.split("/");
        switch (parts[0]) {
            case "appversion": {
                JsonObject app = seed.getAsJsonObject("app").deepCopy();
                app.addProperty("VersionCode", versionCode);
                app.addProperty("ForceUpdate", forceUpdate);
                return ok(status(true, "data", array(app)));
            }
            case "utility":
                return utility(parts.length > 1 ? parts[1] : "", path, query);
            case "loginfirst":
                return ok(loginFirst(JsonParser.parseString(body).getAsJsonObject()));
            case "matchotpnew":
                return ok(matchOtp(parts[1], parts[3]));
            case "setpinnew": {
                JsonObject reply = matchOtp(parts[1], parts[3]);
                if (reply.get("status").getAsBoolean()) {
                    pins.put(parts[1].toUpperCase(), parts[4]);
                    reply.addProperty("message", "PIN set successfully");
                }
                return ok(reply);
            }
            case "loginbypin":
                return ok(loginByPin(JsonParser.parseString(body).getAsJsonObject()));
            case "exception":
                exceptions.add(body);
                System.out.println("Exception report: " + body.substring(0, Math.min(body.length(), 200)));
                return ok(status(true, "message", "Logged"));
            default:
                break;
        }
        JsonObject person = tokens.containsKey(token) ? people.get(tokens.get(token)) : null;
        if (person == null) {
            return ok(status(false, "message", "Invalid Session"));
        }
        if (path.equals("badge/count")) {
            JsonObject counts = new JsonObject();
            counts.add("Mail", person.get("Mail"));
            counts.add("Notification", person.get("Notification"));
            return ok(status(true, "dataObject", counts));
        }
        switch (path) {
            case "onlineclass/joinliveclasslist":
                return todaysClasses(person.getAsJsonArray("Batches"));
            case "onlineclass/joinlivveclasslistforadmin":
                return adminClasses(JsonParser.parseString(body).getAsJsonObject());
            case "onlineclass/startonlineteachingclass":
                return ok(status(true, "message", meetingUrl(query)));
            case "onlineclass/liveclassvideolist":
                return videoList(JsonParser.parseString(body).getAsJsonObject());
            case "onlineclass/liveclassurl": {
                JsonObject urls = new JsonObject();
                urls.addProperty("liveclassurl", url() + "videos/");
                urls.addProperty("liveclassurlbackup", url() + "backup/");
                return ok(status(true, "dataObject", urls));
            }
            case "onlineclass/liveclasspublish":
                return publish(JsonParser.parseString(body).getAsJsonObject());
            case "onlineclass/unpublishliveclass":
                return unpublish(query);
            default:
                return new Object[]{404, NOT_FOUND};
        }
    }

    private Object[] utility(String name, String path, Map<String, String> query) {
        switch (name) {
            case "dashboard":
                return ok(status(true, "data", seed.get("dashboard")));
            case "checkapi":
                return new Object[]{200, "true"};
            case "custommessage": {
                JsonObject message = new JsonObject();
                message.add("MessageText", seed.get("customMessage"));
                message.addProperty("KeyCode", query.get("KeyCode"));
                return ok(status(true, "status_message", array(message)));
            }
            case "searchperson": {
                String typed = path.length() > "utility/searchperson/".length()
                        ? decode(path.substring("utility/searchperson/".length())).toLowerCase(Locale.ROOT) : "";
                JsonArray found = new JsonArray();
                for (JsonElement entry : seed.getAsJsonArray("directory")) {
                    if (entry.getAsJsonObject().get("Name").getAsString().toLowerCase(Locale.ROOT).contains(typed)) {
                        found.add(entry);
                    }
                }
                return ok(found);
            }
            default:
                return new Object[]{404, NOT_FOUND};
        }
    }

    private JsonObject loginFirst(JsonObject request) {
        String code = request.get("LoginCode").getAsString().toUpperCase();
        JsonObject person = people.get(code);
        if (person == null) {
            return status(false, "message", "Invalid Login Code");
        }
        if (!person.get("Password").getAsString().equals(request.get("Password").getAsString())) {
            return status(false, "message", "Invalid Password, 5 invalid Login attempts will block your Login");
        }
        String otp = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
        otps.put(code, otp);
        System.out.println("SMS to " + person.get("PrimaryContact").getAsString() + ": OTP for " + code + " is " + otp);
        JsonObject data = new JsonObject();
        data.add("APILogin", personJson(person, ""));
        return status(true, "dataObject", data.toString());
    }

    private JsonObject matchOtp(String code, String otp) {
        String expected = otps.get(code.toUpperCase());
        if (expected == null || !expected.equals(otp)) {
            return status(false, "message", "Invalid OTP");
        }
        return status(true, "message", "OTP Verified");
    }

    private JsonObject loginByPin(JsonObject request) {
        if (technicalIssue) {
            return status(false, "message", "Technical issue, try after sometime.");
        }
        String code = request.get("Code").getAsString().toUpperCase();
        JsonObject person = people.get(code);
        if (person == null || !request.get("Pin").getAsString().equals(pins.get(code))) {
            return status(false, "message", "INVALID LOGIN");
        }
        tokens.values().remove(code);
        String apiKey = UUID.randomUUID().toString().replace("-", "");
        tokens.put(apiKey, code);
        JsonObject login = personJson(person, apiKey);
        login.add("IsSurveyTaken", person.get("IsSurveyTaken"));
        JsonObject data = new JsonObject();
        data.add("APILogin", login);
        data.addProperty("MenuList", person.get("Menus").toString());
        return status(true, "dataObject", data.toString());
    }

    private JsonObject personJson(JsonObject person, String apiKey) {
        JsonObject json = new JsonObject();
        for (String key : new String[]{"LoginCode", "LoginCodeCaption", "UserName", "LoginType", "PersonID",
                "DeviceID", "Image", "PrimaryContact", "ASPEnable"}) {
            json.add(key, person.get(key));
        }
        json.addProperty("ApiKey", apiKey);
        json.addProperty("LastLoginTime", format(new Date(), TIME));
        json.addProperty("LastAccountActivityID", "");
        json.addProperty("Status", true);
        return json;
    }

    private List<JsonObject> classesNow() {
        long now = System.currentTimeMillis();
        List<JsonObject> classes = new ArrayList<>();
        for (JsonElement element : seed.getAsJsonArray("classes")) {
            JsonObject seeded = element.getAsJsonObject();
            JsonObject json = new JsonObject();
            json.add("BatchName", seeded.get("BatchName"));
            json.add("CrsDurBatchAllotID", seeded.get("CrsDurBatchAllotID"));
            json.add("Total", seeded.get("Total"));
            json.addProperty("from", now + seeded.get("StartMinutes").getAsLong() * 60000);
            json.addProperty("to", now + seeded.get("EndMinutes").getAsLong() * 60000);
            classes.add(json);
        }
        return classes;
    }

    /** The classes of the person's batches. */
    private Object[] todaysClasses(JsonArray batches) {
        JsonArray data = new JsonArray();
        for (JsonObject json : classesNow()) {
            if (!batches.contains(json.get("BatchName"))) {
                continue;
            }
            json.addProperty("TimeFrom", format(new Date(json.remove("from").getAsLong()), TIME));
            json.addProperty("TimeTo", format(new Date(json.remove("to").getAsLong()), TIME));
            data.add(json);
        }
        return data.size() == 0 ? new Object[]{404, NOT_FOUND} : ok(status(true, "data", data));
    }

    /** Status 0 is every class, 1 the running ones, 2 those still to come, 3 those over. */
    private Object[] adminClasses(JsonObject request) {
        long now = System.currentTimeMillis();
        int wanted = request.get("Status").getAsInt();
        String batch = request.get("BatchName").getAsString().toLowerCase(Locale.ROOT);
        List<JsonObject> matching = new ArrayList<>();
        for (JsonObject json : classesNow()) {
            long from = json.remove("from").getAsLong();
            long to = json.remove("to").getAsLong();
            int state = now < from ? 2 : now > to ? 3 : 1;
            if ((wanted == 0 || wanted == state) && json.get("BatchName").getAsString().toLowerCase(Locale.ROOT).contains(batch)) {
                json.addProperty("StartTime", format(new Date(from), TIME));
                json.addProperty("EndTime", format(new Date(to), TIME));
                matching.add(json);
            }
        }
        return page(matching, request.get("PageIndex").getAsInt());
    }

    private String meetingUrl(Map<String, String> query) {
        String[] roles = {"student", "teacher", "moderator", "observer"};
        int role = Integer.parseInt(query.getOrDefault("isModerator", "0"));
        return url() + "meet/" + query.get("RoomName") + "?id=" + query.get("crsDurBatchAllotID")
                + "&role=" + (role >= 0 && role < roles.length ? roles[role] : roles[0]);
    }

    private Object[] videoList(JsonObject request) {
        Date from = parseDay(request.get("StartDate").getAsString(), 0);
        Date to = parseDay(request.get("EndDate").getAsString(), 1);
        String batch = request.get("BatchName").getAsString().toLowerCase(Locale.ROOT);
        long now = System.currentTimeMillis();
        List<JsonObject> matching = new ArrayList<>();
        for (JsonObject video : videos) {
            Date classDate = new Date(now - video.get("DaysAgo").getAsLong() * 86400000L);
            if ((from == null || !classDate.before(from)) && (to == null || classDate.before(to))
                    && video.get("BatchName").getAsString().toLowerCase(Locale.ROOT).contains(batch)) {
                JsonObject json = new JsonObject();
                for (String key : new String[]{"ID", "BatchName", "VideoUrl", "Publish", "Name", "PublishedOn",
                        "VideoPublishID", "StartFrom", "EndTo", "VideoDuration"}) {
                    if (video.has(key) && !video.get(key).isJsonNull()) {
                        json.add(key, video.get(key));
                    }
                }
                json.addProperty("ClassDate", format(classDate, TIME));
                matching.add(json);
            }
        }
        return page(matching, request.get("PageNum").getAsInt());
    }

    private Object[] publish(JsonObject request) {
        JsonObject video = findVideo("ID", request.get("LiveClassID").getAsString());
        if (video == null) {
            return new Object[]{404, NOT_FOUND};
        }
        video.addProperty("Publish", true);
        video.addProperty("PublishedOn", format(new Date(), TIME));
        video.addProperty("VideoPublishID", "P" + video.get("ID").getAsString());
        video.add("Name", request.get("Name"));
        video.add("StartFrom", request.get("StartFrom"));
        video.add("EndTo", request.get("EndTo"));
        video.add("VideoDuration", request.get("VideoDuration"));
        return ok(status(true, "message", "Published"));
    }

    private Object[] unpublish(Map<String, String> query) {
        JsonObject video = findVideo("VideoPublishID", query.get("VideoPublishID"));
        if (video == null) {
            return new Object[]{404, NOT_FOUND};
        }
        video.addProperty("Publish", false);
        video.addProperty("UnpublishRemark", query.get("UnpublishRemark"));
        video.remove("VideoPublishID");
        video.remove("PublishedOn");
        return ok(status(true, "message", "UnPublished"));
    }

    private JsonObject findVideo(String key, String value) {
        for (JsonObject video : videos) {
            if (video.has(key) && video.get(key).getAsString().equals(value)) {
                return video;
            }
        }
        return null;
    }

    /** An HLS playlist of ADTS audio segments; a video not on the primary folder is only on the backup. */
    private void serveMedia(HttpExchange exchange, String path) throws IOException {
        String[] parts = path.split("/");
        JsonObject video;
        synchronized (this) {
            video = parts.length == 3 ? findVideo("VideoUrl", parts[1]) : null;
        }
        if (video == null || (parts[0].equals("videos") && !video.get("OnPrimary").getAsBoolean())) {
            send(exchange, 404, "Not found", "text/plain");
            return;
        }
        int duration = video.get("DurationSeconds").getAsInt();
        int segments = (duration + SEGMENT_SECONDS - 1) / SEGMENT_SECONDS;
        if (parts[2].equals("playlist.m3u8")) {
            StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + SEGMENT_SECONDS
                    + "\n#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n");
            for (int i = 0; i < segments; i++) {
                int seconds = Math.min(SEGMENT_SECONDS, duration - i * SEGMENT_SECONDS);
                playlist.append("#EXTINF:").append(seconds).append(".0,\nsegment").append(i).append(".aac\n");
            }
            send(exchange, 200, playlist.append("#EXT-X-ENDLIST\n").toString(), "application/vnd.apple.mpegurl");
        } else if (parts[2].matches("segment\\d+\\.aac")) {
            int index = Integer.parseInt(parts[2].replaceAll("\\D", ""));
            int seconds = Math.min(SEGMENT_SECONDS, duration - index * SEGMENT_SECONDS);
            sendBytes(exchange, adts(seconds), "audio/aac");
        } else {
            send(exchange, 404, "Not found", "text/plain");
        }
    }

    /** Silent-length ADTS frames (AAC LC, 8 kHz, mono) covering the given seconds. */
    private static byte[] adts(int seconds) {
        int frames = seconds * 8000 / 1024;
        int length = 7 + 8;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < frames; i++) {
            out.write(0xFF);
            out.write(0xF1);
            out.write((1 << 6) | (11 << 2));
            out.write((1 << 6) | (length >> 11));
            out.write((length >> 3) & 0xFF);
            out.write(((length & 7) << 5) | 0x1F);
            out.write(0xFC);
            out.write(new byte[8], 0, 8);
        }
        return out.toByteArray();
    }

    private static Object[] page(List<JsonObject> rows, int page) {
        int start = (page - 1) * PAGE_SIZE;
        if (page < 1 || start >= rows.size()) {
            return new Object[]{404, NOT_FOUND};
        }
        JsonArray data = new JsonArray();
        for (JsonObject row : rows.subList(start, Math.min(rows.size(), start + PAGE_SIZE))) {
            data.add(row);
        }
        JsonObject reply = status(true, "data", data);
        reply.addProperty("message", String.valueOf(rows.size()));
        return ok(reply);
    }

    private static Date parseDay(String day, int plusDays) {
        if (day == null || day.isEmpty()) {
            return null;
        }
        try {
            return new Date(new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH).parse(day).getTime() + plusDays * 86400000L);
        } catch (ParseException e) {
            return null;
        }
    }

    private static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.ROOT).format(date);
    }

    private static JsonObject status(boolean status, String key, Object value) {
        JsonObject json = new JsonObject();
        json.addProperty("status", status);
        if (value instanceof JsonElement) {
            json.add(key, (JsonElement) value);
        } else {
            json.addProperty(key, (String) value);
        }
        return json;
    }

    private static JsonArray array(JsonElement element) {
        JsonArray array = new JsonArray();
        array.add(element);
        return array;
    }

    private static Object[] ok(JsonElement json) {
        return new Object[]{200, new GsonBuilder().disableHtmlEscaping().create().toJson(json)};
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(decode(pair.substring(0, equals)), decode(pair.substring(equals + 1)));
                }
            }
        }
        return query;
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int code, String body, String type) throws IOException {
        sendBytes(exchange, code, body.getBytes(StandardCharsets.UTF_8), type);
    }

    private static void sendBytes(HttpExchange exchange, byte[] body, String type) throws IOException {
        sendBytes(exchange, 200, body, type);
    }

    private static void sendBytes(HttpExchange exchange, int code, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
