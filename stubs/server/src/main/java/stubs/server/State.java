/*
 * Part of stubs/server, the stand-in for the app's backend: everything the server knows, in memory. Members are
 * rows (ordered maps of fields) keyed by user_id; every other kind of record lives in a named table of rows.
 * Pushes (FCM data messages) and SMS codes wait here per user until the host's part of a run or test takes them.
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

public class State {
    private static final Gson GSON = new Gson();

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
