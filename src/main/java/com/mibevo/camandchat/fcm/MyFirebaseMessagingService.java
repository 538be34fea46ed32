/*
 * Receives push messages for a chat app and turns each one into stored chat records, in-app
 * broadcasts or status-bar notifications. It also uploads a refreshed push token for the logged-in
 * user. onMessageReceived reloads the user's push mode, then passes the data payload to
 * setMessage, which dispatches on the JSON field msg_cmd. Commands that need a sender picture set
 * notiType and notiMessage, then call getUserImg. getUserImg runs an async lookup whose reply
 * reaches handler, which loads the image with Glide into mChatLargeIcon. Only then does it call
 * the matching get*Noti builder. Every get*Noti picks a builder by SDK level, and each builder
 * posts only when superApp.myPushYn is A, S, V or M.
 */
package com.mibevo.camandchat.fcm;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.mibevo.camandchat.R;
import com.mibevo.camandchat.TopApplication;
import com.mibevo.camandchat.nao.NaoJson;
import com.mibevo.camandchat.util.DLog;
import com.mibevo.camandchat.util.Util;
import com.mibevo.camandchat.view.HomeActivity;
import com.mibevo.camandchat.view.RandomCallActivity;
import com.mibevo.camandchat.vo.ChatMsgVo;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.preference.PowerPreference;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * One instance handles all callbacks, and per-message values live in fields rather than locals.
 * mContext, notiType, notiMessage and mChatLargeIcon are overwritten by each message, so each must
 * be assigned before the method that reads it runs.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String DEBUG_TAG = "##MyFirebaseMessagingService";
    /**
     * Each get*Noti posts under one of these two ids, and Android replaces a shown notification
     * that has the same id. Talk, block, Q&A and comment alerts share NOTIFY_1 (4097), so a second
     * chat alert replaces a pending Q&A alert. Cam, phone, notice, connect and random-call alerts
     * share NOTIFY_2 (4098).
     */
    private static final int NOTIFY_1 = 4097;
    private static final int NOTIFY_2 = 4098;
    /**
     * Set to this service at the start of every onMessageReceived, and used as the Context for
     * intents, Glide and notification builders, so those paths run only after a message has
     * arrived.
     */
    private Context mContext;
    /**
     * Application object that holds the push mode, user id, badge count, database manager and
     * channel settings shared with the rest of the app; it is re-read from getApplicationContext
     * in both entry points.
     */
    private TopApplication superApp;
    /**
     * Looked up again in every get*Noti just before a builder runs, so the builders depend on one
     * of those methods having been called first.
     */
    private NotificationManager mNotiManager = null;

    /**
     * Non-null only between acquire and release inside onMessageReceived. While it is non-null, a
     * new data message returns early without being dispatched.
     */
    private PowerManager.WakeLock sCpuWakeLock;
    /**
     * Hand-off to getUserImg: setMessage stores the msg_cmd here, and getUserImg copies it into a
     * final local so the reply still knows which notification to build.
     */
    private String notiType = "";
    /**
     * Raw JSON of the push, passed the same way to getUserImg. It is cleared and re-set only on
     * the RDSEND, RDCAM, CAM and PHONE paths. The CHAT path leaves whatever value an earlier
     * message set, but the talk notification does not read it.
     */
    private String notiMessage = "";

    /**
     * Called when the push token changes; the token is forwarded to the server only for a user who
     * is already logged in.
     */
    @Override
    public void onNewToken(String token) {
        DLog.d(DEBUG_TAG, "FirebaseInstanceIDService : " + token);
        superApp = (TopApplication) getApplicationContext();
        try {
            // A blank or trimmed-empty myUserId means nobody is logged in, so the upload is
            // skipped. The catch also covers a failure in the check or the upload, so
            // super.onNewToken is still reached.
            if(!"".equals(Util.trim(superApp.myUserId))){
                sendRegistrationToServer(token);
            }
        } catch (Exception e) {
        }
        super.onNewToken(token);
    }

    /**
     * Posts the token and user id as form fields with OkHttp's blocking execute, so the calling
     * thread waits for the round trip.
     */
    private void sendRegistrationToServer(String token) {
        OkHttpClient client = new OkHttpClient();
        FormBody body = new FormBody.Builder()
                .add("fcm_token", token)
                .add("user_id", superApp.myUserId)
                .build();

        Request request = new Request.Builder()
                .url("http://camchat.example:8080/" + "api/talk/updateToken.do")
                .post(body)
                .build();

        try {
            // Only delivery matters: the response body is never read, and close releases the
            // connection. An IOException is printed and otherwise ignored, so a failed upload is
            // not retried here.
            client.newCall(request).execute().close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Entry point for every push. It refreshes the push mode, optionally wakes the screen, copies
     * the message and sender fields out of the data map and hands them to setMessage.
     * Notification-only pushes with an empty data map are ignored.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
                superApp = (TopApplication) getApplicationContext();
        mContext = this;
        DLog.d(DEBUG_TAG, "### myPushYn : " + PowerPreference.getDefaultFile().getString("myPushYn"));
        // The mode is re-read from preferences on every message so a change in settings applies
        // without a restart. A missing or blank value falls back to A, meaning sound plus
        // vibration in the builders. N suppresses the wake-up and most alerts, and any value other
        // than A, S, V or M makes every builder post nothing.
        if("".equals(Util.trim(PowerPreference.getDefaultFile().getString("myPushYn")))){
            superApp.myPushYn = "A";
        }else{
            superApp.myPushYn = PowerPreference.getDefaultFile().getString("myPushYn");
        }
        if (remoteMessage.getData().size() > 0) {
            DLog.d(DEBUG_TAG, "Message data payload: " + remoteMessage.getData());
                    // When the user has not turned pushes off, the screen is woken before any
                    // dispatch happens.
                    if(!"N".equals(superApp.myPushYn)){
                        if (sCpuWakeLock != null) {
                            return;
                        }
                        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

                        // Briefly wakes the screen for the incoming push
                        sCpuWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                                PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "hi");
                        // The lock is released right after it is acquired. ON_AFTER_RELEASE keeps
                        // the screen lit for a short while after release, and resetting the field
                        // to null lets the next message pass the early-return check above.
                        sCpuWakeLock.acquire();

                        if (sCpuWakeLock != null) {
                            sCpuWakeLock.release();
                            sCpuWakeLock = null;
                        }
                    }

            // Only the message and sender entries go on to setMessage; message must be a JSON
            // object string with a msg_cmd key, otherwise parsing in setMessage fails.
            HashMap<String,String> messagMap = new HashMap<String,String>();
            messagMap.put("message", (String)remoteMessage.getData().get("message"));
            messagMap.put("sender", (String)remoteMessage.getData().get("sender"));

            setMessage(messagMap);
        }
    }


    /**
     * Parses the message JSON and branches on msg_cmd; unknown commands fall through with no
     * effect. Every key read with get(...).toString() must be present in the payload, because a
     * missing key gives a NullPointerException. The sender entry is logged and not used further.
     */
    private void setMessage(HashMap messagMap){
        DLog.d(DEBUG_TAG, "##messagMap : " + messagMap);
        String msg = (String)messagMap.get("message");
        String sender = (String)messagMap.get("sender");
        DLog.d(DEBUG_TAG, "sender : " + sender);
        DLog.d(DEBUG_TAG, "msg : " + msg);

        // JSONValue.parse returns a generic value, and the cast assumes the top level is an
        // object.
        JSONObject json = (JSONObject)JSONValue.parse(msg);
        String msg_cmd = json.get("msg_cmd").toString();
        notiType = "";
        // Stored for getUserImg on every command, even those that never call it.
        notiType = msg_cmd;
        // RDSEND (random call request): shows a notification only when the app is in the
        // background. Otherwise it broadcasts in-process so an open screen can react. Nothing is
        // written to the database on this path. isForeground is computed only for the log.
        if("RDSEND".equals(msg_cmd)){
            String from_user_id = json.get("from_user_id").toString();
            DLog.d(DEBUG_TAG, "##superApp.myPushYn : " + superApp.myPushYn);
			if(!"N".equals(superApp.myPushYn)){
				boolean isForeground = Util.isForeground(mContext);
				boolean isAppIsInBackground = Util.isAppIsInBackground(mContext);
				DLog.d(DEBUG_TAG, "##isForeground: " + isForeground);
				DLog.d(DEBUG_TAG, "##isAppIsInBackground : " + isAppIsInBackground);
				if(isAppIsInBackground){
					notiMessage = "";
					// The full JSON is kept because getRdCamNoti later parses from_user_id,
					// from_user_name, to_user_id, to_user_name and room_key out of it.
					notiMessage = msg;
					getUserImg(from_user_id);
				}else{
					sendRandomMsgBroadcast(msg, msg_cmd);
				}
			}
        }else if("RDCAM".equals(msg_cmd)){
            // RDCAM: stores a fixed video-chat invitation memo as already read (Y) before deciding
            // how to alert. room_key and user_id are read but not used, though each must still be
            // present.
            String message_key = json.get("message_key").toString();
            String from_user_id = json.get("from_user_id").toString();
            String room_key = json.get("room_key").toString();
            String user_id = json.get("user_id").toString();
            ChatMsgVo chatMsgVo = new ChatMsgVo();
            chatMsgVo.setMemo("[CAM_TALK]저와 영상 채팅 해요 ^^");
            chatMsgVo.setFrom_user_id(from_user_id);
            chatMsgVo.setReg_date(Util.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
            chatMsgVo.setTo_user_id(superApp.myUserId);
            chatMsgVo.setMessage_key(message_key);
            chatMsgVo.setRead_yn("Y");
            superApp.mDbManager.setMessage(chatMsgVo);


            // When the random-cam start screen is on top, the invitation goes straight to it by
            // local broadcast and no notification is built.
            if((TopApplication.STRPACKAGENAME + ".view.RandomCamStartActivity").equals(Util.getTopActivity(this, TopApplication.STRPACKAGENAME))){
                sendRandomCamBroadcast(msg);

            }else{
				// When that screen is not on top, a notification is shown after the sender image
				// lookup, unless pushes are off.
				if(!"N".equals(superApp.myPushYn)){
					notiMessage = "";
					notiMessage = msg;
					getUserImg(from_user_id);
				}
            }
        }else if("CHAT".equals(msg_cmd)){
            // CHAT: builds the record first and then picks the read flag from whichever screen is
            // on top. The record is written at the end of the branch so the flag is always set
            // before the insert.
            String message_key = json.get("message_key").toString();
            String from_user_id = json.get("from_user_id").toString();
            String memo = json.get("memo").toString();
            String reg_date = Util.getCurrentDate("yyyy-MM-dd HH:mm:ss");

            ChatMsgVo chatMsgVo = new ChatMsgVo();
            chatMsgVo.setMemo(memo);
            chatMsgVo.setFrom_user_id(from_user_id);
            chatMsgVo.setReg_date(reg_date);
            chatMsgVo.setTo_user_id(superApp.myUserId);
            chatMsgVo.setMessage_key(message_key);

            DLog.d(DEBUG_TAG, "##STRPACKAGENAME : "+TopApplication.STRPACKAGENAME);
            DLog.d(DEBUG_TAG, "##Util.getTopActivity(this) : "+Util.getTopActivity(MyFirebaseMessagingService.this, TopApplication.STRPACKAGENAME));
            DLog.d(DEBUG_TAG, "##message_key : "+message_key);
            DLog.d(DEBUG_TAG, "##from_user_id : "+from_user_id);
            DLog.d(DEBUG_TAG, "##memo : "+memo);
            // The chat screen is showing, so the message counts as read and goes to it by global
            // broadcast.
            if((TopApplication.STRPACKAGENAME + ".view.ChatActivity").equals(Util.getTopActivity(MyFirebaseMessagingService.this, TopApplication.STRPACKAGENAME))){
                chatMsgVo.setRead_yn("Y");
                sendMsgBroadcast(from_user_id, memo);

            }else if((TopApplication.STRPACKAGENAME + ".view.CamActivity").equals(Util.getTopActivity(MyFirebaseMessagingService.this, TopApplication.STRPACKAGENAME))){
                // The cam screen also gets the text live, but the message stays unread (N), so it
                // still counts as new elsewhere.
                sendMsgBroadcast(from_user_id, memo);
                chatMsgVo.setRead_yn("N");

            }else{
                // On any other screen it stays unread. If pushes are allowed, it triggers a
                // picture-backed notification and raises the launcher badge by one. For example, a
                // badge count of 3 becomes 4 before updateIconBadge and the BADGE broadcast.
                chatMsgVo.setRead_yn("N");
				DLog.d(DEBUG_TAG, "##superApp.myPushYn : " + superApp.myPushYn);
				if(!"N".equals(superApp.myPushYn)){
					getUserImg(from_user_id);
					superApp.iconBadgeCount++;
					DLog.d(DEBUG_TAG, "##updateIconBadge : " + superApp.iconBadgeCount);
					Util.updateIconBadge(MyFirebaseMessagingService.this, superApp.iconBadgeCount);
					// Local BADGE broadcast so in-app counters refresh along with the launcher
					// icon.
					sendMessage();
				}
            }
            superApp.mDbManager.setMessage(chatMsgVo);
        }else if("CAM".equals(msg_cmd)){
            // CAM: like RDCAM, but the invitation is stored unread and the choice depends on
            // whether the app is in the background, not on which screen is on top. In the
            // foreground, the screen receives a local RANDOM broadcast typed CAM.
            String message_key = json.get("message_key").toString();
            String from_user_id = json.get("from_user_id").toString();
            String room_key = json.get("room_key").toString();
            String user_id = json.get("user_id").toString();
            ChatMsgVo chatMsgVo = new ChatMsgVo();
            chatMsgVo.setMemo("[CAM_TALK]저와 영상 채팅 해요 ^^");
            chatMsgVo.setFrom_user_id(from_user_id);
            chatMsgVo.setReg_date(Util.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
            chatMsgVo.setTo_user_id(superApp.myUserId);
            chatMsgVo.setMessage_key(message_key);
            chatMsgVo.setRead_yn("N");
            superApp.mDbManager.setMessage(chatMsgVo);
            boolean isAppIsInBackground = Util.isAppIsInBackground(mContext);
            DLog.d(DEBUG_TAG, "##CAM isAppIsInBackground : " + isAppIsInBackground);
            DLog.d(DEBUG_TAG, "##CAM superApp.myPushYn : " + superApp.myPushYn);
			if(!"N".equals(superApp.myPushYn)){
				if(isAppIsInBackground){
					notiMessage = "";
					notiMessage = msg;
					getUserImg(from_user_id);
				}else{
					sendRandomMsgBroadcast(msg, msg_cmd);
				}
			}
        }else if("PHONE".equals(msg_cmd)){
            // PHONE: a voice-call request handled like CAM, with a fixed voice-call memo. In the
            // background it leads to getPhoneNoti, and in the foreground to a RANDOM broadcast
            // typed PHONE.
            String message_key = json.get("message_key").toString();
            String from_user_id = json.get("from_user_id").toString();
            String room_key = json.get("room_key").toString();
            String user_id = json.get("user_id").toString();
            ChatMsgVo chatMsgVo = new ChatMsgVo();
            chatMsgVo.setMemo("[PHONE_TALK]저와 음성 통화 해요 ^^");
            chatMsgVo.setFrom_user_id(from_user_id);
            chatMsgVo.setReg_date(Util.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
            chatMsgVo.setTo_user_id(superApp.myUserId);
            chatMsgVo.setMessage_key(message_key);
            chatMsgVo.setRead_yn("N");
            superApp.mDbManager.setMessage(chatMsgVo);
            boolean isAppIsInBackground = Util.isAppIsInBackground(mContext);
            DLog.d(DEBUG_TAG, "##PHONE isAppIsInBackground : " + isAppIsInBackground);
            DLog.d(DEBUG_TAG, "##PHONE superApp.myPushYn : " + superApp.myPushYn);
			if(!"N".equals(superApp.myPushYn)){
				if(isAppIsInBackground){
					DLog.d(DEBUG_TAG, "##PHONE 2");
					notiMessage = "";
					notiMessage = msg;
					getUserImg(from_user_id);
				}else{
					DLog.d(DEBUG_TAG, "##PHONE 1");
					sendRandomMsgBroadcast(msg, msg_cmd);
				}
			}
        }else if("NOTICE".equals(msg_cmd)){
			// NOTICE: title and memo go to getNoticeNoti. That method puts memo only into the tap
			// intent, not into the visible text.
			if(!"N".equals(superApp.myPushYn)){
				String title = json.get("title").toString();
				String memo = json.get("memo").toString();
				getNoticeNoti("공지사항 알림", title, memo);
			}
        }else if("QNA_Answer".equals(msg_cmd)){
			if(!"N".equals(superApp.myPushYn)){
				// Both Q&A commands post the same fixed title and differ only in the body line;
				// neither reads anything from the payload.
				getQnaNoti("메세지 알림", "메세지가 있습니다.", "Q&A 답변이 등록 되었습니다.");
			}
        }else if("QNA_Manager".equals(msg_cmd)){
			if(!"N".equals(superApp.myPushYn)){
				getQnaNoti("메세지 알림", "메세지가 있습니다.", "관리자 메세지가 있습니다.");
			}
        }else if("COMMENT_MEMO".equals(msg_cmd)){
			if(!"N".equals(superApp.myPushYn)){
				// COMMENT_MEMO and COMMENT_GIFT are handled the same way, with the payload memo as
				// the body text.
				String memo = json.get("memo").toString();
				getCommentNoti("메세지 알림", "메세지가 있습니다.", memo);
			}
        }else if("COMMENT_GIFT".equals(msg_cmd)){
			if(!"N".equals(superApp.myPushYn)){
				String memo = json.get("memo").toString();
				getCommentNoti("메세지 알림", "메세지가 있습니다.", memo);
			}
        }else if("MSG_DEL".equals(msg_cmd)){
            // MSG_DEL: applies the server-side deletion to local storage in this order: mark and
            // delete the message by seq, then remove both user-pair rows. Then it tells open
            // screens via a global DELETE broadcast.
            String seq = json.get("seq").toString();
            String to_user_id = json.get("to_user_id").toString();
            DLog.d(DEBUG_TAG, "##seq : " + seq);
            DLog.d(DEBUG_TAG, "##to_user_id : " + to_user_id);

            superApp.mDbManager.updateMsg(seq);
            superApp.mDbManager.deleteMsg(seq);
            superApp.mDbManager.deleteMsgUser1(to_user_id,superApp.myUserId);
            superApp.mDbManager.deleteMsgUser2(to_user_id,superApp.myUserId);
            sendDeleteBroadcast(to_user_id, "delete");
        }else if("BLOCK".equals(msg_cmd)){
            // BLOCK: the block_memo value, logged as seq, is passed as the extra that HomeActivity
            // receives on tap. This branch has no myPushYn check of its own, so the notification
            // still depends on the builders' mode check, while isBlock is set in every case.
            String seq = json.get("block_memo").toString();
            DLog.d(DEBUG_TAG, "##seq[1] : " + seq);
            getBlockNoti("메세지 알림", "메세지가 있습니다.", "관리자 전달 사항이 있습니다.", seq);
            superApp.isBlock = true;
        }else if("CAM_MGS".equals(msg_cmd)){
            DLog.d(DEBUG_TAG, "##msg : " + msg);
            // CAM_MGS: only signals room_out on the global call action; the payload is logged and
            // otherwise unused.
            sendBroadcast("room_out", "room_out");
        }else if("CONNECT".equals(msg_cmd)){
            DLog.d(DEBUG_TAG, "##msg : " + msg);
            // CONNECT: builds a user-joined alert from profile fields, loading the picture
            // directly with Glide instead of through getUserImg. All seven keys must be present.
            String user_id = json.get("user_id").toString();
            String user_name = json.get("user_name").toString();
            String user_sex = json.get("user_sex").toString();
            String user_age = json.get("user_age").toString();
            String user_img = json.get("user_img").toString();
            String talk_user_img = json.get("talk_user_img").toString();
            String cam_user_img = json.get("cam_user_img").toString();
            String img = "";
            // The first non-empty picture wins: user_img, then cam_user_img, then talk_user_img.
            // For example, user_img "" with cam_user_img "a.jpg" picks a.jpg. When all three are
            // empty, img stays empty.
            if("".equals(user_img)){
                img = "".equals(cam_user_img) ? talk_user_img : cam_user_img;
            }else{
                img = user_img;
            }
            // Comma-joined name, sex and age followed by a fixed joined-notice phrase; this is the
            // notification body.
            String appendMessage = user_name + "," + user_sex + "," + user_age + " 유저님이 접속 했습니다";
            // With no picture, the app icon is used as the large icon before getConnectNoti runs,
            // because the builders read mChatLargeIcon.
            if("".equals(img)){
                mChatLargeIcon = BitmapFactory.decodeResource(getResources(),R.drawable.titlebar_icon);
                getConnectNoti("유저접속알림", "새로운 유저가 접속했습니다", appendMessage);
            }else{
                // The thumbnail path puts the user id folder and a crop_ prefix in front of the
                // chosen file name.
                String url = "http://camchat.example:8080/" + "upload/talk/" + user_id +"/thum/crop_"+img;
                /* Glide */
                Glide
                    .with(mContext)
                    .asBitmap()
                    .load(url)
                    .listener(new RequestListener<Bitmap>() {
                            // Whether the load fails or succeeds, the notification is still
                            // posted, with the app icon as the fallback. Returning false lets
                            // Glide go on with its normal handling.
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                mChatLargeIcon = BitmapFactory.decodeResource(getResources(),R.drawable.titlebar_icon);
                                getConnectNoti("유저접속알림", "새로운 유저가 접속했습니다", appendMessage);
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                // The loaded picture is cropped to a circle before it becomes the
                                // large icon.
                                mChatLargeIcon = Util.getCircularBitmap(resource);
                                getConnectNoti("유저접속알림", "새로운 유저가 접속했습니다", appendMessage);
                                return false;
                            }
                    })
                    .submit();
            }
        }
    }

    /**
     * Global broadcast through Context.sendBroadcast, so receivers registered with the system, not
     * with LocalBroadcastManager, get it. The user id goes in msgUser and the action word in
     * msgText.
     */
    public void sendDeleteBroadcast(String user_id, String memo) {
        Intent bi = new Intent();
        bi.setAction("com.opendailylife.live.DELETE");
        bi.putExtra("msgUser", user_id);
        bi.putExtra("msgText", memo);
        sendBroadcast(bi);
    }

    /**
     * In-process broadcast through LocalBroadcastManager. Only receivers registered with that
     * manager see it, and msgType is always RANDOM_CALL.
     */
    public void sendRandomCamBroadcast(String msg) {
        Intent randombi = new Intent();
        randombi.setAction("com.opendailylife.live.RANDOMCALL");
        randombi.putExtra("msgText", msg);
        randombi.putExtra("msgType", "RANDOM_CALL");
        LocalBroadcastManager.getInstance(this).sendBroadcast(randombi);
    }

    /**
     * Local BADGE broadcast carrying an empty text and the BADGEUPDATE type.
     */
    private void sendMessage(){
        Intent badgebi = new Intent();
        badgebi.setAction("com.opendailylife.live.BADGE");
        badgebi.putExtra("msgText", "");
        badgebi.putExtra("msgType", "BADGEUPDATE");
        LocalBroadcastManager.getInstance(this).sendBroadcast(badgebi);
    }

    /**
     * Local RANDOM broadcast carrying the whole push JSON and the command name, so one receiver
     * can tell RDSEND, CAM and PHONE apart.
     */
    public void sendRandomMsgBroadcast(String msg, String msgType) {
        Intent randombi = new Intent();
        randombi.setAction("com.opendailylife.live.RANDOM");
        randombi.putExtra("msgText", msg);
        randombi.putExtra("msgType", msgType);
        LocalBroadcastManager.getInstance(this).sendBroadcast(randombi);
    }

    /**
     * Global MESSAGE broadcast carrying the sender id and chat text for open chat or cam screens.
     */
    public void sendMsgBroadcast(String user_id, String memo) {
        Intent bi = new Intent();
        bi.setAction("com.opendailylife.live.MESSAGE");
        bi.putExtra("msgUser", user_id);
        bi.putExtra("msgText", memo);
        sendBroadcast(bi);
    }

    /**
     * Overload taking two strings that wraps them as type and msg extras on the global call
     * action. It hands off to Context.sendBroadcast(Intent), not to itself.
     */
    public void sendBroadcast(String type, String msg){
        Intent intent = new Intent();
        intent.setAction("com.opendailylife.live.call");
        intent.putExtra("type", type);
        intent.putExtra("msg", msg);
        sendBroadcast(intent);
    }

    /**
     * Chat alert: tapping opens HomeActivity in TALK_NOTI mode. Here message becomes the
     * notification title, and the body is the arrival time filled in by the builder.
     */
    public void getTalkNoti(String statusBar, String message) {
        // Every get*Noti sets this application flag before posting.
        superApp.isExtra = true;

        Intent noti1Intent = new Intent(mContext, HomeActivity.class);
        noti1Intent.putExtra("mode", "TALK_NOTI");
        noti1Intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // The request code is the current time cast to int, which keeps only the low 32 bits.
        // Successive alerts get different codes, so FLAG_UPDATE_CURRENT does not overwrite the
        // extras of an earlier, still-shown PendingIntent.
        PendingIntent noti1Pending = PendingIntent.getActivity(mContext, (int)System.currentTimeMillis(), noti1Intent, PendingIntent.FLAG_UPDATE_CURRENT );

        mNotiManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Builder choice: below 16 uses the deprecated getNotification, 16 to 25 uses build(), and
        // 26 and above also needs a channel. Exactly one branch matches any SDK level, so the
        // final else-if test is always true when reached.
        if(Build.VERSION.SDK_INT < 16) {
            notiUnderJelly(statusBar, message, noti1Pending, NOTIFY_1, R.drawable.titlebar_icon);
        } else if(Build.VERSION.SDK_INT >= 16 && Build.VERSION.SDK_INT < 26 ) {
            notiOverJelly(statusBar, message, noti1Pending, NOTIFY_1, R.drawable.titlebar_icon);
        } else if (Build.VERSION.SDK_INT >= 26) {
            notiOreo(statusBar, message, noti1Pending, NOTIFY_1, R.drawable.titlebar_icon);
        }
    }

    /**
     * Block alert: the text passed as message travels as an extra to HomeActivity in BLOCK_NOTI
     * mode, while title and text are what the user sees.
     */
    public void getBlockNoti(String statusBar, String title, String text, String message) {
        superApp.isExtra = true;

        Intent noti1Intent = new Intent(mContext, HomeActivity.class);
        noti1Intent.putExtra("mode", "BLOCK_NOTI");
        noti1Intent.putExtra("message", message);
        noti1Intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent noti1Pending = PendingIntent.getActivity(mContext, (int)System.currentTimeMillis(), noti1Intent, PendingIntent.FLAG_UPDATE_CURRENT );

        mNotiManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if(Build.VERSION.SDK_INT < 16) {
            notiUnderJellyNotice(statusBar, title, text, noti1Pending, NOTIFY_1, R.drawable.titlebar_icon);
        } else if(Build.VERSION.SDK_INT >= 16 && Build.VERSION.SDK_INT < 26 ) {
            notiOverJellyNotice(statusBar, title, text, noti1Pending, NOTIFY_1, R.drawable.titlebar_icon);
        } else if (Build.VERSION.SDK_INT >= 26) {
            notiOreoNotice(statusBar, title, text, noti1Pending, NOTIFY_1, R.drawable.titlebar_icon);
        }
    }

    /**
     * Q&A alert opening HomeActivity in QNA_NOTI mode, with no payload extras.
     */
    public void getQnaNoti(String statusBar, String title, String memo) {
        superApp.isExtra = true;

        Intent noti1Intent = new Intent(mContext, HomeActivity.class);
        noti1Intent.putExtra("mode", "QNA_NOTI");
        noti1Intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent noti1Pending = PendingIntent.getActivity(mContext, (int)System.currentTimeMillis(), noti1Intent, PendingIntent.FLAG_UPDATE_CURRENT );

        mNotiManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if(Build.VERSION.SDK_INT < 16) {
            notiUnderJellyNotice(statusBar, title, memo, noti1Pending, NOTIFY_1, R.drawable.titlebar_icon);
        } else if(Build.VERSION.SDK_INT >= 16 && Build.VERSION.SDK_INT < 26 ) {
            notiOverJellyNotice(statusBar, title, memo, noti1Pending, NOTIFY_1, R.drawable.titlebar_icon);
        } else if (Build.VERSION.SDK_INT >= 26) {
            notiOreoNotice(statusBar, title, memo, noti1Pending, NOTIFY_1, R.drawable.titlebar_icon);
        }
    }

    /**
     * Comment alert opening HomeActivity in COMMENT_NOTI mode, with no payload extras; memo is
     * shown as the body.
     */
    public void getCommentNoti(String statusBar, String title, String memo) {
        superApp.isExtra = true;

        Intent noti1Intent = new Intent(mContext, HomeActivity.class);
        noti1Intent.putExtra("mode", "COMMENT_NOTI");
        noti1Intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent noti1Pending = PendingIntent.getActivity(mContext, (int)System.currentTimeMillis(), noti1Intent, PendingIntent.FLAG_UPDATE_CURRENT );

        mNotiManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if(Build.VERSION.SDK_INT < 16) {
            notiUnderJellyNotice(statusBar, title, memo, noti1Pending, NOTIFY_1, R.drawable.titlebar_icon);
        } else if(Build.VERSION.SDK_INT >= 16 && Build.VERSION.SDK_INT < 26 ) {
            notiOverJellyNotice(statusBar, title, memo, noti1Pending, NOTIFY_1, R.drawable.titlebar_icon);
        } else if (Build.VERSION.SDK_INT >= 26) {
            notiOreoNotice(statusBar, title, memo, noti1Pending, NOTIFY_1, R.drawable.titlebar_icon);
        }
    }

    /**
     * Video-chat request alert: the whole push JSON travels as the msg extra so HomeActivity in
     * CAM_NOTI mode can read the request details.
     */
    public void getCamNoti(String statusBar, String title, String text, String message) {
        superApp.isExtra = true;

        Intent noti1Intent = new Intent(mContext, HomeActivity.class);
        noti1Intent.putExtra("mode", "CAM_NOTI");
        noti1Intent.putExtra("msg", message);
        noti1Intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent noti1Pending = PendingIntent.getActivity(mContext, (int)System.currentTimeMillis(), noti1Intent, PendingIntent.FLAG_UPDATE_CURRENT );

        mNotiManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if(Build.VERSION.SDK_INT < 16) {
            notiUnderJellyNotice(statusBar, title, text, noti1Pending, NOTIFY_2, R.drawable.titlebar_icon);
        } else if(Build.VERSION.SDK_INT >= 16 && Build.VERSION.SDK_INT < 26 ) {
            notiOverJellyNotice(statusBar, title, text, noti1Pending, NOTIFY_2, R.drawable.titlebar_icon);
        } else if (Build.VERSION.SDK_INT >= 26) {
            notiOreoNotice(statusBar, title, text, noti1Pending, NOTIFY_2, R.drawable.titlebar_icon);
        }
    }

    /**
     * Notice alert: it uses the date-text builders, so the visible body is the arrival time and
     * memo reaches the user only through the memo extra in MANAGER_NOTI mode.
     */
    public void getNoticeNoti(String statusBar, String title, String memo) {
        superApp.isExtra = true;

        Intent noti1Intent = new Intent(mContext, HomeActivity.class);
        noti1Intent.putExtra("mode", "MANAGER_NOTI");
        noti1Intent.putExtra("title", title);
        noti1Intent.putExtra("memo", memo);
        noti1Intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent noti1Pending = PendingIntent.getActivity(mContext, (int)System.currentTimeMillis(), noti1Intent, PendingIntent.FLAG_UPDATE_CURRENT );

        mNotiManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if(Build.VERSION.SDK_INT < 16) {
            notiUnderJelly(statusBar, title, noti1Pending, NOTIFY_2, R.drawable.titlebar_icon);
        } else if(Build.VERSION.SDK_INT >= 16 && Build.VERSION.SDK_INT < 26 ) {
            notiOverJelly(statusBar, title, noti1Pending, NOTIFY_2, R.drawable.titlebar_icon);
        } else if (Build.VERSION.SDK_INT >= 26) {
            notiOreo(statusBar, title, noti1Pending, NOTIFY_2, R.drawable.titlebar_icon);
        }
    }

    /**
     * User-joined alert opening HomeActivity in CONNECT_NOTI mode; title and memo are both shown
     * and passed along.
     */
    public void getConnectNoti(String statusBar, String title, String memo) {
        superApp.isExtra = true;

        Intent noti1Intent = new Intent(mContext, HomeActivity.class);
        noti1Intent.putExtra("mode", "CONNECT_NOTI");
        noti1Intent.putExtra("title", title);
        noti1Intent.putExtra("memo", memo);
        noti1Intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent noti1Pending = PendingIntent.getActivity(mContext, (int)System.currentTimeMillis(), noti1Intent, PendingIntent.FLAG_UPDATE_CURRENT );

        mNotiManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if(Build.VERSION.SDK_INT < 16) {
            notiUnderJellyNotice(statusBar, title, memo, noti1Pending, NOTIFY_2, R.drawable.titlebar_icon);
        } else if(Build.VERSION.SDK_INT >= 16 && Build.VERSION.SDK_INT < 26 ) {
            notiOverJellyNotice(statusBar, title, memo, noti1Pending, NOTIFY_2, R.drawable.titlebar_icon);
        } else if (Build.VERSION.SDK_INT >= 26) {
            notiOreoNotice(statusBar, title, memo, noti1Pending, NOTIFY_2, R.drawable.titlebar_icon);
        }
    }

    /**
     * Random-call alert that opens RandomCallActivity directly instead of HomeActivity. The ids,
     * names and room key are pulled from the push JSON passed as message.
     */
    public void getRdCamNoti(String statusBar, String title, String text, String message) {
        superApp.isExtra = true;

        // The payload must carry from_user_id, from_user_name, to_user_id, to_user_name and
        // room_key, or toString throws before anything is posted.
        JSONObject json = (JSONObject)JSONValue.parse(message);
        String from_user_id = json.get("from_user_id").toString();
        String from_user_name = json.get("from_user_name").toString();
        String to_user_id = json.get("to_user_id").toString();
        String to_user_name = json.get("to_user_name").toString();
        String room_key = json.get("room_key").toString();

        Intent noti1Intent = new Intent(mContext, RandomCallActivity.class);
        noti1Intent.putExtra("to_user_id", to_user_id);
        noti1Intent.putExtra("to_user_name", to_user_name);
        noti1Intent.putExtra("from_user_id", from_user_id);
        noti1Intent.putExtra("from_user_name", from_user_name);
        noti1Intent.putExtra("room_key", room_key);
        noti1Intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent noti1Pending = PendingIntent.getActivity(mContext, (int)System.currentTimeMillis(), noti1Intent, PendingIntent.FLAG_UPDATE_CURRENT );

        mNotiManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if(Build.VERSION.SDK_INT < 16) {
            notiUnderJellyNotice(statusBar, title, text, noti1Pending, NOTIFY_2, R.drawable.titlebar_icon);
        } else if(Build.VERSION.SDK_INT >= 16 && Build.VERSION.SDK_INT < 26 ) {
            notiOverJellyNotice(statusBar, title, text, noti1Pending, NOTIFY_2, R.drawable.titlebar_icon);
        } else if (Build.VERSION.SDK_INT >= 26) {
            notiOreoNotice(statusBar, title, text, noti1Pending, NOTIFY_2, R.drawable.titlebar_icon);
        }
    }

    /**
     * Voice-call alert: the whole push JSON goes to HomeActivity in PHONE_NOTI mode as the msg
     * extra.
     */
    public void getPhoneNoti(String statusBar, String title, String text, String message) {
        superApp.isExtra = true;

        Intent noti1Intent = new Intent(mContext, HomeActivity.class);
        noti1Intent.putExtra("mode", "PHONE_NOTI");
        noti1Intent.putExtra("msg", message);
        noti1Intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent noti1Pending = PendingIntent.getActivity(mContext, (int)System.currentTimeMillis(), noti1Intent, PendingIntent.FLAG_UPDATE_CURRENT );

        mNotiManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if(Build.VERSION.SDK_INT < 16) {
            notiUnderJellyNotice(statusBar, title, text, noti1Pending, NOTIFY_2, R.drawable.titlebar_icon);
        } else if(Build.VERSION.SDK_INT >= 16 && Build.VERSION.SDK_INT < 26 ) {
            notiOverJellyNotice(statusBar, title, text, noti1Pending, NOTIFY_2, R.drawable.titlebar_icon);
        } else if (Build.VERSION.SDK_INT >= 26) {
            notiOreoNotice(statusBar, title, text, noti1Pending, NOTIFY_2, R.drawable.titlebar_icon);
        }
    }

    /**
     * Pre-16 builder for title-only alerts. The push mode picks the alert effects: A gives sound
     * and vibration, S sound only, V vibration only, M neither. Any other value posts nothing. The
     * body text is the current time formatted yyyy-MM-dd HH:mm:ss plus a fixed arrival suffix.
     */
    @SuppressWarnings("deprecation")
    private void notiUnderJelly(String statusBar, String titleText, PendingIntent pending, int notifyID, int bigPic) {
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if("A".equals(superApp.myPushYn)){
            // The vibration pattern alternates off and on durations in milliseconds. Four on-steps
            // of 300 with zero gaps add up to about 1200 ms of vibration, starting immediately.
            Notification noti = new Notification.Builder(mContext)
                .setTicker(statusBar)
                .setAutoCancel(true)
                .setContentTitle(titleText)
                .setContentText(Util.getCurrentDate("yyyy-MM-dd HH:mm:ss") + " 도착")
                .setContentIntent(pending)
                .setSmallIcon(bigPic)
                .setLargeIcon(mChatLargeIcon)
                .setWhen(System.currentTimeMillis())
                .setSound(defaultSoundUri)
                .setVibrate(new long[] { 0, 300, 0,300,0,300, 0, 300 })
                .getNotification();
            mNotiManager.notify(notifyID, noti);
        }else if("S".equals(superApp.myPushYn)){
            Notification noti = new Notification.Builder(mContext)
                .setTicker(statusBar)
                .setAutoCancel(true)
                .setContentTitle(titleText)
                .setContentText(Util.getCurrentDate("yyyy-MM-dd HH:mm:ss") + " 도착")
                .setContentIntent(pending)
                .setSmallIcon(bigPic)
                .setLargeIcon(mChatLargeIcon)
                .setWhen(System.currentTimeMillis())
                .setSound(defaultSoundUri)
                .getNotification();
            mNotiManager.notify(notifyID, noti);
        }else if("V".equals(superApp.myPushYn)){
            Notification noti = new Notification.Builder(mContext)
                .setTicker(statusBar)
                .setAutoCancel(true)
                .setContentTitle(titleText)
                .setContentText(Util.getCurrentDate("yyyy-MM-dd HH:mm:ss") + " 도착")
                .setContentIntent(pending)
                .setSmallIcon(bigPic)
                .setLargeIcon(mChatLargeIcon)
                .setWhen(System.currentTimeMillis())
                .setVibrate(new long[] { 0, 300, 0,300,0,300, 0, 300 })
                .getNotification();
            mNotiManager.notify(notifyID, noti);
        }else if("M".equals(superApp.myPushYn)){
            Notification noti = new Notification.Builder(mContext)
                .setTicker(statusBar)
                .setAutoCancel(true)
                .setContentTitle(titleText)
                .setContentText(Util.getCurrentDate("yyyy-MM-dd HH:mm:ss") + " 도착")
                .setContentIntent(pending)
                .setSmallIcon(bigPic)
                .setLargeIcon(mChatLargeIcon)
                .setWhen(System.currentTimeMillis())
                .getNotification();
            mNotiManager.notify(notifyID, noti);
        }
    }

    /**
     * Same four-mode layout as the pre-16 builder, but finished with build(), which these SDK
     * levels provide.
     */
    @TargetApi(16)
    private void notiOverJelly(String statusBar, String titleText, PendingIntent pending, int notifyID, int bigPic) {
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if("A".equals(superApp.myPushYn)){
            Notification noti = new Notification.Builder(mContext)
                .setTicker(statusBar)
                .setAutoCancel(true)
                .setContentTitle(titleText)
                .setContentText(Util.getCurrentDate("yyyy-MM-dd HH:mm:ss") + " 도착")
                .setContentIntent(pending)
                .setSmallIcon(bigPic)
                .setLargeIcon(mChatLargeIcon)
                .setWhen(System.currentTimeMillis())
                .setSound(defaultSoundUri)
                .setVibrate(new long[] { 0, 300, 0,300,0,300, 0, 300 })
                .build();
            mNotiManager.notify(notifyID, noti);
        }else if("S".equals(superApp.myPushYn)){
            Notification noti = new Notification.Builder(mContext)
                .setTicker(statusBar)
                .setAutoCancel(true)
                .setContentTitle(titleText)
                .setContentText(Util.getCurrentDate("yyyy-MM-dd HH:mm:ss") + " 도착")
                .setContentIntent(pending)
                .setSmallIcon(bigPic)
                .setLargeIcon(mChatLargeIcon)
                .setWhen(System.currentTimeMillis())
                .setSound(defaultSoundUri)
                .build();
            mNotiManager.notify(notifyID, noti);
        }else if("V".equals(superApp.myPushYn)){
            Notification noti = new Notification.Builder(mContext)
                .setTicker(statusBar)
                .setAutoCancel(true)
                .setContentTitle(titleText)
                .setContentText(Util.getCurrentDate("yyyy-MM-dd HH:mm:ss") + " 도착")
                .setContentIntent(pending)
                .setSmallIcon(bigPic)
                .setLargeIcon(mChatLargeIcon)
                .setWhen(System.currentTimeMillis())
                .setVibrate(new long[] { 0, 300, 0,300,0,300, 0, 300 })
                .build();
            mNotiManager.notify(notifyID, noti);
        }else if("M".equals(superApp.myPushYn)){
            Notification noti = new Notification.Builder(mContext)
                .setTicker(statusBar)
                .setAutoCancel(true)
                .setContentTitle(titleText)
                .setContentText(Util.getCurrentDate("yyyy-MM-dd HH:mm:ss") + " 도착")
                .setContentIntent(pending)
                .setSmallIcon(bigPic)
                .setLargeIcon(mChatLargeIcon)
                .setWhen(System.currentTimeMillis())
                .build();
            mNotiManager.notify(notifyID, noti);
        }
    }

    /**
     * Builder for SDK 26 and above: every notification is tagged with the camchat channel id, and
     * a channel is registered right before notify, so posting works even if setup elsewhere has
     * not run. Registering an existing channel again does not create a duplicate.
     */
    @TargetApi(26)
    private void notiOreo(String statusBar, String titleText, PendingIntent pending, int notifyID, int bigPic) {
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if("A".equals(superApp.myPushYn)){
            Notification noti = new Notification.Builder(mContext)
                .setTicker(statusBar)
                .setAutoCancel(true)
                .setContentTitle(titleText)
                .setContentText(Util.getCurrentDate("yyyy-MM-dd HH:mm:ss") + " 도착")
                .setContentIntent(pending)
                .setSmallIcon(bigPic)
                .setLargeIcon(mChatLargeIcon)
                .setWhen(System.currentTimeMillis())
                .setSound(defaultSoundUri)
                .setVibrate(new long[] { 0, 300, 0,300,0,300, 0, 300 })
                .setChannelId("camchat")
                .build();
            // A, S and V register the channel object held by the application.
            mNotiManager.createNotificationChannel(superApp.notificationChannel);
            mNotiManager.notify(notifyID, noti);
        }else if("S".equals(superApp.myPushYn)){
            Notification noti = new Notification.Builder(mContext)
                .setTicker(statusBar)
                .setAutoCancel(true)
                .setContentTitle(titleText)
                .setContentText(Util.getCurrentDate("yyyy-MM-dd HH:mm:ss") + " 도착")
                .setContentIntent(pending)
                .setSmallIcon(bigPic)
                .setLargeIcon(mChatLargeIcon)
                .setWhen(System.currentTimeMillis())
                .setSound(defaultSoundUri)
                .setChannelId("camchat")
                .build();
            mNotiManager.createNotificationChannel(superApp.notificationChannel);
            mNotiManager.notify(notifyID, noti);
        }else if("V".equals(superApp.myPushYn)){
            Notification noti = new Notification.Builder(mContext)
                .setTicker(statusBar)
                .setAutoCancel(true)
                .setContentTitle(titleText)
                .setContentText(Util.getCurrentDate("yyyy-MM-dd HH:mm:ss") + " 도착")
                .setContentIntent(pending)
                .setSmallIcon(bigPic)
                .setLargeIcon(mChatLargeIcon)
                .setWhen(System.currentTimeMillis())
                .setVibrate(new long[] { 0, 300, 0,300,0,300, 0, 300 })
                .setChannelId("camchat")
                .build();
            mNotiManager.createNotificationChannel(superApp.notificationChannel);
            mNotiManager.notify(notifyID, noti);
        }else if("M".equals(superApp.myPushYn)){
            Notification noti = new Notification.Builder(mContext)
                .setTicker(statusBar)
                .setAutoCancel(true)
                .setContentTitle(titleText)
                .setContentText(Util.getCurrentDate("yyyy-MM-dd HH:mm:ss") + " 도착")
                .setContentIntent(pending)
                .setSmallIcon(bigPic)
                .setLargeIcon(mChatLargeIcon)
                .setWhen(System.currentTimeMillis())
                .setChannelId("camchat")
                .build();
            // For M, a channel is built here with low importance from the application's id, name
            // and description. It is registered through both NotificationManager handles before
            // posting.
            NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = new NotificationChannel(superApp.channelId, superApp.channelName, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setDescription(superApp.channelDescription);
            mgr.createNotificationChannel(notificationChannel);

            mNotiManager.createNotificationChannel(notificationChannel);
            mNotiManager.notify(notifyID, noti);
        }
    }

    /**
     * Pre-16 builder for alerts with separate title and body text. The mode rules and vibration
     * pattern match notiUnderJelly; only the body differs, since it comes from Text instead of the
     * arrival time.
     */
    @SuppressWarnings("deprecation")
    private void notiUnderJellyNotice(String statusBar, String titleText, String Text, PendingIntent pending, int notifyID, int bigPic) {
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if("A".equals(superApp.myPushYn)){
            Notification noti = new Notification.Builder(mContext)
                .setTicker(statusBar)
                .setAutoCancel(true)
                .setContentTitle(titleText)
                .setContentText(Text)
                .setContentIntent(pending)
                .setSmallIcon(bigPic)
                .setLargeIcon(mChatLargeIcon)
                .setWhen(System.currentTimeMillis())
                .setSound(defaultSoundUri)
                .setVibrate(new long[] { 0, 300, 0,300,0,300, 0, 300 })
                .getNotification();
            mNotiManager.notify(notifyID, noti);
        }else if("S".equals(superApp.myPushYn)){
            Notification noti = new Notification.Builder(mContext)
                .setTicker(statusBar)
                .setAutoCancel(true)
                .setContentTitle(titleText)
                .setContentText(Text)
                .setContentIntent(pending)
                .setSmallIcon(bigPic)
                .setLargeIcon(mChatLargeIcon)
                .setWhen(System.currentTimeMillis())
                .setSound(defaultSoundUri)
                .getNotification();
            mNotiManager.notify(notifyID, noti);
        }else if("V".equals(superApp.myPushYn)){
            Notification noti = new Notification.Builder(mContext)
                .setTicker(statusBar)
                .setAutoCancel(true)
                .setContentTitle(titleText)
                .setContentText(Text)
                .setContentIntent(pending)
                .setSmallIcon(bigPic)
                .setLargeIcon(mChatLargeIcon)
                .setWhen(System.currentTimeMillis())
                .setVibrate(new long[] { 0, 300, 0,300,0,300, 0, 300 })
                .getNotification();
            mNotiManager.notify(notifyID, noti);
        }else if("M".equals(superApp.myPushYn)){
            Notification noti = new Notification.Builder(mContext)
                .setTicker(statusBar)
                .setAutoCancel(true)
                .setContentTitle(titleText)
                .setContentText(Text)
                .setContentIntent(pending)
                .setSmallIcon(bigPic)
                .setLargeIcon(mChatLargeIcon)
                .setWhen(System.currentTimeMillis())
                .getNotification();
            mNotiManager.notify(notifyID, noti);
        }
    }

    /**
     * Builder for SDK 16 to 25 for title-plus-body alerts, finished with build(); the four push
     * modes behave as in the other builders.
     */
    @TargetApi(16)
    private void notiOverJellyNotice(String statusBar, String titleText, String Text, PendingIntent pending, int notifyID, int bigPic) {
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if("A".equals(superApp.myPushYn)){
            Notification noti = new Notification.Builder(mContext)
                .setTicker(statusBar)
                .setAutoCancel(true)
                .setContentTitle(titleText)
                .setContentText(Text)
                .setContentIntent(pending)
                .setSmallIcon(bigPic)
                .setLargeIcon(mChatLargeIcon)
                .setWhen(System.currentTimeMillis())
                .setSound(defaultSoundUri)
                .setVibrate(new long[] { 0, 300, 0,300,0,300, 0, 300 })
                .build();
            mNotiManager.notify(notifyID, noti);
        }else if("S".equals(superApp.myPushYn)){
            Notification noti = new Notification.Builder(mContext)
                .setTicker(statusBar)
                .setAutoCancel(true)
                .setContentTitle(titleText)
                .setContentText(Text)
                .setContentIntent(pending)
                .setSmallIcon(bigPic)
                .setLargeIcon(mChatLargeIcon)
                .setWhen(System.currentTimeMillis())
                .setSound(defaultSoundUri)
                .build();
            mNotiManager.notify(notifyID, noti);
        }else if("V".equals(superApp.myPushYn)){
            Notification noti = new Notification.Builder(mContext)
                .setTicker(statusBar)
                .setAutoCancel(true)
                .setContentTitle(titleText)
                .setContentText(Text)
                .setContentIntent(pending)
                .setSmallIcon(bigPic)
                .setLargeIcon(mChatLargeIcon)
                .setWhen(System.currentTimeMillis())
                .setVibrate(new long[] { 0, 300, 0,300,0,300, 0, 300 })
                .build();
            mNotiManager.notify(notifyID, noti);
        }else if("M".equals(superApp.myPushYn)){
            Notification noti = new Notification.Builder(mContext)
                .setTicker(statusBar)
                .setAutoCancel(true)
                .setContentTitle(titleText)
                .setContentText(Text)
                .setContentIntent(pending)
                .setSmallIcon(bigPic)
                .setLargeIcon(mChatLargeIcon)
                .setWhen(System.currentTimeMillis())
                .build();
            mNotiManager.notify(notifyID, noti);
        }
    }

    /**
     * Builder for SDK 26 and above for title-plus-body alerts, with the same channel handling as
     * notiOreo: A, S and V register the application's channel, and M builds a low-importance one.
     */
    @TargetApi(26)
    private void notiOreoNotice(String statusBar, String titleText, String Text, PendingIntent pending, int notifyID, int bigPic) {
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if("A".equals(superApp.myPushYn)){
            Notification noti = new Notification.Builder(mContext)
                .setTicker(statusBar)
                .setAutoCancel(true)
                .setContentTitle(titleText)
                .setContentText(Text)
                .setContentIntent(pending)
                .setSmallIcon(bigPic)
                .setLargeIcon(mChatLargeIcon)
                .setWhen(System.currentTimeMillis())
                .setSound(defaultSoundUri)
                .setVibrate(new long[] { 0, 300, 0,300,0,300, 0, 300 })
                .setChannelId("camchat")
                .build();
            mNotiManager.createNotificationChannel(superApp.notificationChannel);
            mNotiManager.notify(notifyID, noti);
        }else if("S".equals(superApp.myPushYn)){
            Notification noti = new Notification.Builder(mContext)
                .setTicker(statusBar)
                .setAutoCancel(true)
                .setContentTitle(titleText)
                .setContentText(Text)
                .setContentIntent(pending)
                .setSmallIcon(bigPic)
                .setLargeIcon(mChatLargeIcon)
                .setWhen(System.currentTimeMillis())
                .setSound(defaultSoundUri)
                .setChannelId("camchat")
                .build();
            mNotiManager.createNotificationChannel(superApp.notificationChannel);
            mNotiManager.notify(notifyID, noti);
        }else if("V".equals(superApp.myPushYn)){
            Notification noti = new Notification.Builder(mContext)
                .setTicker(statusBar)
                .setAutoCancel(true)
                .setContentTitle(titleText)
                .setContentText(Text)
                .setContentIntent(pending)
                .setSmallIcon(bigPic)
                .setLargeIcon(mChatLargeIcon)
                .setWhen(System.currentTimeMillis())
                .setVibrate(new long[] { 0, 300, 0,300,0,300, 0, 300 })
                .setChannelId("camchat")
                .build();
            mNotiManager.createNotificationChannel(superApp.notificationChannel);
            mNotiManager.notify(notifyID, noti);
        }else if("M".equals(superApp.myPushYn)){
            Notification noti = new Notification.Builder(mContext)
                .setTicker(statusBar)
                .setAutoCancel(true)
                .setContentTitle(titleText)
                .setContentText(Text)
                .setContentIntent(pending)
                .setSmallIcon(bigPic)
                .setLargeIcon(mChatLargeIcon)
                .setWhen(System.currentTimeMillis())
                .setChannelId("camchat")
                .build();
            // As in notiOreo, the low-importance channel is created from the application's channel
            // settings while the notification itself names camchat.
            NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = new NotificationChannel(superApp.channelId, superApp.channelName, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setDescription(superApp.channelDescription);
            mgr.createNotificationChannel(notificationChannel);

            mNotiManager.createNotificationChannel(notificationChannel);
            mNotiManager.notify(notifyID, noti);
        }
    }

    /**
     * Large icon shared by all builders. It is set on the CONNECT path or in handler immediately
     * before a get*Noti call, and stays null until one of those runs.
     */
    private Bitmap mChatLargeIcon;

    /**
     * Asks the server for the picture of the given user, then builds the notification selected by
     * notiType. The JSON request wraps user_id inside a clientPara object, and NaoJson runs it
     * asynchronously with 100 as its last argument.
     */
    public void getUserImg(final String to_user_id){
        try {
            JSONObject clientDataObj = new JSONObject();
            JSONObject clientParaObj = new JSONObject();

            String url = "http://camchat.example:8080/" + "api/talk/getUserImg.json";

            clientParaObj.put("user_id", to_user_id);
            clientDataObj.put("clientPara", clientParaObj);

            // The current notiType and notiMessage are copied into finals, so the reply uses the
            // values from this call even if another message changes the fields while the request
            // is running.
            final String type = notiType;
            final String message = notiMessage;
            // The wrapper handler runs on the main looper, puts the saved type and message into
            // the reply's data bundle, and then calls handler.handleMessage directly, so handler's
            // code also runs on the main thread.
            new NaoJson(new Handler(Looper.getMainLooper()) {
                public void handleMessage(Message msg) {
                    msg.getData().putString("notiType", type);
                    msg.getData().putString("notiMessage", message);
                    handler.handleMessage(msg);
                }
            }, url, MyFirebaseMessagingService.this, false, 100).execute(clientDataObj);
        } catch (Exception e) {
        }
    }

    /**
     * Handles the picture lookup reply. It acts only when what is 100, matching the number passed
     * to NaoJson, and when the Result isSuccess field is 01. The user_img value NO selects the
     * default icon, and any other value is loaded as a path under the server address. For CHAT,
     * RDCAM, CAM, RDSEND and PHONE it then calls the matching builder, and other types post
     * nothing.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            DLog.d(DEBUG_TAG, "handler : " + msg);
            if (msg.what == 100) {
                final String notiType = msg.getData().getString("notiType");
                final String notiMessage = msg.getData().getString("notiMessage");
                if("01".equals(Util.jsonParser(msg.obj.toString(), "Result", "isSuccess"))){
					String user_img = Util.jsonParser(msg.obj.toString(), "Result", "user_img");
                    if("NO".equals(user_img)){
                        // 이미지가 없을 때 기본 아이콘 사용
                        mChatLargeIcon = BitmapFactory.decodeResource(getResources(),R.drawable.titlebar_icon);
                        // RDCAM and CAM both lead to the same cam alert. RDSEND goes to the
                        // random-call alert and PHONE to the voice-call alert. CHAT uses the talk
                        // alert, which ignores notiMessage.
                        if("CHAT".equals(notiType)){
                            getTalkNoti("메세지알림", "신규 메세지가 있습니다");
                        }else if("RDCAM".equals(notiType)){
                            getCamNoti("메세지알림", "영상채팅신청.", "영상채팅 신청 메세지가 있습니다", notiMessage);
                        }else if("CAM".equals(notiType)){
                            getCamNoti("메세지알림", "영상채팅신청.", "영상채팅 신청 메세지가 있습니다", notiMessage);
                        }else if("RDSEND".equals(notiType)){
                            getRdCamNoti("메세지알림", "영상채팅신청.", "영상채팅 신청 메세지가 있습니다", notiMessage);
                        }else if("PHONE".equals(notiType)){
                            getPhoneNoti("메세지알림", "음성통화신청.", "음성통화 신청 메세지가 있습니다", notiMessage);
                        }
                    }else{
                        // Glide loads the picture in the background; the listener below decides
                        // the icon and posts the notification from its callbacks.
                        Glide
                            .with(mContext)
                            .asBitmap()
                            .load("http://camchat.example:8080/" + user_img)
                            .listener(new RequestListener<Bitmap>() {
                                    @Override
                                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                        // On a failed download the default icon is used and the
                                        // same type dispatch runs, so a missing picture never
                                        // stops the notification.
                                        mChatLargeIcon = BitmapFactory.decodeResource(getResources(),R.drawable.titlebar_icon);
                                        if("CHAT".equals(notiType)){
                                            getTalkNoti("메세지알림", "신규 메세지가 있습니다");
                                        }else if("RDCAM".equals(notiType)){
                                            getCamNoti("메세지알림", "영상채팅신청.", "영상채팅 신청 메세지가 있습니다", notiMessage);
                                        }else if("CAM".equals(notiType)){
                                            getCamNoti("메세지알림", "영상채팅신청.", "영상채팅 신청 메세지가 있습니다", notiMessage);
                                        }else if("RDSEND".equals(notiType)){
                                            getRdCamNoti("메세지알림", "영상채팅신청.", "영상채팅 신청 메세지가 있습니다", notiMessage);
                                        }else if("PHONE".equals(notiType)){
                                            getPhoneNoti("메세지알림", "음성통화신청.", "음성통화 신청 메세지가 있습니다", notiMessage);
                                        }
                                        // Returning false leaves Glide to finish its own failure
                                        // handling after the notification has been posted.
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                        // On success the picture is cropped to a circle, stored as
                                        // the large icon, and then the same type-based dispatch
                                        // posts the notification.
                                        mChatLargeIcon = Util.getCircularBitmap(resource);
                                        if("CHAT".equals(notiType)){
                                            getTalkNoti("메세지알림", "신규 메세지가 있습니다");
                                        }else if("RDCAM".equals(notiType)){
                                            getCamNoti("메세지알림", "영상채팅신청.", "영상채팅 신청 메세지가 있습니다", notiMessage);
                                        }else if("CAM".equals(notiType)){
                                            getCamNoti("메세지알림", "영상채팅신청.", "영상채팅 신청 메세지가 있습니다", notiMessage);
                                        }else if("RDSEND".equals(notiType)){
                                            getRdCamNoti("메세지알림", "영상채팅신청.", "영상채팅 신청 메세지가 있습니다", notiMessage);
                                        }else if("PHONE".equals(notiType)){
                                            getPhoneNoti("메세지알림", "음성통화신청.", "음성통화 신청 메세지가 있습니다", notiMessage);
                                        }
                                        return false;
                                    }
                            })
                            .submit();
                    }
				}
            }
        }
    };

}
