/*
 * Part of stubs/server, the stand-in for the app's backend: the home screen. Its lists (video-chat users, talk posts,
 * videos, voice clips, my conversations, the ranking), paid views, deleting conversations, the daily attendance
 * point, the point prices with the member's balance, and the home notice.
 * Read here, written elsewhere: members' user_img / talk_img / cam_img, point, good_cnt, user_score, user_bbs_point;
 * "img_talk" (seq, user_id, contents, file_name, reg_date), "photo" (user_id, user_img, view_yn), "talk" (seq,
 * user_id, title, user_bbs_point, talk_img, reg_date), "video" / "audio" (seq, user_id, video_title / audio_title,
 * video_price / audio_price, thumbnail, view_yn, good_cnt, view_cnt, reg_date), "video_view" / "audio_view" (paid
 * access: seq, view_user_id, end_date), "vc_live" (calls: from_user_id, to_user_id, ended), "message" (rooms: seq,
 * user_id, to_user_id, memo, chat_point, point_user_id, mode, reg_date, up_date), "chat_msg" (message_key,
 * to_user_id, read_yn), "notice" (seq, title, memo).
 * Written here: the attendance point into the point history ("point_history", as PointApi keeps it).
 * Config: the prices named as TopApplication's fields (OUT_POINT, OUT_RD_POINT, OUT_VC_POINT, ..., CAM_DAY_POINT,
 * TALK_DAY_POINT, PHOTO_DAY_POINT, DAY_LOGIN_POINT, DAY_LIMIT_POINT).
 */
package stubs.server;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import static stubs.server.State.newest;
import static stubs.server.State.num;
import static stubs.server.State.score;
import static stubs.server.StubServer.list;
import static stubs.server.StubServer.result;

final class ListsApi {
    /** The prices getHomePoint.json hands the app: config key, answer field. */
    private static final String[] PRICES = {
            "OUT_POINT", "OUT_RD_POINT", "OUT_PT_POINT", "OUT_CAM_PLAY_POINT", "OUT_VC_POINT", "OUT_VC_START_POINT",
            "OUT_VC_LIVE_POINT", "OUT_PHONE_POINT", "OUT_PHONE_START_POINT", "OUT_PHONE_LIVE_POINT",
            "CAM_DAY_POINT", "TALK_DAY_POINT", "PHOTO_DAY_POINT", "DAY_LOGIN_POINT", "DAY_LIMIT_POINT"};

    private ListsApi() {
    }

    static void register(StubServer server) {
        // Video-chat users: each member's latest invitation (img_talk), newest first, of the sex asked for.
        server.route("api/talk/imgTalkNewList.json", (req, st) -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            List<String> seen = new ArrayList<>();
            long free = 0;
            for (Map<String, Object> post : newest(st.find("img_talk", r -> true))) {
                String userId = String.valueOf(post.get("user_id"));
                Map<String, Object> u = st.user(userId);
                if (u == null || seen.contains(userId) || !active(u) || !sex(u, req.get("search_sex"))) continue;
                seen.add(userId);
                String file = String.valueOf(post.getOrDefault("file_name", ""));
                boolean verified = !file.isEmpty() && st.verifiedPhoto(userId, file) != null;
                String status = inCall(st, userId) ? "Y" : "N";
                if ("N".equals(status)) free++;
                Map<String, Object> row = result("user_name", u.get("user_name"), "contents", post.get("contents"),
                        "user_id", userId, "user_sex", u.get("user_sex"), "user_age", u.get("user_age"),
                        "file_name", verified ? file : "", "user_image", text(u.get("user_img")),
                        "img_view", verified ? "Y" : "N", "viiew_no_image", verified ? "" : file,
                        "good_cnt", num(u.get("good_cnt")), "status", status, "locale", text(u.getOrDefault("locale", "ko")),
                        "sms_auth", text(u.get("sms_auth")), "inapp_cnt", text(u.getOrDefault("inapp_cnt", "0")));
                row.putAll(since(post.get("reg_date")));
                rows.add(row);
            }
            for (Map<String, Object> row : rows) row.put("all_user_cnt", free);
            return list(State.page(rows, req.getInt("pageNum", 1)));
        });

        // Talk posts of a sex (and an area, an age when given), newest first.
        server.route("api/talk/talkAreaList.json", (req, st) -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> post : newest(st.find("talk", r -> true))) {
                Map<String, Object> u = st.user(String.valueOf(post.get("user_id")));
                if (u == null || !active(u) || !sex(u, req.get("search_sex"))) continue;
                if (!req.get("search_area").isEmpty() && !req.get("search_area").equals(u.get("user_area"))) continue;
                if (!req.get("search_age").isEmpty() && !req.get("search_age").equals(u.get("user_age"))) continue;
                Map<String, Object> row = result("user_name", u.get("user_name"), "title", post.get("title"),
                        "user_id", u.get("user_id"), "user_sex", u.get("user_sex"), "user_area", text(u.get("user_area")),
                        "user_age", u.get("user_age"), "user_bbs_point", num(post.get("user_bbs_point")),
                        "talk_img", text(post.get("talk_img")), "user_img", text(u.get("user_img")), "si", text(u.get("si")));
                row.putAll(since(post.get("reg_date")));
                rows.add(row);
            }
            Map<String, Object> answer = list(State.page(rows, req.getInt("pageNum", 1)));
            answer.put("bbsCount", rows.size());
            answer.put("topString", (req.get("search_area").isEmpty() ? "전체" : req.get("search_area")) + " " + rows.size() + "건");
            return answer;
        });

        // 10-second videos of a sex: "new" newest first, "hot" most liked (then most viewed) first.
        server.route("api/talk/videoList.json", (req, st) -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> video : ordered(st.find("video", r -> true), req.get("search_order"))) {
                Map<String, Object> u = st.user(String.valueOf(video.get("user_id")));
                if (u == null || !active(u) || !sex(u, req.get("search_sex"))) continue;
                rows.add(result("seq", video.get("seq"), "user_id", u.get("user_id"), "user_sex", u.get("user_sex"),
                        "user_name", u.get("user_name"), "video_title", video.get("video_title"),
                        "thumbnail", text(video.get("thumbnail")), "video_price", num(video.get("video_price")),
                        "view_yn", text(video.get("view_yn")), "good_cnt", num(video.get("good_cnt"))));
            }
            return list(State.page(rows, req.getInt("pageNum", 1)));
        });

        // 10-second voice clips of a sex, in the same orders.
        server.route("api/talk/audioList.json", (req, st) -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> clip : ordered(st.find("audio", r -> true), req.get("search_order"))) {
                Map<String, Object> u = st.user(String.valueOf(clip.get("user_id")));
                if (u == null || !active(u) || !sex(u, req.get("search_sex"))) continue;
                Map<String, Object> row = result("seq", clip.get("seq"), "user_id", u.get("user_id"),
                        "user_sex", u.get("user_sex"), "user_age", u.get("user_age"), "user_name", u.get("user_name"),
                        "user_img", text(u.get("user_img")), "talk_user_img", text(u.get("talk_img")),
                        "cam_user_img", text(u.get("cam_img")), "audio_title", clip.get("audio_title"),
                        "audio_price", num(clip.get("audio_price")), "view_yn", text(clip.get("view_yn")),
                        "reg_date", clip.get("reg_date"), "good_cnt", num(clip.get("good_cnt")));
                row.putAll(since(clip.get("reg_date")));
                rows.add(row);
            }
            return list(State.page(rows, req.getInt("pageNum", 1)));
        });

        // Paid views: "01" while the viewer's paid access is open (or the item is his own), else "00"; both with the item.
        server.route("api/talk/getVideoViewYn.do", (req, st) -> viewYn(st, req, "video", "video_price"));
        server.route("api/talk/getAudioViewYn.do", (req, st) -> viewYn(st, req, "audio", "audio_price"));

        // My conversations, the latest first, each with the other member.
        server.route("api/talk/myMsgList.do", (req, st) -> {
            String me = req.get("user_id");
            List<Map<String, Object>> rooms = st.find("message", r -> me.equals(r.get("user_id")) || me.equals(r.get("to_user_id")));
            rooms.sort(Comparator.comparing((Map<String, Object> r) -> text(r.getOrDefault("up_date", r.get("reg_date")))).reversed());
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> room : rooms) {
                String otherId = me.equals(room.get("user_id")) ? text(room.get("to_user_id")) : text(room.get("user_id"));
                Map<String, Object> other = st.user(otherId);
                if (other == null) continue;
                String seq = text(room.get("seq"));
                boolean unread = !st.find("chat_msg", m -> seq.equals(text(m.get("message_key"))) && me.equals(m.get("to_user_id"))
                        && "N".equals(m.get("read_yn"))).isEmpty();
                Map<String, Object> row = result("user_name", other.get("user_name"), "user_id", otherId,
                        "user_sex", other.get("user_sex"), "user_age", other.get("user_age"), "seq", seq,
                        "confirm", unread ? "N" : "Y", "memo", text(room.get("memo")),
                        "chat_point", text(room.getOrDefault("chat_point", "0")), "point_user_id", text(room.get("point_user_id")),
                        "mode", text(room.get("mode")), "user_img", text(other.get("user_img")),
                        "talk_img", text(other.get("talk_img")), "cam_img", text(other.get("cam_img")),
                        "user_bbs_point", num(other.get("user_bbs_point")));
                row.putAll(since(room.getOrDefault("up_date", room.get("reg_date"))));
                rows.add(row);
            }
            return list(State.page(rows, req.getInt("pageNum", 1)));
        });

        // A conversation deleted: gone for both, and the other member is told (MSG_DEL) to delete it too.
        server.route("api/talk/messageDelete.do", (req, st) -> {
            synchronized (st) {
                Map<String, Object> room = null;
                for (Map<String, Object> r : st.table("message")) {
                    if (req.get("seq").equals(text(r.get("seq")))) room = r;
                }
                if (room == null) return result("isSuccess", "00");
                String other = req.get("to_user_id");
                String me = other.equals(room.get("user_id")) ? text(room.get("to_user_id")) : text(room.get("user_id"));
                deleteRoom(st, room, me, other);
                return result("isSuccess", "01");
            }
        });

        server.route("api/talk/messageAllDelete.do", (req, st) -> {
            synchronized (st) {
                String me = req.get("user_id");
                if (st.user(me) == null) return result("isSuccess", "00");
                for (Map<String, Object> room : st.find("message", r -> me.equals(r.get("user_id")) || me.equals(r.get("to_user_id")))) {
                    deleteRoom(st, room, me, me.equals(room.get("user_id")) ? text(room.get("to_user_id")) : text(room.get("user_id")));
                }
                return result("isSuccess", "01");
            }
        });

        // The ranking of a sex: most liked first, then the best manner score.
        server.route("api/talk/getRanking.json", (req, st) -> {
            List<Map<String, Object>> members = new ArrayList<>();
            synchronized (st) {
                for (Map<String, Object> u : st.users.values()) {
                    if (active(u) && sex(u, req.get("search_sex"))) members.add(u);
                }
            }
            members.sort(Comparator.comparingLong((Map<String, Object> u) -> num(u.get("good_cnt")))
                    .thenComparingDouble(u -> score(u.get("user_score"))).reversed());
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> u : members) {
                rows.add(result("user_id", u.get("user_id"), "user_name", u.get("user_name"), "user_status", text(u.get("user_status")),
                        "user_sex", u.get("user_sex"), "user_age", u.get("user_age"), "user_img", text(u.get("user_img")),
                        "talk_user_img", text(u.get("talk_img")), "cam_user_img", text(u.get("cam_img")),
                        "user_score", score(u.get("user_score")), "good_cnt", num(u.get("good_cnt"))));
            }
            return list(rows);
        });

        // The daily attendance point: "Y1" given, "Y2" refused (balance above DAY_LIMIT_POINT), "N" already given today.
        server.route("api/talk/loginCheck.do", (req, st) -> {
            synchronized (st) {
                Map<String, Object> me = st.user(req.get("user_id"));
                if (me == null) return result("isSuccess", "00");
                String type = req.get("user_point_type");
                String day = req.get("now_date").isEmpty() ? LocalDate.now().toString() : req.get("now_date");
                if (!st.find("point_history", r -> me.get("user_id").equals(r.get("user_id")) && type.equals(r.get("user_point_type"))
                        && String.valueOf(r.get("reg_date")).startsWith(day)).isEmpty()) {
                    return result("isSuccess", "01", "point_save", "N");
                }
                if (num(me.get("point")) > num(st.config.get("DAY_LIMIT_POINT"))) return result("isSuccess", "01", "point_save", "Y2");
                long amount = num(st.config.get("DAY_LOGIN_POINT"));
                me.put("point", num(me.get("point")) + amount);
                st.table("point_history").add(result("user_id", me.get("user_id"), "user_point_type", type, "to_user_id", "",
                        "to_user_name", "", "user_memo", "출석 체크", "user_point", amount, "reg_date", State.now()));
                return result("isSuccess", "01", "point_save", "Y1");
            }
        });

        // The prices every point check of the app reads, and the member's balance.
        server.route("api/talk/getHomePoint.json", (req, st) -> {
            Map<String, Object> me = st.user(req.get("user_id"));
            if (me == null) return result("isSuccess", "00");
            Map<String, Object> answer = result("isSuccess", "01", "my_point", num(me.get("point")));
            for (String key : PRICES) answer.put(key.toLowerCase(), num(st.config.get(key)));
            return answer;
        });

        // The newest notice, shown over the home screen.
        server.route("api/talk/getHomeNoticeNew.json", (req, st) -> {
            List<Map<String, Object>> notices = newest(st.find("notice", r -> true));
            if (notices.isEmpty()) return result("isSuccess", "00");
            Map<String, Object> notice = notices.get(0);
            return result("isSuccess", "01", "seq", notice.get("seq"), "title", text(notice.get("title")), "memo", text(notice.get("memo")));
        });
    }

    private static Map<String, Object> viewYn(State st, Request req, String table, String priceField) {
        List<Map<String, Object>> items = st.find(table, r -> req.get("seq").equals(text(r.get("seq"))));
        if (items.isEmpty()) {
            return result("isSuccess", "00", "seq", req.get("seq"), "user_id", req.get("user_id"), "user_name", req.get("user_name"),
                    priceField, req.get(priceField));
        }
        Map<String, Object> item = items.get(0);
        Map<String, Object> owner = st.user(text(item.get("user_id")));
        String viewer = req.get("view_user_id");
        String today = LocalDate.now().toString();
        boolean open = viewer.equals(item.get("user_id")) || !st.find(table + "_view", r -> viewer.equals(r.get("view_user_id"))
                && req.get("seq").equals(text(r.get("seq"))) && text(r.get("end_date")).compareTo(today) >= 0).isEmpty();
        return result("isSuccess", open ? "01" : "00", "seq", item.get("seq"), "user_id", item.get("user_id"),
                "user_name", owner == null ? req.get("user_name") : owner.get("user_name"), priceField, num(item.get(priceField)));
    }

    /** Removes a room and its messages; the other member's app is told to remove them too. */
    private static void deleteRoom(State st, Map<String, Object> room, String me, String other) {
        String seq = text(room.get("seq"));
        st.table("message").remove(room);
        st.table("chat_msg").removeIf(m -> seq.equals(text(m.get("message_key"))));
        st.push(other, result("msg_cmd", "MSG_DEL", "seq", seq, "to_user_id", me));
    }

    private static boolean inCall(State st, String userId) {
        return !st.find("vc_live", r -> "N".equals(r.get("ended"))
                && (userId.equals(r.get("from_user_id")) || userId.equals(r.get("to_user_id")))).isEmpty();
    }

    private static boolean active(Map<String, Object> user) {
        return "Y".equals(user.get("use_yn"));
    }

    private static boolean sex(Map<String, Object> user, String sex) {
        return sex.isEmpty() || sex.equals(user.get("user_sex"));
    }

    private static List<Map<String, Object>> ordered(List<Map<String, Object>> rows, String order) {
        newest(rows);
        if ("hot".equals(order)) {
            rows.sort(Comparator.comparingLong((Map<String, Object> r) -> num(r.get("good_cnt")))
                    .thenComparingLong(r -> num(r.get("view_cnt"))).reversed());
        }
        return rows;
    }

    /** How long ago: "days" (whole days) and "times" (the rest as HH:MM:SS). */
    private static Map<String, Object> since(Object regDate) {
        LocalDateTime when;
        try {
            String d = text(regDate);
            when = d.length() <= 10 ? LocalDate.parse(d).atStartOfDay()
                    : LocalDateTime.parse(d.length() == 16 ? d + ":00" : d.substring(0, 19), State.TIME);
        } catch (RuntimeException e) {
            when = LocalDateTime.now();
        }
        Duration ago = Duration.between(when, LocalDateTime.now());
        if (ago.isNegative()) ago = Duration.ZERO;
        long seconds = ago.getSeconds() % 86400;
        return result("days", ago.toDays(), "times", String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60));
    }

    private static String text(Object value) {
        return value == null ? "" : value.toString();
    }
}
