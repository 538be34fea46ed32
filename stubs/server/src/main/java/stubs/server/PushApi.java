/*
 * Part of stubs/server, the stand-in for the app's backend: push messages. The app's FCM token (kept on the member as
 * fcm_token) and the avatar a push notification shows. The pushes themselves are kept per member by the areas whose
 * actions send them (State.push) and taken by the host's part of a run or test (stub/pushes, State.takePushes).
 */
package stubs.server;

import java.util.Map;

import static stubs.server.StubServer.result;

final class PushApi {
    private PushApi() {
    }

    static void register(StubServer server) {
        server.route("api/talk/updateToken.do", (req, st) -> {
            synchronized (st) {
                Map<String, Object> user = st.user(req.get("user_id"));
                if (user == null || req.get("fcm_token").isEmpty()) return result("isSuccess", "00");
                user.put("fcm_token", req.get("fcm_token"));
                return result("isSuccess", "01");
            }
        });

        // The sender's avatar, as the path under the server root of its round thumbnail; "NO" when there is none.
        server.route("api/talk/getUserImg.json", (req, st) -> {
            Map<String, Object> user = st.user(req.get("user_id"));
            if (user == null) return result("isSuccess", "00");
            String img = "";
            for (String key : new String[]{"user_img", "cam_img", "talk_img"}) {
                Object value = user.get(key);
                if (img.isEmpty() && value != null) img = value.toString();
            }
            return result("isSuccess", "01",
                    "user_img", img.isEmpty() ? "NO" : "upload/talk/" + user.get("user_id") + "/thum/crop_" + img);
        });
    }
}
