/*
 * Part of stubs/server, the stand-in for the app's backend: points and stars. In-app purchases (a payload per order,
 * then the purchase credited once per purchase token), the point history, the star balance and the cash-out requests.
 * Balances are the members' fields "point" and "user_r"; the point history is the table "point_history" (rows:
 * user_id who paid or earned, user_point_type, to_user_id, to_user_name, user_memo, user_point, reg_date), the
 * cash-out requests the table "money". The packs are config "inapp_<buy_key>" = points (stubs/server/data.json).
 */
package stubs.server;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static stubs.server.State.now;
import static stubs.server.StubServer.result;

final class PointApi {
    /** The least a cash-out request may ask for. */
    private static final long MIN_OUT_POINT = 10000;

    private PointApi() {
    }

    static void register(StubServer server) {
        // An order: the pack must exist; the payload names this member's order of this pack until it is paid.
        server.route("api/talk/saveInAppPayload.do", (req, st) -> {
            String buyKey = req.get("buy_key");
            if (st.user(req.get("user_id")) == null || !st.config.containsKey("inapp_" + buyKey)) return result("isSuccess", "00");
            String payload = UUID.randomUUID().toString();
            synchronized (st) {
                st.table("inapp_payload").add(result("payload", payload, "user_id", req.get("user_id"), "buy_key", buyKey,
                        "purchaseToken", "", "reg_date", now()));
            }
            return result("isSuccess", "01", "payload", payload, "buy_key", buyKey);
        });

        // A purchase: credited only for an unpaid order of this member and pack, and only once per purchase token.
        server.route("api/talk/saveInAppPoint.do", (req, st) -> {
            String userId = req.get("user_id");
            String productId = req.get("productId");
            String token = req.get("purchaseToken");
            synchronized (st) {
                Map<String, Object> user = st.user(userId);
                Object packPoints = st.config.get("inapp_" + productId);
                if (user == null || packPoints == null || token.isEmpty()) return result("isSuccess", "00");
                if (!st.find("inapp_purchase", r -> token.equals(r.get("purchaseToken"))).isEmpty()) return result("isSuccess", "00");
                List<Map<String, Object>> orders = st.find("inapp_payload", r -> req.get("developerPayload").equals(r.get("payload"))
                        && userId.equals(r.get("user_id")) && productId.equals(r.get("buy_key")) && "".equals(r.get("purchaseToken")));
                if (orders.isEmpty()) return result("isSuccess", "00");
                orders.get(0).put("purchaseToken", token);

                long points = number(packPoints);
                user.put("point", number(user.get("point")) + points);
                st.table("inapp_purchase").add(result("user_id", userId, "productId", productId, "point_key", req.get("point_key"),
                        "purchaseToken", token, "packageName", req.get("packageName"), "app_type", req.get("app_type"),
                        "point", points, "reg_date", now()));
                st.table("point_history").add(result("user_id", userId, "user_point_type", "충전", "to_user_id", "",
                        "to_user_name", "", "user_memo", "포인트 충전", "user_point", points, "reg_date", now()));
            }
            return result("isSuccess", "01");
        });

        // My point history, newest first: what I paid or earned, and what others paid to me.
        server.route("api/talk/getMyPList.json", (req, st) -> {
            String userId = req.get("user_id");
            if (st.user(userId) == null) return result("isSuccess", "00");
            List<Map<String, Object>> rows = st.find("point_history",
                    r -> userId.equals(r.get("user_id")) || userId.equals(r.get("to_user_id")));
            Collections.reverse(rows);
            return result("isSuccess", "01", "dataCount", rows.size(), "result", rows);
        });

        server.route("api/talk/getR.json", (req, st) -> {
            Map<String, Object> user = st.user(req.get("user_id"));
            if (user == null) return result("isSuccess", "00");
            return result("isSuccess", "01", "user_r", number(user.get("user_r")));
        });

        // A cash-out request: the stars leave the balance when asked for; "00" when the balance is short.
        server.route("api/talk/insertBank.do", (req, st) -> {
            synchronized (st) {
                Map<String, Object> user = st.user(req.get("user_id"));
                if (user == null) return result("isSuccess", "02");
                long out;
                try {
                    out = Long.parseLong(req.get("out_point"));
                } catch (NumberFormatException e) {
                    return result("isSuccess", "02");
                }
                if (out < MIN_OUT_POINT) return result("isSuccess", "02");
                long stars = number(user.get("user_r"));
                if (out > stars) return result("isSuccess", "00");
                user.put("user_r", stars - out);
                st.table("money").add(result("seq", st.nextSeq(), "user_id", req.get("user_id"), "bank", req.get("bank"),
                        "bank_num", req.get("bank_num"), "bank_name", req.get("bank_name"), "user_addr", req.get("user_addr"),
                        "out_point", out, "stat", "N", "reg_date", now(), "end_date", ""));
            }
            return result("isSuccess", "01");
        });

        // My cash-out requests, newest first, 20 a page.
        server.route("api/talk/myMoneyList.json", (req, st) -> {
            String userId = req.get("user_id");
            if (st.user(userId) == null) return result("isSuccess", "00");
            List<Map<String, Object>> rows = st.find("money", r -> userId.equals(r.get("user_id")));
            Collections.reverse(rows);
            return result("isSuccess", "01", "myMoneyCount", rows.size(), "result", State.page(rows, req.getInt("pageNum", 1)));
        });
    }

    private static long number(Object value) {
        return value == null || value.toString().isEmpty() ? 0 : (long) Double.parseDouble(value.toString());
    }
}
