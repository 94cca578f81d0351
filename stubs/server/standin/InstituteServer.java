/*
 * Part of a stand-in for the institute's server, used by the tests and the README's start command.
 * This file holds the HTTP server (port 80, all interfaces), the routing of BaseUrl + "api/..."
 * paths to the area classes (CoreApi, ScheduleApi, ExamApi, FeesApi, SmsApi), the WSSE check and
 * the role check, the parsing of form, JSON and multipart bodies, the version list, the
 * placeholder images under /uploads/, and the in-memory store with its seed loading.
 *
 * The seed is the class path resource /standin/seed.json. Days in it are offsets from today: a key
 * "day" becomes "date" and a key ending in "Day" (admissionDay, payOnDay, ...) becomes the same
 * name ending in "Date", each holding the date as yyyy-MM-dd (null stays null).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class InstituteServer {

    /** One api/ path: takes the request, answers a JSONObject, a JSONArray or a plain text. */
    interface Api {
        Object call(Req req) throws Exception;
    }

    /** One api/ request after auth: the signed-in user, the store and the parsed body. */
    static class Req {
        JSONObject user;
        JSONObject data;
        String host;
        Map<String, String> form = new HashMap<>();
        JSONObject json;
        List<Part> parts = new ArrayList<>();

        /** A form field or multipart text part; null when it was not sent. */
        String param(String name) {
            if (form.containsKey(name)) {
                return form.get(name);
            }
            for (Part part : parts) {
                if (part.name.equals(name) && part.filename == null) {
                    return new String(part.data, StandardCharsets.UTF_8);
                }
            }
            return null;
        }

        /** A field as an int; "", "null" or a missing field give -1. */
        int intParam(String name) {
            String value = param(name);
            if (value == null || value.trim().isEmpty() || value.equals("null")) {
                return -1;
            }
            return Integer.parseInt(value.trim());
        }
    }

    /** One part of a multipart/form-data body. */
    static class Part {
        String name;
        String filename;
        byte[] data;
    }

    static final String VERSION_LIST = "/mini/appVesionList.php";
    static final int PORT = 80;

    static final DateTimeFormatter YMD = format("yyyy-MM-dd");
    static final DateTimeFormatter DMY = format("dd-MM-yyyy");
    static final DateTimeFormatter MDY = format("MM-dd-yyyy");
    static final DateTimeFormatter HM = format("HH:mm");
    static final DateTimeFormatter CREATED = format("yyyy-MM-dd'T'HH:mm:ss'Z'");

    private static InstituteServer running;

    private final JSONObject store = new JSONObject();
    private final Map<String, Api> routes = new HashMap<>();
    private final Map<String, String> access = new HashMap<>();
    private HttpServer server;

    public static synchronized InstituteServer start() {
        if (running == null) {
            try {
                InstituteServer instituteServer = new InstituteServer();
                instituteServer.reset();
                CoreApi.register(instituteServer);
                ScheduleApi.register(instituteServer);
                ExamApi.register(instituteServer);
                FeesApi.register(instituteServer);
                SmsApi.register(instituteServer);
                instituteServer.server = HttpServer.create(new InetSocketAddress(PORT), 0);
                instituteServer.server.createContext("/", instituteServer::handle);
                instituteServer.server.setExecutor(Executors.newCachedThreadPool());
                instituteServer.server.start();
                running = instituteServer;
            } catch (IOException e) {
                throw new RuntimeException("Stand-in server could not listen on port " + PORT, e);
            }
        }
        return running;
    }

    public static void main(String[] args) {
        start();
        System.out.println("Stand-in institute server listening on http://0.0.0.0:" + PORT
                + "/ (api/..., " + VERSION_LIST + ", uploads/...)");
    }

    /** Reloads the seed into the store. */
    public void reset() {
        synchronized (store) {
            try (InputStream in = InstituteServer.class.getResourceAsStream("/standin/seed.json")) {
                if (in == null) {
                    throw new IllegalStateException("Resource /standin/seed.json is not on the class path");
                }
                JSONObject seed = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
                List<String> keys = new ArrayList<>();
                for (Iterator<String> it = store.keys(); it.hasNext(); ) {
                    keys.add(it.next());
                }
                for (String key : keys) {
                    store.remove(key);
                }
                for (Iterator<String> it = seed.keys(); it.hasNext(); ) {
                    String key = it.next();
                    store.put(key, toDates(seed.get(key), LocalDate.now()));
                }
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("Seed could not be loaded", e);
            }
        }
    }

    /** The live store. */
    public JSONObject data() {
        return store;
    }

    /** Registers an api/ path. who: "ALL" (every user), "ADMIN" (admin only) or a staff menu. */
    void route(String path, String who, Api api) {
        routes.put(path, api);
        access.put(path, who);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            // The raw text, as "//uploads/..." would parse as a host name; "//" becomes "/".
            String path = exchange.getRequestURI().toString().split("\\?")[0].replaceAll("/+", "/");
            byte[] body = readAll(exchange.getRequestBody());
            if (path.startsWith("/uploads/") && exchange.getRequestMethod().equals("GET")) {
                send(exchange, 200, "image/png", placeholderPng());
            } else if (path.equals(VERSION_LIST)) {
                synchronized (store) {
                    send(exchange, 200, "application/json", store.getJSONArray("appVersions").toString());
                }
            } else if (path.startsWith("/api/") && routes.containsKey(path.substring(5))) {
                String name = path.substring(5);
                synchronized (store) {
                    // The user, or the text of the failed check, which goes back as it is.
                    Object answer = checkWsse(exchange.getRequestHeaders().getFirst("X-WSSE"));
                    if (answer instanceof JSONObject && !allowed((JSONObject) answer, name)) {
                        answer = "Access Denied. = API-ERROR";
                    } else if (answer instanceof JSONObject) {
                        Req req = new Req();
                        req.user = (JSONObject) answer;
                        req.data = store;
                        req.host = exchange.getRequestHeaders().getFirst("Host");
                        readBody(req, exchange.getRequestHeaders().getFirst("Content-Type"), body);
                        answer = routes.get(name).call(req);
                    }
                    if (answer instanceof String) {
                        send(exchange, 200, "text/plain", (String) answer);
                    } else {
                        send(exchange, 200, "application/json", answer.toString());
                    }
                }
            } else {
                send(exchange, 404, "text/plain", "No route for " + path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 200, "text/plain", "Server error: " + e);
        }
    }

    /** Checks the X-WSSE header; returns the user, or the error text. Runs under the store lock. */
    private Object checkWsse(String header) throws Exception {
        Map<String, String> token = new HashMap<>();
        if (header != null) {
            Matcher matcher = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header);
            while (matcher.find()) {
                token.put(matcher.group(1), matcher.group(2));
            }
        }
        String username = token.get("Username");
        JSONObject user = null;
        JSONArray users = store.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("email").equals(username)) {
                user = users.getJSONObject(i);
            }
        }
        if (user == null) {
            return "User \"" + username + "\" not found. = API-ERROR";
        }
        String nonce = token.get("Nonce");
        String created = token.get("Created");
        String digest = token.get("PasswordDigest");
        String failed = "WSSE authentication failed. = API-ERROR";
        if (nonce == null || created == null || digest == null) {
            return failed;
        }
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        LocalDateTime createdAt;
        try {
            joined.write(Base64.getDecoder().decode(nonce));
            createdAt = LocalDateTime.parse(created, CREATED);
        } catch (IllegalArgumentException | DateTimeParseException e) {
            return failed;
        }
        joined.write((created + user.getString("password")).getBytes(StandardCharsets.UTF_8));
        byte[] expected = MessageDigest.getInstance("SHA-1").digest(joined.toByteArray());
        if (!Base64.getEncoder().encodeToString(expected).equals(digest)) {
            return failed;
        }
        LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC);
        if (Duration.between(createdAt, now).getSeconds() > 300) {
            return "Token has expired. = API-ERROR";
        }
        if (Duration.between(now, createdAt).getSeconds() > 300) {
            return "Future token detected. = API-ERROR";
        }
        return user;
    }

    /** The admin may call everything; the staff user what "ALL" and its menus allow. */
    private boolean allowed(JSONObject user, String path) throws JSONException {
        String who = access.get(path);
        if (user.getString("role").equals("ROLE_ADMIN") || who.equals("ALL")) {
            return true;
        }
        JSONArray menus = user.getJSONArray("menus");
        for (int i = 0; i < menus.length(); i++) {
            if (menus.getString(i).equals(who)) {
                return true;
            }
        }
        return false;
    }

    private static void readBody(Req req, String contentType, byte[] body) throws Exception {
        String type = contentType == null ? "" : contentType.toLowerCase(Locale.ROOT);
        if (type.startsWith("multipart/form-data")) {
            Matcher matcher = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
            if (matcher.find()) {
                req.parts = parseMultipart(body, matcher.group(1));
            }
        } else if (type.startsWith("application/json")) {
            req.json = new JSONObject(new String(body, StandardCharsets.UTF_8));
        } else {
            for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                req.form.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
    }

    private static List<Part> parseMultipart(byte[] body, String boundary) {
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Pattern namePattern = Pattern.compile("[; ]name=\"([^\"]*)\"");
        Pattern filePattern = Pattern.compile("filename=\"([^\"]*)\"");
        List<Part> parts = new ArrayList<>();
        int at = indexOf(data, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (start + 1 < data.length && data[start] == '-' && data[start + 1] == '-') {
                break;
            }
            int headersEnd = indexOf(data, headerEnd, start);
            int next = headersEnd < 0 ? -1 : indexOf(data, delimiter, headersEnd + 4);
            if (next < 0) {
                break;
            }
            String headers = new String(data, start, headersEnd - start, StandardCharsets.UTF_8);
            Part part = new Part();
            Matcher name = namePattern.matcher(headers);
            part.name = name.find() ? name.group(1) : "";
            Matcher file = filePattern.matcher(headers);
            part.filename = file.find() ? file.group(1) : null;
            part.data = Arrays.copyOfRange(data, headersEnd + 4, next);
            parts.add(part);
            at = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        for (int i = Math.max(from, 0); i <= data.length - what.length; i++) {
            int j = 0;
            while (j < what.length && data[i + j] == what[j]) {
                j++;
            }
            if (j == what.length) {
                return i;
            }
        }
        return -1;
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        send(exchange, status, type + "; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** A 48x48 PNG of one solid colour, built by hand: signature, IHDR, IDAT, IEND. */
    private static byte[] placeholderPng() throws IOException {
        int size = 48;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < size; y++) {
            raw.write(0);
            for (int x = 0; x < size; x++) {
                raw.write(0x3F);
                raw.write(0x51);
                raw.write(0xB5);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (!deflater.finished()) {
            compressed.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        byte[] header = {0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0};
        chunk(png, "IHDR", header);
        chunk(png, "IDAT", compressed.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.ISO_8859_1);
        png.write(int32(data.length));
        png.write(typeBytes);
        png.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        png.write(int32((int) crc.getValue()));
    }

    private static byte[] int32(int value) {
        return new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }

    /** Turns "day"/"...Day" offsets of the seed into "date"/"...Date" yyyy-MM-dd texts. */
    private static Object toDates(Object value, LocalDate today) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject in = (JSONObject) value;
            JSONObject out = new JSONObject();
            for (Iterator<String> it = in.keys(); it.hasNext(); ) {
                String key = it.next();
                Object item = in.get(key);
                if (key.equals("day") || key.endsWith("Day")) {
                    String dateKey = key.substring(0, key.length() - 3) + (key.equals("day") ? "date" : "Date");
                    out.put(dateKey, in.isNull(key) ? JSONObject.NULL : today.plusDays(in.getInt(key)).format(YMD));
                } else {
                    out.put(key, toDates(item, today));
                }
            }
            return out;
        }
        if (value instanceof JSONArray) {
            JSONArray in = (JSONArray) value;
            JSONArray out = new JSONArray();
            for (int i = 0; i < in.length(); i++) {
                out.put(toDates(in.get(i), today));
            }
            return out;
        }
        return value;
    }

    // Helpers shared by the area classes.

    static DateTimeFormatter format(String pattern) {
        return new DateTimeFormatterBuilder().parseCaseInsensitive().appendPattern(pattern)
                .toFormatter(Locale.ENGLISH);
    }

    /** The elements of an array as a list of objects. */
    static List<JSONObject> list(JSONArray array) throws JSONException {
        List<JSONObject> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            items.add(array.getJSONObject(i));
        }
        return items;
    }

    /** The elements of store array name, as a list. */
    static List<JSONObject> all(Req req, String name) throws JSONException {
        return list(req.data.getJSONArray(name));
    }

    /** The element of store array name whose "id" is id, or null. */
    static JSONObject byId(Req req, String name, int id) throws JSONException {
        for (JSONObject item : all(req, name)) {
            if (item.optInt("id", -1) == id) {
                return item;
            }
        }
        return null;
    }

    /** The next free id in store array name. */
    static int nextId(Req req, String name) throws JSONException {
        int max = 0;
        for (JSONObject item : all(req, name)) {
            max = Math.max(max, item.optInt("id", 0));
        }
        return max + 1;
    }

    /** {"date":"yyyy-MM-dd HH:mm:ss"}, the shape the app reads dates and times in; time is HH:mm or HH:mm:ss. */
    static JSONObject dateObject(String date, String time) throws JSONException {
        return new JSONObject().put("date", date + " " + (time.length() == 5 ? time + ":00" : time));
    }

    /** The batches of a branch, in id order. */
    static List<JSONObject> branchBatches(Req req, int branchId) throws JSONException {
        List<JSONObject> batches = new ArrayList<>();
        for (JSONObject batch : all(req, "batches")) {
            if (batch.getInt("branchId") == branchId) {
                batches.add(batch);
            }
        }
        return batches;
    }

    /** The students of a batch, sorted by roll number; one that is not a number comes last. */
    static List<JSONObject> batchStudents(Req req, int batchId) throws JSONException {
        List<JSONObject> students = new ArrayList<>();
        for (JSONObject student : all(req, "students")) {
            if (student.getInt("batchId") == batchId) {
                students.add(student);
            }
        }
        students.sort(Comparator.comparingInt(s -> s.optString("rollNumber", "0").matches("\\d+")
                ? Integer.parseInt(s.optString("rollNumber", "0")) : Integer.MAX_VALUE));
        return students;
    }

    /** "First Last" of a faculty member. */
    static String facultyName(JSONObject faculty) throws JSONException {
        return faculty.getString("firstName") + " " + faculty.getString("lastName");
    }

    /** A JSON array of form text, or an empty array for null, "" or "null". */
    static JSONArray jsonArrayParam(Req req, String name) throws JSONException {
        String value = req.param(name);
        if (value == null || value.trim().isEmpty() || value.equals("null")) {
            return new JSONArray();
        }
        return new JSONArray(value);
    }

    /** {"status":status,"message":message}. */
    static JSONObject status(Object status, String message) throws JSONException {
        return new JSONObject().put("status", status).put("message", message);
    }

    static LocalTime time(String hhmm) {
        return LocalTime.parse(hhmm, HM);
    }
}
