/*
 * Part of stubs/server, the stand-in for the app's backend: everything the server knows, in memory. Members are
 * rows (ordered maps of fields) keyed by user_id; every other kind of record lives in a named table of rows.
 * Pushes (FCM data messages) and SMS codes wait here per user until the host's part of a run or test takes them.
 * The rules and small helpers that several API classes share stand here too (points, stars, blocks, dates, numbers).
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import static stubs.server.StubServer.result;

public class State {
    private static final Gson GSON = new Gson();
    /** How the server writes a date and time. */
    public static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** user_id -> the member's fields (user_name, user_sex "남"/"여", user_age, point, use_yn ...). */
    public final Map<String, Map<String, Object>> users = new LinkedHashMap<>();
    /** Settings that are not per member: point prices, the app version, texts. */
    public final Map<String, Object> config = new LinkedHashMap<>();
    /** Uploaded and seeded files, by their path under the server root ("upload/talk/u1/a.jpg"). */
    public final Map<String, byte[]> files = new LinkedHashMap<>();
    private final Map<String, List<Map<String, Object>>> tables = new LinkedHashMap<>();
    private final Map<String, List<Map<String, String>>> pushes = new LinkedHashMap<>();
    private final AtomicInteger seq = new AtomicInteger(1000);

    public synchronized List<Map<String, Object>> table(String name) {
        return tables.computeIfAbsent(name, k -> new ArrayList<>());
    }

    public int nextSeq() {
        return seq.incrementAndGet();
    }

    public synchronized Map<String, Object> user(String userId) {
        return users.get(userId);
    }

    /** The rows of a table that match, in order. */
    public synchronized List<Map<String, Object>> find(String table, Predicate<Map<String, Object>> test) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> row : table(table)) {
            if (test.test(row)) out.add(row);
        }
        return out;
    }

    /** One page (1-based, 20 rows) of a list; past the end it is empty, which ends the app's paging. */
    public static <T> List<T> page(List<T> rows, int pageNum) {
        int from = Math.max(0, (pageNum - 1) * 20);
        return from >= rows.size() ? new ArrayList<>() : new ArrayList<>(rows.subList(from, Math.min(rows.size(), from + 20)));
    }

    /** Takes points from a member and writes them into the point history. */
    public synchronized void pay(Map<String, Object> user, long points, String type, Object toId, Object toName) {
        if (points <= 0) return;
        user.put("point", num(user.get("point")) - points);
        table("point_history").add(result("user_id", user.get("user_id"), "user_point_type", type, "to_user_id", toId,
                "to_user_name", toName, "user_memo", type, "user_point", -points, "reg_date", now()));
    }

    /** Gives a member stars and writes them into the star history, under the sender's name. */
    public synchronized void earn(Map<String, Object> user, long stars, String type, Map<String, Object> sender) {
        user.put("user_r", num(user.get("user_r")) + stars);
        table("r_list").add(result("user_id", user.get("user_id"), "user_r_type", type, "send_id", sender.get("user_id"),
                "send_name", sender.get("user_name"), "user_name", sender.get("user_name"), "user_memo", type,
                "user_r", stars, "reg_date", now()));
    }

    /** A gift: the giver's points become the taker's stars; false when either is unknown or the points fall short. */
    public synchronized boolean give(Map<String, Object> giver, Map<String, Object> taker, long points, String type) {
        if (giver == null || taker == null || points <= 0 || num(giver.get("point")) < points) return false;
        pay(giver, points, type, taker.get("user_id").toString(), taker.get("user_name").toString());
        earn(taker, points, type, giver);
        return true;
    }

    /** Whether userId has blocked blackUserId. */
    public boolean blocked(String userId, String blackUserId) {
        return !find("black_list", r -> userId.equals(r.get("user_id")) && blackUserId.equals(r.get("black_user_id"))).isEmpty();
    }

    /** A member's photo of that name once it is verified, else null. */
    public Map<String, Object> verifiedPhoto(String userId, String fileName) {
        List<Map<String, Object>> rows = find("photo", r -> userId.equals(r.get("user_id"))
                && fileName.equals(r.get("user_img")) && "Y".equals(r.get("view_yn")));
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Keeps a push for a member as FCM would deliver it: data keys "message" (the JSON text) and "sender". */
    public synchronized void push(String userId, Map<String, Object> message) {
        Map<String, String> data = new LinkedHashMap<>();
        data.put("message", GSON.toJson(message));
        data.put("sender", "stub-server");
        pushes.computeIfAbsent(userId, k -> new ArrayList<>()).add(data);
    }

    /** Hands over, and forgets, the pushes kept for a member. */
    public synchronized List<Map<String, String>> takePushes(String userId) {
        List<Map<String, String>> out = pushes.remove(userId);
        return out == null ? new ArrayList<>() : out;
    }

    /** Rows sorted by seq, the highest first. */
    public static List<Map<String, Object>> newest(List<Map<String, Object>> rows) {
        rows.sort(Comparator.comparingLong((Map<String, Object> r) -> num(r.get("seq"))).reversed());
        return rows;
    }

    /** A field as a whole number: 0 when missing or not a number. */
    public static long num(Object value) {
        if (value instanceof Number) return ((Number) value).longValue();
        try {
            return value == null ? 0 : (long) Double.parseDouble(value.toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** A field as a decimal number (a manner score): 0 when missing or not a number. */
    public static double score(Object value) {
        try {
            return value == null ? 0 : Double.parseDouble(value.toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static String now() {
        return LocalDateTime.now().format(TIME);
    }

    /** Seeds members, tables and settings from a JSON file: {"users": [...], "config": {...}, "tables": {...}}. */
    @SuppressWarnings("unchecked")
    public synchronized void load(Path file) throws java.io.IOException {
        Map<String, Object> data = GSON.fromJson(new String(Files.readAllBytes(file), StandardCharsets.UTF_8),
                new TypeToken<Map<String, Object>>() { }.getType());
        for (Object u : (List<Object>) data.getOrDefault("users", new ArrayList<>())) {
            Map<String, Object> row = whole((Map<String, Object>) u);
            users.put(String.valueOf(row.get("user_id")), row);
        }
        config.putAll(whole((Map<String, Object>) data.getOrDefault("config", new LinkedHashMap<>())));
        for (Map.Entry<String, Object> t : ((Map<String, Object>) data.getOrDefault("tables", new LinkedHashMap<>())).entrySet()) {
            for (Object row : (List<Object>) t.getValue()) table(t.getKey()).add(whole((Map<String, Object>) row));
        }
    }

    /** JSON numbers arrive as doubles: whole ones become longs, so that they are sent back as "25", not "25.0". */
    private static Map<String, Object> whole(Map<String, Object> row) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : row.entrySet()) {
            Object v = e.getValue();
            out.put(e.getKey(), v instanceof Double && (Double) v == Math.rint((Double) v) ? (Object) ((Double) v).longValue() : v);
        }
        return out;
    }
}
