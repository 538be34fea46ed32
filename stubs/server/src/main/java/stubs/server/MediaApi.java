/*
 * Part of stubs/server, the stand-in for the app's backend: a member's posts and own lists. Voice clips (table
 * "audio"), 10-second videos ("video") with their likes ("audio_good", "video_good"), paid access ("audio_view",
 * "video_view": one row per viewer and item, end_date 24 hours on, open until that day ends); photos waiting for or
 * past verification ("photo", view_yn "Y" once verified); talk posts ("talk"), video-talk invitations ("img_talk")
 * and photo talks ("photo_talk"). Points paid and earned go to the point history ("point_history"), stars received
 * to the star history ("r_list"), as the point and message areas keep them. Uploaded files are kept in State.files
 * under upload/audio/<user>/, upload/movie/<user>/ (with a JPEG thumbnail) and upload/talk/<user>/ (with thum/thum_
 * and thum/crop_ copies), and served back from there. video/play.do and video/myPlay.do answer the HTML page the
 * app's WebView plays, whose script reports to the app's bridge (Android.callEvent PLAY, PAUSE, END).
 * Members' fields used here: point (balance), user_r (stars received), user_img / cam_img / talk_img (photo names),
 * user_bbs_point (the price of my talk). Settings: TALK_DAY_POINT, CAM_DAY_POINT (daily write rewards for men),
 * DAY_LIMIT_POINT (no reward above this balance).
 */
package stubs.server;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static stubs.server.State.newest;
import static stubs.server.State.now;
import static stubs.server.State.num;
import static stubs.server.StubServer.list;
import static stubs.server.StubServer.result;

/**
 * Registers the media routes on the server; each handler reads request fields, finds rows in the
 * shared State tables through row or find, and answers a result map, a paged list or raw HTML
 * bytes. Uploads put their bytes in State.files first, then add the table row inside a block
 * synchronized on the State; most point, like and counter changes also run while holding that
 * lock. A paid opening goes through pay, which first asks opened for a still-open access row with
 * the same seq and charges only when there is none: it checks the balance, calls move to turn the
 * price into the owner's stars with entries in both histories, and adds an access row ending 24
 * hours later. A post's daily reward comes from reward, which credits a man only when
 * point_history has no entry of the same type dated today. stub/verify sets view_yn to "Y" and
 * copies a photo's reserved places onto its owner, while updateImg.do and photoTalkWrite.do refuse
 * any photo that st.verifiedPhoto does not return.
 */
final class MediaApi {
    private MediaApi() {
    }

    static void register(StubServer server) {
        // ---- voice clips
        server.route("api/talk/audioWrite.do", (req, st) -> {
            Map<String, Object> me = st.user(req.get("user_id"));
            Request.Upload file = req.files.get("user_file");
            if (me == null || file == null || file.bytes.length == 0) return result("isSuccess", "00");
            int seq = st.nextSeq();
            String name = seq + "_" + file.fileName;
            st.files.put("upload/audio/" + req.get("user_id") + "/" + name, file.bytes);
            synchronized (st) {
                st.table("audio").add(result("seq", seq, "user_id", req.get("user_id"), "audio_title", req.get("audio_title"),
                        "audio_price", req.getInt("audio_price", 0), "user_audio", name, "view_cnt", 0, "good_cnt", 0,
                        "view_yn", "N", "reg_date", now()));
            }
            return result("isSuccess", "01");
        });

        server.route("api/talk/getAudio.json", (req, st) -> viewed(st, row(st, "audio", req.get("seq")), "audio"));

        // A paid listen: the viewer pays the price to the owner once; the clip then stays open until end_date.
        server.route("api/talk/getPointAudio.json", (req, st) -> {
            Map<String, Object> clip = row(st, "audio", req.get("seq"));
            if (clip == null || !pay(st, "audio_view", clip, req.get("view_user_id"), "audio_price")) return result("isSuccess", "00");
            return viewed(st, clip, "audio");
        });

        server.route("api/talk/updateAudioGood.json", (req, st) -> good(st, "audio", req));

        server.route("api/talk/myAudioList.json", (req, st) -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> clip : newest(st.find("audio", r -> req.get("user_id").equals(r.get("user_id"))))) {
                rows.add(result("seq", clip.get("seq"), "user_id", clip.get("user_id"), "audio_title", clip.get("audio_title"),
                        "user_name", name(st, clip), "audio_price", clip.get("audio_price"), "reg_date", clip.get("reg_date"),
                        "good_cnt", clip.get("good_cnt"), "view_cnt", clip.get("view_cnt")));
            }
            return list(State.page(rows, req.getInt("pageNum", 1)));
        });

        server.route("api/talk/myViewAudioList.json", (req, st) -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> view : opened(st, "audio_view", req.get("user_id"))) {
                Map<String, Object> clip = row(st, "audio", String.valueOf(view.get("seq")));
                if (clip == null) continue;
                Map<String, Object> owner = st.user(String.valueOf(clip.get("user_id")));
                rows.add(result("seq", clip.get("seq"), "user_id", clip.get("user_id"), "user_name", name(st, clip),
                        "user_img", owner == null ? "" : owner.getOrDefault("user_img", ""), "audio_title", clip.get("audio_title"),
                        "audio_price", clip.get("audio_price"), "end_date", view.get("end_date"),
                        "good_cnt", clip.get("good_cnt"), "view_cnt", clip.get("view_cnt")));
            }
            return list(State.page(rows, req.getInt("pageNum", 1)));
        });

        server.route("api/talk/deleteMyAudio.json", (req, st) -> delete(st, "audio", req.get("user_id"), seqs(req.get("deleteSeq"))));
        server.route("api/talk/deleteMyAllAudio.json", (req, st) -> {
            delete(st, "audio", req.get("user_id"), null);
            return result("isSuccess", "01");
        });

        // ---- 10-second videos
        server.route("api/talk/videoWrite.do", (req, st) -> {
            Map<String, Object> me = st.user(req.get("user_id"));
            Request.Upload file = req.files.get("user_file");
            if (me == null || file == null || file.bytes.length == 0) return result("isSuccess", "00");
            int seq = st.nextSeq();
            String name = seq + "_" + file.fileName;
            String thumbnail = name.replaceFirst("\\.[^.]*$", "") + ".jpg";
            st.files.put("upload/movie/" + req.get("user_id") + "/" + name, file.bytes);
            st.files.put("upload/movie/" + req.get("user_id") + "/" + thumbnail, thumbnail(req.get("video_title")));
            synchronized (st) {
                st.table("video").add(result("seq", seq, "user_id", req.get("user_id"), "video_title", req.get("video_title"),
                        "video_price", req.getInt("video_price", 0), "user_video", name, "thumbnail", thumbnail,
                        "view_cnt", 0, "good_cnt", 0, "view_yn", "N", "reg_date", now()));
            }
            return result("isSuccess", "01");
        });

        server.route("api/talk/getVideo.json", (req, st) -> viewed(st, row(st, "video", req.get("seq")), "video"));

        // The play page. A man who has not paid for another member's video pays its price here, as he agreed in the list.
        server.route("video/play.do", (req, st) -> {
            Map<String, Object> video = row(st, "video", req.get("seq"));
            Map<String, Object> viewer = st.user(req.get("view_user_id"));
            if (video == null || viewer == null) return page("영상이 없습니다", null);
            boolean free = "여".equals(viewer.get("user_sex")) || viewer.get("user_id").equals(video.get("user_id"));
            if (!free && !pay(st, "video_view", video, req.get("view_user_id"), "video_price")) return page("포인트가 부족 합니다", null);
            return page(null, video);
        });

        server.route("video/myPlay.do", (req, st) -> {
            Map<String, Object> video = row(st, "video", req.get("seq"));
            if (video == null || !req.get("view_user_id").equals(video.get("user_id"))) return page("영상이 없습니다", null);
            return page(null, video);
        });

        server.route("api/talk/updateVideoGood.json", (req, st) -> good(st, "video", req));

        // A gift of stars: to_user_id gives, user_id receives.
        server.route("api/talk/videoGiftSave.do", (req, st) -> {
            long gift = req.getInt("gift_point_str", 0);
            synchronized (st) {
                Map<String, Object> giver = st.user(req.get("to_user_id"));
                Map<String, Object> receiver = st.user(req.get("user_id"));
                if (giver == null || receiver == null || gift <= 0 || num(giver.get("point")) < gift) return result("isSuccess", "00");
                move(st, giver, receiver, gift, "영상 선물");
            }
            return result("isSuccess", "01");
        });

        server.route("api/talk/myVideoList.json", (req, st) -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> video : newest(st.find("video", r -> req.get("user_id").equals(r.get("user_id"))))) {
                rows.add(result("seq", video.get("seq"), "user_id", video.get("user_id"), "video_title", video.get("video_title"),
                        "thumbnail", video.get("thumbnail"), "user_name", name(st, video), "video_price", video.get("video_price"),
                        "reg_date", video.get("reg_date"), "good_cnt", video.get("good_cnt"), "view_cnt", video.get("view_cnt")));
            }
            return list(State.page(rows, req.getInt("pageNum", 1)));
        });

        server.route("api/talk/myViewVideoList.json", (req, st) -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> view : opened(st, "video_view", req.get("user_id"))) {
                Map<String, Object> video = row(st, "video", String.valueOf(view.get("seq")));
                if (video == null) continue;
                rows.add(result("seq", video.get("seq"), "user_id", video.get("user_id"), "video_title", video.get("video_title"),
                        "thumbnail", video.get("thumbnail"), "user_name", name(st, video), "end_date", view.get("end_date"),
                        "good_cnt", video.get("good_cnt")));
            }
            return list(State.page(rows, req.getInt("pageNum", 1)));
        });

        server.route("api/talk/deleteMyVideo.json", (req, st) -> delete(st, "video", req.get("user_id"), seqs(req.get("deleteSeq"))));
        server.route("api/talk/deleteMyAllVideo.json", (req, st) -> {
            delete(st, "video", req.get("user_id"), null);
            return result("isSuccess", "01");
        });

        // ---- talk posts and video-talk invitations (shown with my talk / cam photo)
        server.route("api/talk/getMyTalk.json", (req, st) -> {
            Map<String, Object> me = st.user(req.get("user_id"));
            if (me == null) return result("isSuccess", "00");
            return result("isSuccess", "01", "user_img", me.getOrDefault("talk_img", ""), "user_bbs_point", num(me.get("user_bbs_point")));
        });

        server.route("api/talk/talkWrite.do", (req, st) -> {
            synchronized (st) {
                Map<String, Object> me = st.user(req.get("user_id"));
                if (me == null || req.get("title").isEmpty()) return result("isSuccess", "00");
                long price = req.getInt("user_bbs_point", 0);
                me.put("user_bbs_point", price);
                st.table("talk").add(result("seq", st.nextSeq(), "user_id", req.get("user_id"), "title", req.get("title"),
                        "user_bbs_point", price, "talk_img", req.get("user_file").isEmpty() ? me.getOrDefault("talk_img", "") : req.get("user_file"),
                        "reg_date", now()));
                return result("isSuccess", "01", "point_save", reward(st, me, "TALK_DAY_POINT", "펀토크 등록 적립"));
            }
        });

        server.route("api/talk/getMyImgTalk.json", (req, st) -> {
            Map<String, Object> me = st.user(req.get("user_id"));
            return me == null ? result("isSuccess", "00") : result("isSuccess", "01", "user_img", me.getOrDefault("cam_img", ""));
        });

        server.route("api/talk/imgTalkWrite.do", (req, st) -> {
            synchronized (st) {
                Map<String, Object> me = st.user(req.get("user_id"));
                if (me == null || req.get("contents").isEmpty()) return result("isSuccess", "00");
                st.table("img_talk").add(result("seq", st.nextSeq(), "user_id", req.get("user_id"), "contents", req.get("contents"),
                        "file_name", req.get("user_file").isEmpty() ? me.getOrDefault("cam_img", "") : req.get("user_file"),
                        "reg_date", now()));
                return result("isSuccess", "01", "point_save", reward(st, me, "CAM_DAY_POINT", "영상토크 등록 적립"));
            }
        });

        // ---- my photos
        server.route("api/talk/getMyPhoto.json", (req, st) -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> photo : st.find("photo", r -> req.get("user_id").equals(r.get("user_id")))) {
                rows.add(result("seq", photo.get("seq"), "user_img", photo.get("user_img"), "view_yn", photo.get("view_yn")));
            }
            return list(rows);
        });

        // A new photo waits for verification; the reservations say where it goes once verified (stub/verify).
        server.route("api/talk/myPhotoWrite.json", (req, st) -> {
            Request.Upload file = req.files.get("user_file");
            if (st.user(req.get("user_id")) == null || file == null || file.bytes.length == 0) return result("isSuccess", "00");
            int seq = st.nextSeq();
            String name = seq + "_" + file.fileName;
            String dir = "upload/talk/" + req.get("user_id") + "/";
            st.files.put(dir + name, file.bytes);
            st.files.put(dir + "thum/thum_" + name, scaled(file.bytes, 200, false));
            st.files.put(dir + "thum/crop_" + name, scaled(file.bytes, 150, true));
            synchronized (st) {
                st.table("photo").add(result("seq", seq, "user_id", req.get("user_id"), "user_img", name, "view_yn", "N",
                        "image_cam_reservation", req.get("image_cam_reservation"), "image_talk_reservation", req.get("image_talk_reservation"),
                        "image_profile_reservation", req.get("image_profile_reservation"), "reg_date", now()));
            }
            return result("isSuccess", "01");
        });

        server.route("api/talk/updateImg.do", (req, st) -> {
            synchronized (st) {
                Map<String, Object> me = st.user(req.get("user_id"));
                if (me == null || st.verifiedPhoto(req.get("user_id"), req.get("user_file")) == null) return result("isSuccess", "00");
                if ("true".equals(req.get("image_profile_save"))) me.put("user_img", req.get("user_file"));
                if ("true".equals(req.get("image_cam_save"))) me.put("cam_img", req.get("user_file"));
                if ("true".equals(req.get("image_talk_save"))) me.put("talk_img", req.get("user_file"));
                return result("isSuccess", "01");
            }
        });

        server.route("api/talk/photoTalkWrite.do", (req, st) -> {
            synchronized (st) {
                if (st.verifiedPhoto(req.get("user_id"), req.get("user_file")) == null) return result("isSuccess", "00");
                st.table("photo_talk").add(result("seq", st.nextSeq(), "user_id", req.get("user_id"), "contents", req.get("contents"),
                        "file_name", req.get("user_file"), "reg_date", now()));
                return result("isSuccess", "01");
            }
        });

        server.route("api/talk/deleteMyPhoto.json", (req, st) -> {
            Map<String, Object> photo = row(st, "photo", req.get("seq"));
            if (photo == null) return result("isSuccess", "00");
            String dir = "upload/talk/" + photo.get("user_id") + "/";
            for (String prefix : new String[]{"", "thum/thum_", "thum/crop_"}) st.files.remove(dir + prefix + photo.get("user_img"));
            synchronized (st) {
                st.table("photo").remove(photo);
            }
            return result("isSuccess", "01");
        });

        // For the host's part of a run, as the operator would: verify a photo, clip or video (a photo then takes the
        // places it was reserved for).
        server.route("stub/verify", (req, st) -> {
            synchronized (st) {
                Map<String, Object> item = row(st, req.get("table"), req.get("seq"));
                if (item == null) return result("isSuccess", "00");
                item.put("view_yn", "Y");
                Map<String, Object> owner = st.user(String.valueOf(item.get("user_id")));
                if ("photo".equals(req.get("table")) && owner != null) {
                    if ("true".equals(item.get("image_profile_reservation"))) owner.put("user_img", item.get("user_img"));
                    if ("true".equals(item.get("image_cam_reservation"))) owner.put("cam_img", item.get("user_img"));
                    if ("true".equals(item.get("image_talk_reservation"))) owner.put("talk_img", item.get("user_img"));
                }
                return result("isSuccess", "01");
            }
        });
    }

    // ---- helpers

    private static Map<String, Object> row(State st, String table, String seq) {
        List<Map<String, Object>> rows = st.find(table, r -> String.valueOf(r.get("seq")).equals(seq));
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static Object name(State st, Map<String, Object> item) {
        Map<String, Object> owner = st.user(String.valueOf(item.get("user_id")));
        return owner == null ? "" : owner.get("user_name");
    }

    private static List<String> seqs(String joined) {
        List<String> out = new ArrayList<>();
        for (String s : joined.split(",")) if (!s.trim().isEmpty()) out.add(s.trim());
        return out;
    }

    /** What getAudio.json, getPointAudio.json and getVideo.json answer: the clip or video, its owner, one more view. */
    private static Map<String, Object> viewed(State st, Map<String, Object> item, String table) {
        Map<String, Object> owner = item == null ? null : st.user(String.valueOf(item.get("user_id")));
        if (owner == null) return result("isSuccess", "00");
        synchronized (st) {
            item.put("view_cnt", num(item.get("view_cnt")) + 1);
        }
        Map<String, Object> answer = result("isSuccess", "01", "user_id", owner.get("user_id"), "user_name", owner.get("user_name"),
                "user_age", owner.get("user_age"), "user_img", owner.getOrDefault("user_img", ""), "user_sex", owner.get("user_sex"),
                table + "_price", item.get(table + "_price"), "view_cnt", item.get("view_cnt"), "good_cnt", item.get("good_cnt"));
        if ("audio".equals(table)) {
            answer.put("user_audio", item.get("user_audio"));
            answer.put("audio_title", item.get("audio_title"));
        }
        return answer;
    }

    /** The viewer's open paid items (until the end of end_date's day, as the lists' getViewYn counts), the latest first. */
    private static List<Map<String, Object>> opened(State st, String table, String viewer) {
        String today = LocalDate.now().toString();
        List<Map<String, Object>> rows = st.find(table, r -> viewer.equals(r.get("view_user_id"))
                && String.valueOf(r.get("end_date")).compareTo(today) >= 0);
        Collections.reverse(rows);
        return rows;
    }

    /** Opens a paid item for a viewer: free while a paid access is open, else the price moves from viewer to owner. */
    private static boolean pay(State st, String table, Map<String, Object> item, String viewerId, String priceField) {
        synchronized (st) {
            Map<String, Object> viewer = st.user(viewerId);
            Map<String, Object> owner = st.user(String.valueOf(item.get("user_id")));
            if (viewer == null || owner == null) return false;
            if (opened(st, table, viewerId).stream().anyMatch(r -> String.valueOf(item.get("seq")).equals(String.valueOf(r.get("seq"))))) {
                return true;
            }
            long price = num(item.get(priceField));
            if (num(viewer.get("point")) < price) return false;
            move(st, viewer, owner, price, "audio_view".equals(table) ? "음성 듣기" : "영상 보기");
            st.table(table).add(result("seq", item.get("seq"), "view_user_id", viewerId, "user_id", item.get("user_id"),
                    "point", price, "end_date", LocalDateTime.now().plusHours(24).format(State.TIME), "reg_date", now()));
            return true;
        }
    }

    /** A like, once per member: "01" counted, "02" already liked, "00" no such item. */
    private static Map<String, Object> good(State st, String table, Request req) {
        synchronized (st) {
            Map<String, Object> item = row(st, table, req.get("seq"));
            if (item == null || st.user(req.get("user_id")) == null) return result("isSuccess", "00");
            if (!st.find(table + "_good", r -> req.get("seq").equals(r.get("seq")) && req.get("user_id").equals(r.get("user_id"))).isEmpty()) {
                return result("isSuccess", "02");
            }
            st.table(table + "_good").add(result("seq", req.get("seq"), "user_id", req.get("user_id")));
            item.put("good_cnt", num(item.get("good_cnt")) + 1);
            return result("isSuccess", "01");
        }
    }

    /** Deletes a member's clips or videos (the given seqs, or all when null) with their files. */
    private static Map<String, Object> delete(State st, String table, String userId, List<String> seqs) {
        synchronized (st) {
            List<Map<String, Object>> gone = st.find(table, r -> userId.equals(r.get("user_id"))
                    && (seqs == null || seqs.contains(String.valueOf(r.get("seq")))));
            for (Map<String, Object> item : gone) {
                String dir = ("audio".equals(table) ? "upload/audio/" : "upload/movie/") + userId + "/";
                st.files.remove(dir + item.get("audio".equals(table) ? "user_audio" : "user_video"));
                if (item.get("thumbnail") != null) st.files.remove(dir + item.get("thumbnail"));
                st.table(table).remove(item);
            }
            return result("isSuccess", gone.isEmpty() ? "00" : "01");
        }
    }

    /** Points from a viewer or giver to an owner's stars, written to both histories. */
    private static void move(State st, Map<String, Object> payer, Map<String, Object> owner, long amount, String type) {
        if (amount <= 0) return;
        st.pay(payer, amount, type, owner.get("user_id"), owner.get("user_name"));
        owner.put("user_r", num(owner.get("user_r")) + amount);
        st.table("r_list").add(result("user_id", owner.get("user_id"), "user_r_type", type, "send_id", payer.get("user_id"),
                "send_name", payer.get("user_name"), "user_name", owner.get("user_name"), "user_memo", type, "user_r", amount,
                "reg_date", now()));
    }

    /**
     * The daily reward of a men's post: "Y1" given, "Y2" refused (balance above DAY_LIMIT_POINT), "N" none (a woman,
     * no reward set, or already given today).
     */
    private static String reward(State st, Map<String, Object> me, String key, String type) {
        long amount = num(st.config.get(key));
        String today = LocalDate.now().toString();
        if (!"남".equals(me.get("user_sex")) || amount <= 0 || !st.find("point_history", r -> me.get("user_id").equals(r.get("user_id"))
                && type.equals(r.get("user_point_type")) && String.valueOf(r.get("reg_date")).startsWith(today)).isEmpty()) return "N";
        if (num(me.get("point")) > num(st.config.get("DAY_LIMIT_POINT"))) return "Y2";
        me.put("point", num(me.get("point")) + amount);
        st.table("point_history").add(result("user_id", me.get("user_id"), "user_point_type", type, "to_user_id", "",
                "to_user_name", "", "user_memo", type, "user_point", amount, "reg_date", now()));
        return "Y1";
    }

    /** The play page: the video with playPause() for the app's button, reporting PLAY, PAUSE and END to the bridge. */
    private static StubServer.Raw page(String message, Map<String, Object> video) {
        String body = video == null ? "<p style=\"color:#fff\">" + message + "</p>"
                : "<video id=\"v\" src=\"/upload/movie/" + video.get("user_id") + "/" + video.get("user_video")
                + "\" poster=\"/upload/movie/" + video.get("user_id") + "/" + video.get("thumbnail") + "\" playsinline autoplay></video>\n"
                + "<script>\n"
                + "var v = document.getElementById('v');\n"
                + "function send(e) { if (window.Android) window.Android.callEvent(e); }\n"
                + "v.addEventListener('play', function () { send('PLAY'); });\n"
                + "v.addEventListener('pause', function () { if (!v.ended) send('PAUSE'); });\n"
                + "v.addEventListener('ended', function () { send('END'); });\n"
                + "function playPause() { if (v.paused) v.play(); else v.pause(); }\n"
                + "</script>";
        String html = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<style>body{margin:0;background:#000}video{width:100%}</style></head><body>\n" + body + "\n</body></html>\n";
        return new StubServer.Raw("text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /** A video's thumbnail: a dark JPEG with the first letters of the title (the stand-in decodes no video). */
    private static byte[] thumbnail(String title) throws IOException {
        BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x33, 0x33, 0x33));
        g.fillRect(0, 0, 160, 120);
        g.setColor(Color.WHITE);
        g.drawString(title.length() > 12 ? title.substring(0, 12) : title, 8, 64);
        g.dispose();
        return jpeg(image);
    }

    /** A photo made at most size wide (or a centred size x size square when crop); unreadable data is kept as it is. */
    private static byte[] scaled(byte[] bytes, int size, boolean crop) throws IOException {
        BufferedImage in = ImageIO.read(new ByteArrayInputStream(bytes));
        if (in == null) return Arrays.copyOf(bytes, bytes.length);
        int w = in.getWidth(), h = in.getHeight();
        BufferedImage out;
        if (crop) {
            int side = Math.min(w, h);
            out = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
            out.createGraphics().drawImage(in, 0, 0, size, size, (w - side) / 2, (h - side) / 2, (w + side) / 2, (h + side) / 2, null);
        } else {
            int width = Math.min(size, w), height = Math.max(1, h * width / w);
            out = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            out.createGraphics().drawImage(in, 0, 0, width, height, null);
        }
        return jpeg(out);
    }

    private static byte[] jpeg(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }
}
