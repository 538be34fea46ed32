/*
 * Part of stubs/server, the stand-in for the app's backend: video and voice calls. The invitation (kept as a push for
 * the callee), random calls (pushes to members of the other sex), the start and end of a call with its charge, gifts,
 * likes and manner scores. The signalling itself is CallSignal (socket.io, port 8091).
 * Men pay, from the prices in the config: a call request OUT_VC_POINT / OUT_PHONE_POINT, a random request OUT_RD_POINT
 * (its first page only), the start of a call OUT_VC_START_POINT / OUT_PHONE_START_POINT, and OUT_VC_LIVE_POINT /
 * OUT_PHONE_LIVE_POINT for each whole 10 seconds of it.
 * Tables: "vc_call" (room_key, type CAM|PHONE|RDCAM, from_user_id, to_user_id, reg_date), "vc_live" (room_key, type,
 * from_user_id, to_user_id, start, ended), "vc_chat" / "vc_phone" (ended calls: from_user_id, to_user_id,
 * out_point_time, reg_date), "good" (user_id, my_user_id), "score" (user_id, to_user_id, to_user_score),
 * "point_history" and "r_list" (point and star history), "black_list" (read: user_id has blocked black_user_id).
 */
package stubs.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static stubs.server.State.now;
import static stubs.server.State.num;
import static stubs.server.StubServer.result;

final class CallsApi {
    private CallsApi() {
    }

    static void register(StubServer server) {
        server.route("api/talk/insertVcChatMsg.do", (req, st) -> invite(req, st, "CAM", "OUT_VC_POINT", "영상채팅 신청"));
        server.route("api/talk/insertVcPhoneMsg.do", (req, st) -> invite(req, st, "PHONE", "OUT_PHONE_POINT", "음성통화 신청"));
        // The member who accepted a random request calls its sender back.
        server.route("api/talk/insertVcRandomChatMsg.do", (req, st) -> invite(req, st, "RDCAM", "OUT_VC_POINT", "랜덤영상 신청"));

        // A random request: each member of the asked sex on the page (listNum a page) is invited.
        server.route("api/talk/randomSendMessage.do", (req, st) -> {
            synchronized (st) {
                Map<String, Object> me = st.user(req.get("from_user_id"));
                if (me == null) return result("isSuccess", "00");
                List<Map<String, Object>> others = new ArrayList<>();
                for (Map<String, Object> u : st.users.values()) {
                    if (req.get("to_user_gender").equals(u.get("user_sex")) && "Y".equals(u.get("use_yn"))
                            && !me.get("user_id").equals(u.get("user_id"))) {
                        others.add(u);
                    }
                }
                int size = Math.max(1, req.getInt("listNum", 20)), page = Math.max(1, req.getInt("pageNum", 1));
                List<Map<String, Object>> invited = others.subList(Math.min(others.size(), (page - 1) * size),
                        Math.min(others.size(), page * size));
                if (page == 1) charge(st, me, price(st, "OUT_RD_POINT"), "랜덤영상 신청", "", "");
                for (Map<String, Object> u : invited) {
                    st.push(u.get("user_id").toString(), result("msg_cmd", "RDSEND", "from_user_id", me.get("user_id"),
                            "from_user_name", me.get("user_name"), "to_user_id", u.get("user_id"),
                            "to_user_name", u.get("user_name"), "room_key", req.get("room_key")));
                }
                return result("isSuccess", invited.isEmpty() ? "00" : "01");
            }
        });

        server.route("api/talk/insertVcChatLiveStart.do", (req, st) -> start(req, st, "CAM", "OUT_VC_START_POINT"));
        server.route("api/talk/insertVcPhoneLiveStart.do", (req, st) -> start(req, st, "PHONE", "OUT_PHONE_START_POINT"));
        server.route("api/talk/insertVcChatLiveEnd.do", (req, st) -> end(req, st, "CAM", "OUT_VC_LIVE_POINT", "vc_chat"));
        server.route("api/talk/insertVcPhoneLiveEnd.do", (req, st) -> end(req, st, "PHONE", "OUT_PHONE_LIVE_POINT", "vc_phone"));

        // A gift in a video call: to_user_id is the giver, user_id the one who gets it (as stars).
        server.route("api/talk/camGiftSave.do", (req, st) -> {
            synchronized (st) {
                Map<String, Object> giver = st.user(req.get("to_user_id")), taker = st.user(req.get("user_id"));
                long gift = req.getInt("gift_point_str", 0);
                if (!st.give(giver, taker, gift, "영상선물")) return result("isSuccess", "00");
                return result("isSuccess", "01", "giftPoint", gift);
            }
        });

        // A like, once for each pair: "02" the second time.
        server.route("api/talk/updateGood.json", (req, st) -> {
            synchronized (st) {
                Map<String, Object> user = st.user(req.get("user_id"));
                if (user == null || st.user(req.get("my_user_id")) == null) return result("isSuccess", "00");
                if (!st.find("good", r -> req.get("user_id").equals(r.get("user_id"))
                        && req.get("my_user_id").equals(r.get("my_user_id"))).isEmpty()) {
                    return result("isSuccess", "02");
                }
                st.table("good").add(result("user_id", req.get("user_id"), "my_user_id", req.get("my_user_id"), "reg_date", now()));
                user.put("good_cnt", num(user.get("good_cnt")) + 1);
                return result("isSuccess", "01");
            }
        });

        // A manner score after a call; the member's user_score becomes the mean of the scores given to them.
        server.route("api/talk/insertScore.json", (req, st) -> {
            synchronized (st) {
                Map<String, Object> rated = st.user(req.get("to_user_id"));
                double score;
                try {
                    score = Double.parseDouble(req.get("to_user_score"));
                } catch (NumberFormatException e) {
                    return result("isSuccess", "00");
                }
                if (rated == null || st.user(req.get("user_id")) == null || score < 0 || score > 5) {
                    return result("isSuccess", "00");
                }
                st.table("score").add(result("user_id", req.get("user_id"), "to_user_id", req.get("to_user_id"),
                        "to_user_score", score, "reg_date", now()));
                double sum = 0;
                List<Map<String, Object>> scores = st.find("score", r -> req.get("to_user_id").equals(r.get("to_user_id")));
                for (Map<String, Object> r : scores) sum += ((Number) r.get("to_user_score")).doubleValue();
                rated.put("user_score", Math.round(sum / scores.size() * 10) / 10.0);
                return result("isSuccess", "01");
            }
        });
    }

    /** A call request: refused if either member is unknown, the callee left or blocked the caller, or a man is short. */
    private static Map<String, Object> invite(Request req, State st, String type, String priceKey, String memo) {
        synchronized (st) {
            Map<String, Object> from = st.user(req.get("from_user_id")), to = st.user(req.get("to_user_id"));
            if (from == null || to == null || !"Y".equals(to.get("use_yn")) || req.get("room_key").isEmpty()
                    || st.blocked(req.get("to_user_id"), req.get("from_user_id"))) {
                return result("isSuccess", "00");
            }
            long price = price(st, priceKey);
            if ("남".equals(from.get("user_sex")) && num(from.get("point")) < price) return result("isSuccess", "00");
            charge(st, from, price, memo, to.get("user_id").toString(), to.get("user_name").toString());
            int key = st.nextSeq();
            st.table("vc_call").add(result("seq", key, "room_key", req.get("room_key"), "type", type,
                    "from_user_id", from.get("user_id"), "to_user_id", to.get("user_id"), "reg_date", now()));
            st.push(to.get("user_id").toString(), result("msg_cmd", type, "message_key", String.valueOf(key),
                    "from_user_id", from.get("user_id"), "room_key", req.get("room_key"), "user_id", to.get("user_id")));
            return result("isSuccess", "01");
        }
    }

    /** A member's side of a call got connected: a man pays the start price. */
    private static Map<String, Object> start(Request req, State st, String type, String priceKey) {
        synchronized (st) {
            Map<String, Object> me = st.user(req.get("from_user_id")), other = st.user(req.get("to_user_id"));
            if (me == null || other == null || req.get("room_key").isEmpty() || live(st, req, type) != null) {
                return result("isSuccess", "00");
            }
            st.table("vc_live").add(result("room_key", req.get("room_key"), "type", type, "from_user_id", me.get("user_id"),
                    "to_user_id", other.get("user_id"), "start", now(), "ended", "N"));
            charge(st, me, price(st, priceKey), "CAM".equals(type) ? "영상채팅" : "음성통화",
                    other.get("user_id").toString(), other.get("user_name").toString());
            return result("isSuccess", "01");
        }
    }

    /** A member's side of a call ended after out_point_time ms: a man pays the price of each whole 10 s, up to his balance. */
    private static Map<String, Object> end(Request req, State st, String type, String priceKey, String table) {
        synchronized (st) {
            Map<String, Object> live = live(st, req, type);
            long millis = req.getInt("out_point_time", -1);
            if (live == null || !"N".equals(live.get("ended")) || millis < 0) return result("isSuccess", "00");
            live.put("ended", "Y");
            Map<String, Object> me = st.user(req.get("from_user_id")), other = st.user(req.get("to_user_id"));
            long cost = Math.min(millis / 1000 / 10 * price(st, priceKey), Math.max(0, num(me.get("point"))));
            charge(st, me, cost, "CAM".equals(type) ? "영상채팅" : "음성통화",
                    other.get("user_id").toString(), other.get("user_name").toString());
            st.table(table).add(result("from_user_id", me.get("user_id"), "to_user_id", other.get("user_id"),
                    "out_point_time", millis, "reg_date", now()));
            // The other member's app, unless it ended its side already, is told to end the call.
            if (st.find("vc_live", r -> live.get("room_key").equals(r.get("room_key"))
                    && other.get("user_id").equals(r.get("from_user_id")) && "Y".equals(r.get("ended"))).isEmpty()) {
                st.push(other.get("user_id").toString(), result("msg_cmd", "CAM_MGS"));
            }
            return result("isSuccess", "01");
        }
    }

    private static Map<String, Object> live(State st, Request req, String type) {
        for (Map<String, Object> r : st.table("vc_live")) {
            if (type.equals(r.get("type")) && req.get("room_key").equals(r.get("room_key"))
                    && req.get("from_user_id").equals(r.get("from_user_id"))) {
                return r;
            }
        }
        return null;
    }

    /** A price of calling: men pay it, women call free. */
    private static void charge(State st, Map<String, Object> user, long points, String memo, String toId, String toName) {
        if ("남".equals(user.get("user_sex"))) st.pay(user, points, memo, toId, toName);
    }

    private static long price(State st, String key) {
        return num(st.config.get(key));
    }
}
