/*
 * Part of stubs/server, the stand-in for the app's backend: messages and people. First messages and chat rooms,
 * chat messages (text and photos), star (paid) chats, gifts, the point balance, blocks, favourites ("찜") and what a
 * profile shows of a member's past video chats.
 * Tables: "message" (rooms: seq, user_id, to_user_id, memo, chat_point, point_user_id, mode, reg_date),
 * "chat_msg" (seq, message_key, from_user_id, to_user_id, memo, read_yn, reg_date), "black_list" (seq, user_id,
 * black_user_id, reg_date), "my_friend" (seq, my_id, to_user_id, to_user_name, reg_date), "r_list" (star history:
 * user_id, user_r_type, send_id, send_name, user_name, user_memo, user_r, reg_date), "point_history" (point history:
 * user_id, user_point_type, to_user_id, to_user_name, user_memo, user_point, reg_date). Read here, written elsewhere:
 * "vc_chat" (video chats: from_user_id, to_user_id, out_point_time, reg_date) and "img_talk" (user_id, seq, contents,
 * file_name). Config: "OUT_POINT", the price of a man's first message.
 */
package stubs.server;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static stubs.server.State.now;
import static stubs.server.State.num;
import static stubs.server.State.score;
import static stubs.server.StubServer.list;
import static stubs.server.StubServer.result;

final class ChatApi {
    /** The address the app loads chat photos from. */
    static final String SERVER = "http://chat-server.example:8080/";
    static final String STAR_OK = "상대가 별채팅을 수락 했습니다.";

    private ChatApi() {
    }

    static void register(StubServer server) {
        // A first message: opens (or reuses) the room of the two members; a man pays OUT_POINT.
        server.route("api/talk/messageWrite.do", (req, st) -> {
            String from = req.get("from_user_id"), to = req.get("to_user_id");
            Map<String, Object> refused = refused(st, from, to);
            if (refused != null) return refused;
            synchronized (st) {
                Map<String, Object> me = st.user(from);
                long price = "남".equals(me.get("user_sex")) ? num(st.config.get("OUT_POINT")) : 0;
                if (num(me.get("point")) < price) return result("isSuccess", "00", "errorCode", "0004");
                Map<String, Object> room = room(st, from, to, true);
                st.pay(me, price, "쪽지", to, req.get("to_user_name"));
                send(st, room, from, to, req.get("memo"));
                return result("isSuccess", "01", "message_key", room.get("seq").toString(), "memo", req.get("memo"));
            }
        });

        server.route("api/talk/insertChatMsg.do", (req, st) -> chat(req, st, req.get("memo")));

        // A photo: kept under the recipient's folder, full size and as the thumbnail the app shows.
        server.route("api/talk/insertChatMsg.json", (req, st) -> {
            Request.Upload file = req.files.get("user_file");
            if (file == null) return result("isSuccess", "00");
            String name = "CHAT_" + st.nextSeq() + "_" + file.fileName;
            String dir = "upload/talk/" + req.get("to_user_id") + "/";
            Map<String, Object> answer = chat(req, st, "[FILE]" + SERVER + dir + "thum/thum_" + name);
            if ("01".equals(answer.get("isSuccess"))) {
                synchronized (st) {
                    st.files.put(dir + name, file.bytes);
                    st.files.put(dir + "thum/thum_" + name, file.bytes);
                }
                answer.put("file_name", name);
            }
            return answer;
        });

        server.route("api/talk/chatMsgUpdate.do", (req, st) -> {
            for (Map<String, Object> row : st.find("chat_msg", r -> req.get("message_key").equals(r.get("message_key")))) {
                row.put("read_yn", "Y");
            }
            return result("isSuccess", "01");
        });

        // A woman asks for a star chat: the request goes into the room as a message the other side can accept.
        server.route("api/talk/starWrite.do", (req, st) -> {
            String from = req.get("from_user_id"), to = req.get("to_user_id");
            Map<String, Object> refused = refused(st, from, to);
            if (refused != null) return refused;
            String memo = "[@#$]별채팅신청|" + req.get("point_user_id") + "|" + req.get("user_bbs_point");
            synchronized (st) {
                Map<String, Object> room = room(st, from, to, true);
                send(st, room, from, to, memo);
                return result("isSuccess", "01", "message_key", room.get("seq").toString(), "memo", memo);
            }
        });

        // The answer to a star chat: accepted, every message of the other side costs the stars asked.
        server.route("api/talk/starWriteOk.do", (req, st) -> {
            synchronized (st) {
                Map<String, Object> room = roomBySeq(st, req.get("seq"));
                if (room == null) return result("isSuccess", "00");
                if (!"Y".equals(req.get("star_chat_yn"))) {
                    return result("isSuccess", "02", "user_bbs_point", req.get("user_bbs_point"));
                }
                room.put("chat_point", req.get("user_bbs_point"));
                room.put("point_user_id", req.get("point_user_id"));
                send(st, room, req.get("from_user_id"), req.get("to_user_id"), STAR_OK);
                return result("isSuccess", "01", "point_user_id", req.get("point_user_id"),
                        "user_bbs_point", req.get("user_bbs_point"));
            }
        });

        server.route("api/talk/getMyRList.json", (req, st) -> {
            List<Map<String, Object>> rows = st.find("r_list", r -> req.get("user_id").equals(r.get("user_id")));
            Collections.reverse(rows);
            Map<String, Object> answer = list(rows);
            answer.put("dataCount", rows.size());
            return answer;
        });

        // A gift (to_user_id gives, user_id receives): points of the giver become stars of the receiver.
        server.route("api/talk/giftSave.do", (req, st) -> {
            synchronized (st) {
                Map<String, Object> giver = st.user(req.get("to_user_id")), taker = st.user(req.get("user_id"));
                long gift = req.getInt("gift_point_str", 0);
                if (!st.give(giver, taker, gift, "별선물")) return result("isSuccess", "00");
                String memo = req.get("gift_comment_write_str").isEmpty()
                        ? giver.get("user_name") + "님이 " + gift + " 별(P)를 선물 했습니다." : req.get("gift_comment_write_str");
                st.push(taker.get("user_id").toString(), result("msg_cmd", "COMMENT_GIFT", "memo", memo));
                Map<String, Object> room = roomBySeq(st, req.get("seq"));
                if (room != null) {
                    send(st, room, giver.get("user_id").toString(), taker.get("user_id").toString(),
                            "@@##$$|" + gift + " 별(P)를 선물 했습니다.");
                }
                return result("isSuccess", "01");
            }
        });

        server.route("api/talk/getPoint.json", (req, st) -> {
            Map<String, Object> user = st.user(req.get("user_id"));
            return user == null ? result("isSuccess", "00") : result("isSuccess", "01", "point", num(user.get("point")));
        });

        // Whether user_id has blocked black_user_id.
        server.route("api/talk/getBlackList.json", (req, st) ->
                result("isSuccess", st.blocked(req.get("user_id"), req.get("black_user_id")) ? "01" : "00"));

        server.route("api/talk/insertBlackList.do", (req, st) -> {
            synchronized (st) {
                if (!st.blocked(req.get("user_id"), req.get("black_user_id"))) {
                    st.table("black_list").add(result("seq", st.nextSeq(), "user_id", req.get("user_id"),
                            "black_user_id", req.get("black_user_id"), "reg_date", now()));
                }
                return result("isSuccess", "01");
            }
        });

        server.route("api/talk/deleteBlackList.do", (req, st) -> {
            synchronized (st) {
                boolean removed = st.table("black_list").removeIf(r -> req.get("user_id").equals(r.get("user_id"))
                        && req.get("black_user_id").equals(r.get("black_user_id")));
                return result("isSuccess", removed ? "01" : "00");
            }
        });

        server.route("api/talk/myBlackList.do", (req, st) -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> b : newest(st.find("black_list", r -> req.get("user_id").equals(r.get("user_id"))))) {
                Map<String, Object> u = profile(st, b.get("black_user_id"));
                rows.add(result("seq", b.get("seq"), "user_id", b.get("user_id"), "black_user_id", b.get("black_user_id"),
                        "user_name", u.get("user_name"), "user_sex", u.get("user_sex"), "user_age", u.get("user_age"),
                        "user_img", u.get("user_img")));
            }
            return list(State.page(rows, req.getInt("pageNum", 1)));
        });

        server.route("api/talk/insertMyFriend.do", (req, st) -> {
            synchronized (st) {
                if (st.find("my_friend", r -> req.get("my_id").equals(r.get("my_id"))
                        && req.get("user_id").equals(r.get("to_user_id"))).isEmpty()) {
                    st.table("my_friend").add(result("seq", st.nextSeq(), "my_id", req.get("my_id"),
                            "to_user_id", req.get("user_id"), "to_user_name", req.get("user_name"), "reg_date", now()));
                }
                return result("isSuccess", "01");
            }
        });

        server.route("api/talk/myFriendList.do", (req, st) -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> f : newest(st.find("my_friend", r -> req.get("user_id").equals(r.get("my_id"))))) {
                Map<String, Object> u = profile(st, f.get("to_user_id"));
                rows.add(result("seq", f.get("seq"), "my_id", f.get("my_id"), "to_user_name", f.get("to_user_name"),
                        "to_user_id", f.get("to_user_id"), "to_user_sex", u.get("user_sex"), "to_user_age", u.get("user_age"),
                        "user_file", u.get("user_img"), "talk_img", u.get("talk_img"), "cam_img", u.get("cam_img")));
            }
            return list(State.page(rows, req.getInt("pageNum", 1)));
        });

        server.route("api/talk/myFriendDelete.do", (req, st) -> {
            synchronized (st) {
                boolean removed = st.table("my_friend").removeIf(r -> req.get("seq").equals(r.get("seq").toString()));
                return result("isSuccess", removed ? "01" : "00");
            }
        });

        // A member's past video chats, anonymous: the partner's sex, the length and how long ago.
        server.route("api/talk/getUserImgTalkList.json", (req, st) -> {
            String id = req.get("user_id");
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> c : newest(st.find("vc_chat", r -> id.equals(r.get("from_user_id")) || id.equals(r.get("to_user_id"))))) {
                Object partner = id.equals(c.get("from_user_id")) ? c.get("to_user_id") : c.get("from_user_id");
                Duration ago = Duration.between(LocalDateTime.parse(c.get("reg_date").toString(), State.TIME), LocalDateTime.now());
                rows.add(result("out_point_time", num(c.get("out_point_time")), "user_sex", profile(st, partner).get("user_sex"),
                        "reg_date", c.get("reg_date"), "days", ago.toDays(), "times",
                        String.format("%02d:%02d:%02d", ago.toHours() % 24, ago.toMinutes() % 60, ago.getSeconds() % 60)));
            }
            return list(rows);
        });

        // A member's call card: the latest image talk post, likes and manner score.
        server.route("api/talk/getUserImgTalk.json", (req, st) -> {
            Map<String, Object> u = st.user(req.get("user_id"));
            if (u == null) return result("isSuccess", "00");
            List<Map<String, Object>> posts = st.find("img_talk", r -> req.get("user_id").equals(r.get("user_id")));
            Map<String, Object> post = posts.isEmpty() ? result() : posts.get(posts.size() - 1);
            Map<String, Object> p = profile(st, req.get("user_id"));
            return result("isSuccess", "01", "user_name", p.get("user_name"), "seq", post.getOrDefault("seq", "0").toString(),
                    "good_cnt", num(u.get("good_cnt")), "user_sex", p.get("user_sex"), "user_age", p.get("user_age"),
                    "contents", post.getOrDefault("contents", ""),
                    "user_img", post.getOrDefault("file_name", "".equals(p.get("cam_img")) ? p.get("user_img") : p.get("cam_img")),
                    "user_score", score(u.get("user_score")));
        });
    }

    /** A chat message into an existing room; a paid room charges the sender and credits the earner. */
    private static Map<String, Object> chat(Request req, State st, String memo) {
        String from = req.get("from_user_id"), to = req.get("to_user_id");
        synchronized (st) {
            Map<String, Object> room = roomBySeq(st, req.get("message_key"));
            Map<String, Object> me = st.user(from), earner = st.user(req.get("point_user_id"));
            if (room == null || st.user(to) == null) return result("isSuccess", "02");
            if (me == null || st.blocked(to, from)) return result("isSuccess", "00");
            long price = req.getInt("out_chat_point", 0);
            if (price > 0 && earner != null && !from.equals(earner.get("user_id"))) {
                if (num(me.get("point")) < price) return result("isSuccess", "00");
                st.pay(me, price, "유료채팅", earner.get("user_id").toString(), earner.get("user_name").toString());
                st.earn(earner, price, "유료채팅", me);
            }
            send(st, room, from, to, memo);
            return result("isSuccess", "01");
        }
    }

    /** Why a message or request to a member is refused: gone (0002) or they blocked the sender (0003). */
    private static Map<String, Object> refused(State st, String from, String to) {
        Map<String, Object> other = st.user(to);
        if (other == null || !"Y".equals(other.get("use_yn"))) return result("isSuccess", "00", "errorCode", "0002");
        if (st.blocked(to, from)) return result("isSuccess", "00", "errorCode", "0003");
        if (st.user(from) == null) return result("isSuccess", "00", "errorCode", "0001");
        return null;
    }

    /** The room of two members, whoever opened it. */
    private static Map<String, Object> room(State st, String a, String b, boolean create) {
        for (Map<String, Object> r : st.table("message")) {
            if ((a.equals(r.get("user_id")) && b.equals(r.get("to_user_id"))) || (b.equals(r.get("user_id")) && a.equals(r.get("to_user_id")))) {
                return r;
            }
        }
        if (!create) return null;
        Map<String, Object> r = result("seq", st.nextSeq(), "user_id", a, "to_user_id", b, "memo", "",
                "chat_point", "0", "point_user_id", b, "mode", "M", "reg_date", now());
        st.table("message").add(r);
        return r;
    }

    private static Map<String, Object> roomBySeq(State st, String seq) {
        for (Map<String, Object> r : st.table("message")) {
            if (seq.equals(r.get("seq").toString())) return r;
        }
        return null;
    }

    /** Stores a message in the room and keeps the CHAT push for the recipient. */
    private static void send(State st, Map<String, Object> room, String from, String to, String memo) {
        st.table("chat_msg").add(result("seq", st.nextSeq(), "message_key", room.get("seq").toString(), "from_user_id", from,
                "to_user_id", to, "memo", memo, "read_yn", "N", "reg_date", now()));
        room.put("memo", memo);
        room.put("up_date", now());
        st.push(to, result("msg_cmd", "CHAT", "message_key", room.get("seq").toString(), "from_user_id", from, "memo", memo));
    }

    /** The fields of a member the lists show, "" where unknown. */
    private static Map<String, Object> profile(State st, Object userId) {
        Map<String, Object> u = st.user(String.valueOf(userId));
        Map<String, Object> out = result();
        for (String key : new String[]{"user_name", "user_sex", "user_age", "user_img", "talk_img", "cam_img"}) {
            out.put(key, u == null || u.get(key) == null ? "" : u.get(key));
        }
        return out;
    }

    private static List<Map<String, Object>> newest(List<Map<String, Object>> rows) {
        Collections.reverse(rows);
        return rows;
    }
}
