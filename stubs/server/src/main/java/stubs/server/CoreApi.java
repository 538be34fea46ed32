/*
 * Part of stubs/server, the stand-in for the app's backend: the start and sign-up (version check, login by device id,
 * blocks, withdrawal and re-join, policy texts, new members).
 */
package stubs.server;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Map;

import static stubs.server.StubServer.result;

final class CoreApi {
    private CoreApi() {
    }

    static void register(StubServer server) {
        server.route("api/talk/versionCheck.json", (req, st) -> result("isSuccess", "01",
                "app_version", st.config.getOrDefault("app_version", 1),
                "use_yn", st.config.getOrDefault("version_check_yn", "Y"),
                "app_url", st.config.getOrDefault("app_url", "market://details?id=com.mibevo.camandchat")));

        server.route("api/talk/getUser.json", (req, st) -> {
            Map<String, Object> user = st.user(req.get("user_id"));
            if (user == null) return result("isSuccess", "00");
            Object outDate = user.get("out_date");
            long outDiff = outDate == null ? 0 : ChronoUnit.DAYS.between(LocalDate.parse(outDate.toString()), LocalDate.now());
            return result("isSuccess", "01", "use_yn", user.get("use_yn"), "out_diff", outDiff,
                    "user_name", user.get("user_name"), "user_sex", user.get("user_sex"), "user_age", user.get("user_age"),
                    "noti_yn", user.get("noti_yn"), "connect_push", user.get("connect_push"), "recommend", user.get("recommend"),
                    "inapp_cnt", user.get("inapp_cnt"), "filter_str", st.config.getOrDefault("filter_str", ""),
                    "sms_auth", user.get("sms_auth"));
        });

        server.route("api/talk/getUserBlock.json", (req, st) -> {
            Map<String, Object> user = st.user(req.get("user_id"));
            if (user == null || !"X".equals(user.get("use_yn")) || user.get("block_memo") == null) return result("isSuccess", "00");
            return result("isSuccess", "01", "block_memo", user.get("block_memo"), "end_date", user.get("block_end_date"));
        });

        // A login: members of the other sex who asked for it are told that this member connected.
        server.route("api/talk/sendPush.json", (req, st) -> {
            Map<String, Object> me = st.user(req.get("user_id"));
            if (me == null) return result("isSuccess", "00");
            for (Map<String, Object> other : st.users.values()) {
                if ("Y".equals(other.get("connect_push")) && !me.get("user_sex").equals(other.get("user_sex"))) {
                    st.push(other.get("user_id").toString(), result("msg_cmd", "CONNECT", "user_id", me.get("user_id"),
                            "user_name", me.get("user_name"), "user_sex", me.get("user_sex"), "user_age", me.get("user_age"),
                            "user_img", me.getOrDefault("user_img", ""), "talk_user_img", me.getOrDefault("talk_img", ""),
                            "cam_user_img", me.getOrDefault("cam_img", "")));
                }
            }
            return result("isSuccess", "01");
        });

        // Re-join after a withdrawal: the old membership is forgotten, so the next login starts the sign-up.
        server.route("api/talk/outUserSave.do", (req, st) ->
                result("isSuccess", st.users.remove(req.get("user_id")) != null ? "01" : "00"));

        server.route("api/talk/yk.do", (req, st) -> {
            Object text = st.config.get(req.get("mode"));
            return text == null ? result("isSuccess", "00") : result("isSuccess", "01", "yk", text);
        });

        server.route("api/talk/insertUser.do", (req, st) -> {
            synchronized (st) {
                if (st.user(req.get("user_id")) != null) return result("isSuccess", "03");
                for (Map<String, Object> other : st.users.values()) {
                    if (req.get("user_name").equals(other.get("user_name"))) return result("isSuccess", "02");
                }
                Map<String, Object> user = result("user_id", req.get("user_id"), "user_name", req.get("user_name"),
                        "user_sex", req.get("user_sex"), "user_age", req.get("user_age"), "user_area", req.get("user_area"),
                        "user_mail", req.get("user_mail"), "user_phone", req.get("user_phone"), "noti_yn", req.get("noti_yn"),
                        "connect_push", "N", "recommend", "Y", "inapp_cnt", "0", "sms_auth", "N", "use_yn", "Y",
                        "point", 0, "user_r", 0, "reg_date", LocalDate.now().toString());
                st.users.put(req.get("user_id"), user);
                return result("isSuccess", "01");
            }
        });

        // For the host's part of a run: the pushes kept for a member, handed over once.
        server.route("stub/pushes", (req, st) -> st.takePushes(req.get("user_id")));
    }
}
