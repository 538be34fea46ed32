/*
 * Part of stubs/server, the stand-in for the app's backend: a member's settings and profile, SMS verification,
 * notices, Q&A with the admin and reports.
 */
package stubs.server;

import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static stubs.server.State.now;
import static stubs.server.StubServer.list;
import static stubs.server.StubServer.result;

/**
 * Serves the settings routes against the shared State: the member is looked up by user_id, and SMS
 * verification takes two calls, signKeySend storing a six-digit code in the sms table in place of
 * the member's earlier one, and getSignKey accepting it within SIGN_KEY_MILLIS, then removing it
 * and setting sms_auth to "Y", while stub/sms lets the host read the stored code.
 */
final class SettingsApi {
    /** How long a code sent by SMS stays good: the app counts down three minutes. */
    static final long SIGN_KEY_MILLIS = 180_000L;
    private static final SecureRandom RANDOM = new SecureRandom();

    private SettingsApi() {
    }

    static void register(StubServer server) {
        // The member as the settings, profile, user profile and point screens read it.
        server.route("api/talk/getUserInfo.json", (req, st) -> {
            Map<String, Object> user = st.user(req.get("user_id"));
            if (user == null) return result("isSuccess", "00");
            return result("isSuccess", "01", "user_name", user.get("user_name"), "user_sex", user.get("user_sex"),
                    "user_age", user.get("user_age"), "user_area", user.get("user_area"),
                    "user_bbs_point", user.getOrDefault("user_bbs_point", 0L), "user_point", user.getOrDefault("point", 0L),
                    "user_img", user.getOrDefault("user_img", ""), "talk_user_img", user.getOrDefault("talk_img", ""),
                    "cam_user_img", user.getOrDefault("cam_img", ""), "good_cnt", user.getOrDefault("good_cnt", 0L),
                    "noti_yn", user.get("noti_yn"), "recommend", user.get("recommend"),
                    "connect_push", user.get("connect_push"), "sms_auth", user.get("sms_auth"));
        });

        server.route("api/talk/updateConfig.do", (req, st) -> {
            Map<String, Object> user = st.user(req.get("user_id"));
            if (user == null) return result("isSuccess", "00");
            synchronized (st) {
                user.put("noti_yn", req.get("noti_yn"));
                user.put("connect_push", req.get("connect_push"));
                user.put("recommend", req.get("recommend"));
            }
            return result("isSuccess", "01");
        });

        // A withdrawal: the member stays, marked out from today (the login tells when re-joining is possible).
        server.route("api/talk/userOut.do", (req, st) -> {
            Map<String, Object> user = st.user(req.get("user_id"));
            if (user == null) return result("isSuccess", "00");
            synchronized (st) {
                user.put("use_yn", "N");
                user.put("out_date", LocalDate.now().toString());
            }
            return result("isSuccess", "01");
        });

        // A new nickname must not be another member's ("0002").
        server.route("api/talk/updateUser.do", (req, st) -> {
            synchronized (st) {
                Map<String, Object> user = st.user(req.get("user_id"));
                if (user == null) return result("isSuccess", "00", "errorCode", "0001");
                for (Map<String, Object> other : st.users.values()) {
                    if (other != user && req.get("user_name_new").equals(other.get("user_name"))) {
                        return result("isSuccess", "00", "errorCode", "0002");
                    }
                }
                user.put("user_name", req.get("user_name_new"));
                user.put("user_age", req.get("user_age"));
                return result("isSuccess", "01");
            }
        });

        // A new code for the member's phone, kept (and sent there) until it is used or a newer one replaces it.
        server.route("api/talk/signKeySend.do", (req, st) -> {
            Map<String, Object> user = st.user(req.get("user_id"));
            if (user == null || req.get("sign_phone").isEmpty()) return result("isSuccess", "00");
            synchronized (st) {
                st.table("sms").removeIf(row -> req.get("user_id").equals(row.get("user_id")));
                // No message leaves this stub: the code is only stored here, and the host reads it
                // back through stub/sms.
                st.table("sms").add(result("user_id", req.get("user_id"), "sign_phone", req.get("sign_phone"),
                        "code", String.format("%06d", RANDOM.nextInt(1_000_000)), "sent_at", System.currentTimeMillis()));
            }
            return result("isSuccess", "01");
        });

        server.route("api/talk/getSignKey.do", (req, st) -> {
            synchronized (st) {
                Map<String, Object> user = st.user(req.get("user_id"));
                for (Map<String, Object> sms : st.find("sms", row -> req.get("user_id").equals(row.get("user_id")))) {
                    boolean inTime = System.currentTimeMillis() - ((Number) sms.get("sent_at")).longValue() <= SIGN_KEY_MILLIS;
                    if (user != null && inTime && sms.get("code").equals(req.get("user_key"))) {
                        st.table("sms").remove(sms);
                        user.put("sms_auth", "Y");
                        user.put("user_phone", sms.get("sign_phone"));
                        return result("isSuccess", "01");
                    }
                }
                return result("isSuccess", "00");
            }
        });

        // For the host's part of a run: the SMS the member's phone received last (its number and code).
        server.route("stub/sms", (req, st) -> {
            List<Map<String, Object>> sent = st.find("sms", row -> req.get("user_id").equals(row.get("user_id")));
            if (sent.isEmpty()) return result("isSuccess", "00");
            return result("isSuccess", "01", "sign_phone", sent.get(0).get("sign_phone"), "code", sent.get(0).get("code"));
        });

        // Notices, newest first.
        server.route("api/talk/noticeList.json", (req, st) -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> notice : st.find("notice", row -> true)) {
                rows.add(result("seq", notice.get("seq"), "title", notice.get("title"),
                        "view_cnt", notice.getOrDefault("view_cnt", 0L), "reg_date", notice.get("reg_date")));
            }
            Collections.reverse(rows);
            return list(rows);
        });

        server.route("api/talk/getNotice.json", (req, st) -> {
            synchronized (st) {
                for (Map<String, Object> notice : st.find("notice", row -> String.valueOf(row.get("seq")).equals(req.get("seq")))) {
                    notice.put("view_cnt", ((Number) notice.getOrDefault("view_cnt", 0L)).longValue() + 1);
                    return result("isSuccess", "01", "title", notice.get("title"), "memo", notice.get("memo"),
                            "reg_date", notice.get("reg_date"));
                }
                return result("isSuccess", "00");
            }
        });

        // The member's questions in the order asked, each with the admin's answer once there is one.
        server.route("api/talk/qandaList.json", (req, st) -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> qna : st.find("qna", row -> req.get("user_id").equals(row.get("user_id")))) {
                rows.add(result("question", qna.get("question"), "answer", qna.get("answer"), "read_yn", qna.get("read_yn"),
                        "question_date", qna.get("question_date"), "answer_date", qna.get("answer_date")));
            }
            return list(rows);
        });

        server.route("api/talk/insertQna.do", (req, st) -> {
            if (st.user(req.get("user_id")) == null || req.get("question").isEmpty()) return result("isSuccess", "00");
            st.table("qna").add(result("seq", st.nextSeq(), "user_id", req.get("user_id"), "question", req.get("question"),
                    "answer", "", "read_yn", "N", "question_date", now(), "answer_date", ""));
            return result("isSuccess", "01");
        });

        server.route("api/talk/insertReport.do", (req, st) -> {
            if (st.user(req.get("user_id")) == null || req.get("memo").isEmpty()) return result("isSuccess", "00");
            st.table("report").add(result("seq", st.nextSeq(), "user_id", req.get("user_id"), "to_user_id", req.get("to_user_id"),
                    "to_user_name", req.get("to_user_name"), "memo", req.get("memo"), "reg_date", now()));
            return result("isSuccess", "01");
        });
    }
}
