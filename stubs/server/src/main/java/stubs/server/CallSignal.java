/*
 * Part of stubs/server, the stand-in for the app's backend: the signalling of video and voice calls, socket.io
 * (Engine.IO 3, as the app's socket.io client 1.x speaks it) on port 8091 of the HTTP server's address, started and
 * stopped with it. A member's socket says "msg" {type, message: fields joined by "^#$%^"}:
 *   join (id, name) -> "join_ok"; call_yn (id, name, room, to, to name) opens the room, the caller first;
 *   call_ok (id, name, room, caller, caller name) enters it and tells the caller "call_ok", or, if the caller is gone,
 *   tells this member "room_user_cnt" "0"; room_out (id, name, room) tells the others "room_out" and leaves;
 *   cam_chat_msg (id, name, room, to, text), send_gift (to, name, points) and good (to, name) reach the member "to" as
 *   "cam_chat_msg" id^name^text, "send_gift" name^points and "good_ok" name.
 * "message" {type offer|answer|candidate, to_user_id, room_key, ...} goes unchanged to the other member of the room
 * (or to to_user_id), never back to its sender. A member who drops off while in a room: the others are told
 * "room_error_out" and the room is closed. Every event sent but "message" carries one string.
 */
package stubs.server;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class CallSignal {
    static final int PORT = 8091;
    private static final String SEP = "^#$%^";
    private static final String USER = "user_id";
    private static final String ROOM = "room_key";

    private final SocketIOServer io;
    /** user_id -> the member's socket (the latest join). */
    private final Map<String, SocketIOClient> members = new HashMap<>();
    /** room key -> the user ids in it, the caller first. */
    private final Map<String, List<String>> rooms = new HashMap<>();

    @SuppressWarnings("rawtypes")
    CallSignal(String address) {
        Configuration config = new Configuration();
        config.setHostname(address);
        config.setPort(PORT);
        config.getSocketConfig().setReuseAddress(true);
        io = new SocketIOServer(config);
        io.addEventListener("msg", Map.class, (client, data, ack) -> msg(client, data));
        io.addEventListener("message", Map.class, (client, data, ack) -> relay(client, data));
        io.addDisconnectListener(this::dropped);
    }

    void start() {
        io.start();
    }

    void stop() {
        io.stop();
    }

    private synchronized void msg(SocketIOClient client, Map<?, ?> data) {
        String type = String.valueOf(data.get("type"));
        String[] f = String.valueOf(data.get("message")).split(java.util.regex.Pattern.quote(SEP), -1);
        switch (type) {
            case "join":
                members.put(f[0], client);
                client.set(USER, f[0]);
                client.sendEvent("join_ok", "join_ok");
                break;
            case "call_yn":
                if (f.length < 3) return;
                rooms.put(f[2], new ArrayList<>(Arrays.asList(f[0])));
                client.set(ROOM, f[2]);
                break;
            case "call_ok": {
                if (f.length < 4) return;
                List<String> room = rooms.get(f[2]);
                SocketIOClient caller = room == null || !room.get(0).equals(f[3]) ? null : members.get(f[3]);
                if (caller == null || !caller.isChannelOpen()) {
                    client.sendEvent("room_user_cnt", "0");
                    return;
                }
                if (!room.contains(f[0])) room.add(f[0]);
                client.set(ROOM, f[2]);
                caller.sendEvent("call_ok", f[0] + SEP + f[1]);
                break;
            }
            case "room_out": {
                if (f.length < 3) return;
                List<String> room = rooms.get(f[2]);
                if (room == null) return;
                room.remove(f[0]);
                tell(room, "room_out", f[1]);
                if (room.isEmpty()) rooms.remove(f[2]);
                client.del(ROOM);
                break;
            }
            case "cam_chat_msg":
                if (f.length < 5) return;
                send(f[3], "cam_chat_msg", f[0] + SEP + f[1] + SEP + String.join(SEP, Arrays.copyOfRange(f, 4, f.length)));
                break;
            case "send_gift":
                if (f.length < 3) return;
                send(f[0], "send_gift", f[1] + SEP + f[2]);
                break;
            case "good":
                if (f.length < 2) return;
                send(f[0], "good_ok", f[1]);
                break;
            default:
                break;
        }
    }

    /** WebRTC signalling: to the other members of the sender's room, else to to_user_id. */
    private synchronized void relay(SocketIOClient client, Map<?, ?> data) {
        String me = client.get(USER);
        List<String> room = rooms.get(String.valueOf(data.get("room_key")));
        List<String> targets = room != null && room.contains(me) ? room : Arrays.asList(String.valueOf(data.get("to_user_id")));
        for (String id : targets) {
            SocketIOClient target = members.get(id);
            if (target != null && target != client) target.sendEvent("message", data);
        }
    }

    private synchronized void dropped(SocketIOClient client) {
        String me = client.get(USER);
        if (me == null) return;
        if (members.get(me) == client) members.remove(me);
        String key = client.get(ROOM);
        List<String> room = key == null ? null : rooms.get(key);
        if (room == null || !room.remove(me)) return;
        tell(room, "room_error_out", me);
        rooms.remove(key);
    }

    private void tell(List<String> ids, String event, String text) {
        for (String id : ids) send(id, event, text);
    }

    private void send(String userId, String event, String text) {
        SocketIOClient client = members.get(userId);
        if (client != null) client.sendEvent(event, text);
    }
}
