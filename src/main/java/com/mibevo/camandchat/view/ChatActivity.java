/*
 * A one-to-one chat screen that shows the stored conversation with one partner and sends text,
 * images, gifts and block changes for it. The activity reads the room and partner details from its
 * launch intent, and onResume loads stored messages through DBao under tag 100. Every request
 * passes the shared handler and a numeric tag, and the handler branches on that tag. Several
 * branches chain further requests: 100 calls setMsgRead (200), 200 calls getBlackList (1000), and
 * 1000 calls getMyBlackList (1100). mDataList is shared with chatAdapter, so each change is
 * followed by notifyDataSetChanged, and pricing and block state live in the string and boolean
 * fields that the handler and click paths both read and write.
 */
package com.mibevo.camandchat.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.beardedhen.androidbootstrap.BootstrapEditText;
import com.mibevo.camandchat.R;
import com.mibevo.camandchat.TopApplication;
import com.mibevo.camandchat.adapter.ChatAdapter;
import com.mibevo.camandchat.db.DBao;
import com.mibevo.camandchat.nao.Nao;
import com.mibevo.camandchat.nao.NaoFile;
import com.mibevo.camandchat.nao.NaoJson;
import com.mibevo.camandchat.receiver.MessageReceiver;
import com.mibevo.camandchat.receiver.ReceiverEvent;
import com.mibevo.camandchat.util.DLog;
import com.mibevo.camandchat.util.Util;
import com.mibevo.camandchat.vo.ChatMsgVo;
import com.google.android.material.snackbar.Snackbar;
import com.stfalcon.chatkit.messages.MessageInput;

import gun0912.tedbottompicker.TedBottomPicker;
import gun0912.tedbottompicker.TedBottomSheetDialogFragment;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.simple.JSONObject;
import org.michaelbel.bottomsheet.BottomSheet;

/**
 * 1대1 대화방 액티비티
 */
public class ChatActivity extends AppCompatActivity implements View.OnClickListener, ReceiverEvent {
    private static final String DEBUG_TAG = "##ChatActivity";

    /**
     * Timestamp of the latest locally built message, rewritten each time a message is created
     * here.
     */
    private String nowTime = "";
    private Context mContext;
    private MessageReceiver mReceiver;

    private TopApplication superApp;
    private ChatAdapter chatAdapter;

    /**
     * Same list instance given to chatAdapter, so it is only cleared and refilled, never
     * reassigned.
     */
    private ArrayList<ChatMsgVo> mDataList;
    /**
     * Raw list taken from the tag 100 result before it is copied into mDataList.
     */
    private ArrayList resultList;

    private ListView mListView;
    private TextView chat_top_text, msg_block_text;
    private BootstrapButton chat_black_btn;
    private MessageInput msg_send_input;

    private BottomSheet.Builder plusBuilder;
    private BottomSheet.Builder giftBuilder;

    /**
     * Room key from the intent, sent as message_key or seq on every request and set on each stored
     * message.
     */
    private String seq = "";
    private String mode = "";
    private String msgText;
    private String to_user_id = "";
    private String to_user_name = "";
    private String to_user_gender = "";
    private String to_user_image = "";
    /**
     * Per-message price as a decimal string; "0" means the chat is free on this side, and it is
     * forced to "0" when this user is point_user_id.
     */
    private String out_chat_point = "0";
    /**
     * Balance from the latest tag 800 reply; the gift menu thresholds parse it.
     */
    private String my_point = "0";
    /**
     * Amount chosen in sendChatGift, held until the tag 900 reply builds the gift message and then
     * reset to "0".
     */
    private String gift_point = "0";
    /**
     * The user whose points pay for the chat; when it equals the current user, this side is free.
     */
    private String point_user_id;

    private BootstrapEditText report_write_str;

    /**
     * True when the partner has blocked this user (tag 1000); onSubmit refuses to send while it is
     * set.
     */
    private boolean isBlackList = false;
    /**
     * True when this user has blocked the partner; the end of handleMessage hides the input while
     * it is set.
     */
    private boolean isMyBlackList = false;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 100) {
                // DB 에서 읽어온 메세지 리스트를 표시한다.
                setMsgRead();
                // msg.obj is expected to be a list of ChatMsgVo rows for this room.
                resultList = (ArrayList) msg.obj;
                DLog.d(DEBUG_TAG, "resultList : " + resultList.size());

                // Clear and addAll instead of assignment, because the adapter keeps a reference to
                // this exact list.
                mDataList.clear();
                mDataList.addAll(resultList);
                chatAdapter.notifyDataSetChanged();

                // 메세지를 읽은 경우 차단 리스트를 읽어오기 위해 getBlackList()메소드 호출
            } else if (msg.what == 200) {
                // Runs only after the read-mark request returns, so the block checks start in
                // order: partner first, then self.
                getBlackList();
                scrollMyListViewToBottom();
                // 친구를 등록한 경우
            } else if (msg.what == 300) {
                Toast.makeText(mContext, "찜등록완료!!", Toast.LENGTH_SHORT).show();
            } else if (msg.what != 400) {
                // 이미지를 첨부하여 대화한 경우
                if (msg.what == 500) {
                    // "01" means the upload was stored and the reply carries the saved file name,
                    // and "02" means the room no longer exists on the server.
                    String isSuccess = Util.jsonParser(msg.obj.toString(), "Result", "isSuccess");
                    Log.e(DEBUG_TAG, "isSuccess : " + isSuccess);
                    if ("01".equals(isSuccess)) {
                        String fileName = Util.jsonParser(msg.obj.toString(), "Result", "file_name");
                        DLog.d(DEBUG_TAG, "########fileName : " + fileName);

                        String snd_file = "";
                        // Builds the thumbnail address from the partner id and the returned file
                        // name, with a thum_ prefix on the name.
                        snd_file = "http://chat-server.example:8080//upload/talk/" + to_user_id + "/thum/thum_" + fileName;
                        // [FILE] 접두어로 이미지 메세지임을 표시한다.
                        String fileMsg = "[FILE]" + snd_file;
                        if (!"".equals(fileMsg)) {
                            ChatMsgVo vo = new ChatMsgVo();
                            vo.setMessage_key(seq);
                            // Type 1 is used for every message this device sends; incoming
                            // messages added by addMsg use type 0.
                            vo.setType((byte) 1);
                            vo.setMemo(fileMsg);
                            vo.setFrom_user_id(superApp.myUserId);
                            vo.setReg_date(Util.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
                            vo.setTo_user_id(to_user_id);
                            vo.setRead_yn("Y");
                            mDataList.add(vo);
                            chatAdapter.notifyDataSetChanged();
                            // Saved locally only after the server accepts the upload, unlike text
                            // messages, which are saved before sending.
                            superApp.mDbManager.setMessage(vo);
                        }
                    } else if ("02".equals(isSuccess)) {
                        Toast.makeText(mContext, "삭제된 대화방 입니다!!", Toast.LENGTH_SHORT).show();
                        // Reuses the launch intent as the result, so the caller gets back its own
                        // extras plus "result".
                        Intent intent = getIntent();
                        intent.putExtra("result", "msg_delete");
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                } else if (msg.what == 600) {
                    String isSuccess = Util.jsonParser(msg.obj.toString(), "Result", "isSuccess");
                    if ("01".equals(isSuccess)) {
                        Toast.makeText(mContext, "모든 대화가 삭제됨!!", Toast.LENGTH_SHORT).show();

                        // Runs only after the server confirms the delete, clearing this room and
                        // both directions of messages between the two users from the local store.
                        superApp.mDbManager.updateMsg(seq);
                        superApp.mDbManager.deleteMsg(seq);
                        superApp.mDbManager.deleteMsgUser1(to_user_id, superApp.myUserId);
                        superApp.mDbManager.deleteMsgUser2(to_user_id, superApp.myUserId);

                        Intent intent = getIntent();
                        intent.putExtra("result", "msg_delete");
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                } else if (msg.what == 700) {
                    String isSuccess = Util.jsonParser(msg.obj.toString(), "Result", "isSuccess");
                    // Any result other than "00" is reported as a completed report.
                    if (!"00".equals(isSuccess)) {
                        Toast.makeText(mContext, "신고 완료", Toast.LENGTH_SHORT).show();
                    }
                } else if (msg.what == 800) {
                    String isSuccess = Util.jsonParser(msg.obj.toString(), "Result", "isSuccess");
                    if ("01".equals(isSuccess)) {
                        my_point = Util.jsonParser(msg.obj.toString(), "Result", "point");
                        // Only users whose myUserSex is "남" may give gifts; others get a
                        // not-available toast.
                        if ("남".equals(superApp.myUserSex)) {
                            // my_point must be a decimal integer string or parseInt throws. Below
                            // 100, the smallest gift, the menu is skipped and the charge screen
                            // opens with out_point 100.
                            if (Integer.parseInt(my_point) < 100) {
                                Intent intent = new Intent(mContext, PointCheckActivity.class);
                                intent.putExtra("point", my_point);
                                intent.putExtra("out_point", "100");
                                startActivity(intent);
                            } else {
                                giftBuilder = new BottomSheet.Builder(mContext);
                                giftBuilder.setTitle(to_user_name + "님에게 선물하기, 보유 : " + my_point + "P")
                                        .setTitleTextColor(Color.BLACK)
                                        .setMenu(R.menu.menu_gift, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                DLog.d(DEBUG_TAG, "BottomSheet which1 : " + which);
                                                // Menu positions 0–5 map to gifts of 100, 500, 1000,
                                                // 3000, 5000 and 10000. With my_point "700",
                                                // position 1 sends 500, while position 2 opens the
                                                // charge screen with out_point "1000".
                                                if (which == 0) {
                                                    if (Integer.parseInt(my_point) >= 100) sendChatGift("100");
                                                    else {
                                                        Intent intent = new Intent(mContext, PointCheckActivity.class);
                                                        intent.putExtra("point", my_point);
                                                        intent.putExtra("out_point", "100");
                                                        startActivity(intent);
                                                    }
                                                } else if (which == 1) {
                                                    if (Integer.parseInt(my_point) >= 500) sendChatGift("500");
                                                    else {
                                                        Intent intent = new Intent(mContext, PointCheckActivity.class);
                                                        intent.putExtra("point", my_point);
                                                        intent.putExtra("out_point", "500");
                                                        startActivity(intent);
                                                    }
                                                } else if (which == 2) {
                                                    if (Integer.parseInt(my_point) >= 1000) sendChatGift("1000");
                                                    else {
                                                        Intent intent = new Intent(mContext, PointCheckActivity.class);
                                                        intent.putExtra("point", my_point);
                                                        intent.putExtra("out_point", "1000");
                                                        startActivity(intent);
                                                    }
                                                } else if (which == 3) {
                                                    if (Integer.parseInt(my_point) >= 3000) sendChatGift("3000");
                                                    else {
                                                        Intent intent = new Intent(mContext, PointCheckActivity.class);
                                                        intent.putExtra("point", my_point);
                                                        intent.putExtra("out_point", "3000");
                                                        startActivity(intent);
                                                    }
                                                } else if (which == 4) {
                                                    if (Integer.parseInt(my_point) >= 5000) sendChatGift("5000");
                                                    else {
                                                        Intent intent = new Intent(mContext, PointCheckActivity.class);
                                                        intent.putExtra("point", my_point);
                                                        intent.putExtra("out_point", "5000");
                                                        startActivity(intent);
                                                    }
                                                } else if (which == 5) {
                                                    if (Integer.parseInt(my_point) >= 10000) sendChatGift("10000");
                                                    else {
                                                        Intent intent = new Intent(mContext, PointCheckActivity.class);
                                                        intent.putExtra("point", my_point);
                                                        intent.putExtra("out_point", "10000");
                                                        startActivity(intent);
                                                    }
                                                }
                                            }
                                        }).setDividers(true)
                                        .setDarkTheme(false)
                                        .setIconColor(Color.BLACK)
                                        .setContentType(2)
                                        .show();
                            }
                        } else Toast.makeText(mContext, "사용이 불가능 합니다", Toast.LENGTH_SHORT).show();
                    }
                } else if (msg.what == 900) {
                    DLog.d(DEBUG_TAG, "#### this.gift_point : " + gift_point);
                    // The confirmation is built locally from gift_point, set by sendChatGift
                    // before the request.
                    ChatMsgVo vo = new ChatMsgVo();
                    vo.setMessage_key(seq);
                    vo.setType((byte) 1);
                    vo.setMemo("@@##$$|" + gift_point + " 별(P)를 선물 했습니다.");
                    vo.setFrom_user_id(superApp.myUserId);
                    vo.setReg_date(Util.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
                    vo.setTo_user_id(to_user_id);
                    vo.setRead_yn("Y");
                    mDataList.add(vo);
                    chatAdapter.notifyDataSetChanged();
                    superApp.mDbManager.setMessage(vo);
                    // Reset so a later reply cannot reuse an old amount.
                    gift_point = "0";
                    // 상대방이 나를 차단했는지 확인한 결과
                } else if (msg.what == 1000) {
                    String isSuccess = Util.jsonParser(msg.obj.toString(), "Result", "isSuccess");
                    // Anything other than "01", including failure codes, is treated as not
                    // blocked.
                    if ("01".equals(isSuccess)) isBlackList = true;
                    else isBlackList = false;
                    // The second check is chained here, so it starts only after the first reply.
                    getMyBlackList();
                    // 내가 상대방을 차단했는지 확인한 결과
                } else if (msg.what == 1100) {
                    String isSuccess = Util.jsonParser(msg.obj.toString(), "Result", "isSuccess");
                    if ("01".equals(isSuccess)) {
                        isMyBlackList = true;
                        chat_black_btn.setText("차단해제");
                    } else {
                        isMyBlackList = false;
                        chat_black_btn.setText("차단");
                    }
                } else if (msg.what == 1200) {
                    // Tag 1200 answers both setBlackList and deleteBlackList; onClick has already
                    // flipped isMyBlackList, so the label follows that flag rather than the reply.
                    if (!isMyBlackList) {
                        chat_black_btn.setText("차단");
                    } else chat_black_btn.setText("차단해제");
                } else if (msg.what == 1300) { // 1대1 대화방 유료 포인트 노포인트 체크
                    String isSuccess = Util.jsonParser(msg.obj.toString(), "Result", "isSuccess");
                    // Default label, left in place on "00" and replaced in the 01 and 02 branches.
                    chat_top_text.setText("포인트 소모가 없는 무료 채팅 입니다.");
                    String user_bbs_point = Util.jsonParser(msg.obj.toString(), "Result", "user_bbs_point");
                    if ("00".equals(isSuccess)) {
                        Toast.makeText(mContext, "오류!!", Toast.LENGTH_SHORT).show();
                    } else if ("01".equals(isSuccess)) {
                        String point_user_id = Util.jsonParser(msg.obj.toString(), "Result", "point_user_id");
                        // Copies the local into the field; the local of the same name is visible
                        // only in this branch.
                        ChatActivity.this.point_user_id = point_user_id;
                        out_chat_point = user_bbs_point;
                        // If another user pays, this side shows the paid label. With
                        // user_bbs_point "300" the label reads "300" followed by the paid text,
                        // and if this user is the payer the chat is free.
                        if (!ChatActivity.this.point_user_id.equals(superApp.myUserId)) {
                            if ("0".equals(out_chat_point))
                                chat_top_text.setText("포인트 소모가 없는 무료 채팅 입니다.");
                            else
                                chat_top_text.setText(out_chat_point + "포인트가 소모되는 유료 채팅 입니다.");
                        } else chat_top_text.setText("포인트 소모가 없는 무료 채팅 입니다.");
                        nowTime = Util.getCurrentDate("yyyy-MM-dd HH:mm:ss");
                        ChatMsgVo vo = new ChatMsgVo();
                        vo.setMessage_key(seq);
                        vo.setType((byte) 1);
                        // Records acceptance as a message from this user, saved to the local store
                        // and shown at once.
                        vo.setMemo(superApp.myUserName + "님이 " + to_user_name + "님으로 부터 요청받은\n" + user_bbs_point + "별 유료채팅을 수락하였습니다.");
                        vo.setFrom_user_id(superApp.myUserId);
                        vo.setReg_date(nowTime);
                        vo.setTo_user_id(to_user_id);
                        vo.setRead_yn("Y");
                        mDataList.add(vo);
                        superApp.mDbManager.setMessage(vo);
                        chatAdapter.notifyDataSetChanged();
                    } else if ("02".equals(isSuccess)) {
                        // Here the name refers to the field, so the payer is cleared when the paid
                        // chat is refused.
                        point_user_id = "";
                        DLog.d(DEBUG_TAG, "########## 4");
                        // The label follows the current out_chat_point, which this branch does not
                        // change.
                        if ("0".equals(out_chat_point)) {
                            out_chat_point = "0";
                            chat_top_text.setText("포인트 소모가 없는 무료 채팅 입니다.");
                        } else
                            chat_top_text.setText(out_chat_point + "포인트가 소모되는 유료 채팅 입니다.");

                        nowTime = Util.getCurrentDate("yyyy-MM-dd HH:mm:ss");
                        ChatMsgVo vo = new ChatMsgVo();
                        vo.setMessage_key(seq);
                        vo.setType((byte) 1);
                        vo.setMemo(superApp.myUserName + "님이 " + to_user_name + "님으로 부터 요청받은 " + user_bbs_point + "별 유료채팅을 거부하였습니다.");
                        vo.setFrom_user_id(superApp.myUserId);
                        vo.setReg_date(nowTime);
                        vo.setTo_user_id(to_user_id);
                        vo.setRead_yn("Y");
                        mDataList.add(vo);
                        superApp.mDbManager.setMessage(vo);
                        chatAdapter.notifyDataSetChanged();
                    }
                } else if (msg.what == 1400) { // 유료 채팅 메세지 전송 전 보유 포인트 확인
                    String isSuccess = Util.jsonParser(msg.obj.toString(), "Result", "isSuccess");
                    if ("01".equals(isSuccess)) {
                        String point = Util.jsonParser(msg.obj.toString(), "Result", "point");

                        // Compares the fresh balance with the per-message price: balance "50" with
                        // price "100" opens the charge screen, while "150" sends the pending
                        // msgText.
                        if (Integer.parseInt(point) < Integer.parseInt(out_chat_point)) {
                            Toast.makeText(mContext, "포인트 부족 포인트를 충전하세요!!", Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent(mContext, PointCheckActivity.class);
                            intent.putExtra("point", point);
                            intent.putExtra("out_point", out_chat_point);
                            startActivity(intent);
                        }else{
                            // msgText still holds the text captured by onSubmit, since the send
                            // was delayed until this balance check returned.
                            sendChatMessage(msgText);
                        }
                    }
                } else Toast.makeText(mContext, "서버연결에러~", Toast.LENGTH_SHORT).show();
            }

            // Runs after every tag, including 400, so the input area always matches the current
            // own-block flag.
            if (isMyBlackList) {
                msg_block_text.setVisibility(View.VISIBLE);
                msg_send_input.setVisibility(View.GONE);
            } else {
                msg_block_text.setVisibility(View.GONE);
                msg_send_input.setVisibility(View.VISIBLE);
            }
        }
    };

    public void setMsgRead() {
        String url = "http://chat-server.example:8080/api/talk/chatMsgUpdate.do";
        HashMap map = new HashMap<>();
        map.put("message_key", seq);
        // Tag 200 leads the handler into the blocking checks, so this call also refreshes the
        // block state.
        new Nao(handler, url, this, 200).execute(map);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 타이틀바 숨기기
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat);
        // FLAG_SECURE stops screenshots and hides the window content in the recent-apps view.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        superApp = (TopApplication) getApplicationContext();
        mContext = this;

        mListView = (ListView) findViewById(R.id.chat_list);
        mListView.setEmptyView(findViewById(R.id.emptyElement));

        // Requires launch extras; getExtras() returning null would throw here.
        seq = getIntent().getExtras().getString("seq");
        mode = getIntent().getExtras().getString("mode");
        to_user_id = getIntent().getExtras().getString("to_user_id");
        to_user_name = getIntent().getExtras().getString("to_user_name");
        to_user_gender = getIntent().getExtras().getString("to_user_sex");
        to_user_image = getIntent().getExtras().getString("fileName");
        out_chat_point = getIntent().getExtras().getString("user_bbs_point");
        point_user_id = getIntent().getExtras().getString("point_user_id");
        // point_user_id must be present, since equals is called on it. When this user is the
        // payer, the price on this side becomes "0".
        if (point_user_id.equals(superApp.myUserId)) out_chat_point = "0";

        // Posted to the list view, so it runs after onCreate finishes and chatAdapter, assigned
        // below, exists.
        scrollMyListViewToBottom();

        String file_name_url;
        // With an image name the partner's cropped photo address is used; otherwise the gender
        // string itself ("남" or "여") is passed as file_name_url.
        if (!"".equals(Util.trim(to_user_image)))
            file_name_url = "http://chat-server.example:8080/upload/talk/" + to_user_id + "/thum/crop_" + to_user_image;
        else {
            if ("남".equals(to_user_gender)) file_name_url = "남";
            else file_name_url = "여";
        }

        HashMap adapterMap = new HashMap();
        adapterMap.put("seq", seq);
        adapterMap.put("to_user_id", to_user_id);
        adapterMap.put("to_user_name", to_user_name);
        adapterMap.put("to_user_gender", to_user_gender);
        adapterMap.put("to_user_image", to_user_image);
        adapterMap.put("file_name_url", file_name_url);
        adapterMap.put("out_chat_point", out_chat_point);
        adapterMap.put("point_user_id", point_user_id);
        DLog.d(DEBUG_TAG, "########## adapterMap : " + adapterMap);

        mDataList = new ArrayList<>();
        // The adapter gets the handler, the backing list and the partner details gathered above.
        chatAdapter = new ChatAdapter(this, handler, R.layout.chat_row1, mDataList, adapterMap);
        mListView.setAdapter(chatAdapter);

        TextView chat_user_name = (TextView) findViewById(R.id.chat_user_name);
        chat_user_name.setText(to_user_name + "님과의 채팅 입니다");

        chat_top_text = (TextView) findViewById(R.id.chat_top_text);
        // Same pricing label rule the handler applies after tag 1300.
        if ("0".equals(out_chat_point)) chat_top_text.setText("포인트 소모가 없는 무료 채팅 입니다.");
        else chat_top_text.setText(out_chat_point + "포인트가 소모되는 유료 채팅 입니다.");
        msg_block_text = (TextView) findViewById(R.id.msg_block_text);

        BootstrapButton all_delete_btn = (BootstrapButton) findViewById(R.id.all_delete_btn);
        all_delete_btn.setOnClickListener(this);

        BootstrapButton btn_send_cam = (BootstrapButton) findViewById(R.id.btn_send_cam);
        btn_send_cam.setOnClickListener(this);

        BootstrapButton btn_plus_gift = (BootstrapButton) findViewById(R.id.btn_plus_gift);
        BootstrapButton btn_star_chat = (BootstrapButton) findViewById(R.id.btn_star_chat);
        // Users whose myUserSex is "남" get the gift button; everyone else gets the star-chat
        // button, and only the visible one gets a listener.
        if ("남".equals(superApp.myUserSex)) {
            btn_plus_gift.setVisibility(View.VISIBLE);
            btn_plus_gift.setOnClickListener(this);
            btn_star_chat.setVisibility(View.GONE);
        } else {
            btn_plus_gift.setVisibility(View.GONE);
            btn_star_chat.setVisibility(View.VISIBLE);
            btn_star_chat.setOnClickListener(this);
        }

        chat_black_btn = (BootstrapButton) findViewById(R.id.chat_black_btn);
        chat_black_btn.setOnClickListener(this);

        msg_send_input = (MessageInput) findViewById(R.id.msg_send_input);
        msg_send_input.setInputListener(new MessageInput.InputListener() {
            @Override
            public boolean onSubmit(CharSequence input) {
                DLog.d(DEBUG_TAG, "msg_send_input click : " + input);
                msgText = input.toString();
                // Empty text only shows a toast. Free chats send at once, and paid chats first
                // fetch the balance (tag 1400), with the handler sending only if the balance
                // covers out_chat_point.
                if ("".equals(msgText))
                    Toast.makeText(mContext, "메세지를 입력 하세요!!", Toast.LENGTH_SHORT).show();
                else{
                    if(!isBlackList){
                        if("0".equals(out_chat_point)) sendChatMessage(msgText);
                        else getStarChatPoint();
                    }else Toast.makeText(mContext, "상대가 차단 했습니다!!", Toast.LENGTH_SHORT).show();
                }
                // Runs on every submit, whether the message was sent or refused.
                hideKeyboard((Activity) mContext);
                return true;
            }
        });

        msg_send_input.setAttachmentsListener(new MessageInput.AttachmentsListener() {
            @Override
            public void onAddAttachments() {
                DLog.d(DEBUG_TAG, "msg_send_input onAddAttachments");
                plusBuilder = new BottomSheet.Builder(mContext);
                plusBuilder.setMenu(R.menu.menu_plus, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DLog.d(DEBUG_TAG, "BottomSheet which : " + which);
                        // Menu positions: 0 adds the partner as a friend, 1 picks and sends an
                        // image, 2 opens the report screen.
                        if (which == 0) { // 찜등록
                            // Adding oneself is refused locally without a request.
                            if (superApp.myUserId.equals(to_user_id)) {
                                Toast.makeText(mContext, "본인입니다", Toast.LENGTH_SHORT).show();
                            } else setFriend();
                        } else if (which == 1) { // 사진 선택 전송
                            TedBottomPicker.with(ChatActivity.this)
                                    .setTitle("이미지 선택 전송")
                                    .setEmptySelectionText("이미지가 선택되지 않았습니다")
                                    .show(new TedBottomSheetDialogFragment.OnImageSelectedListener() {
                                        @Override
                                        public void onImageSelected(final Uri uri) {
                                            DLog.d(DEBUG_TAG, "#### TedBottomPicker uri : " + uri);

                                            Util.createDir("fun_live");
                                            // The timestamp down to tenths of a second keeps
                                            // repeated picks from reusing one file name.
                                            String newFileName = "JPEG_" + Util.getCurrentDate("yyyyMMddHHmmssS") + ".jpg";
                                            String folderName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/fun_live/";
                                            String fileName = folderName + newFileName;
                                            // The picked image is resized and written to the
                                            // external file first; the upload then sends that
                                            // path, and the tag 500 reply adds the chat message.
                                            Util.resizeImageSave(mContext, uri, 300, fileName);
                                            try {
                                                String url = "http://chat-server.example:8080/api/talk/insertChatMsg.json";
                                                HashMap map = new HashMap<>();
                                                map.put("message_key", seq);
                                                map.put("from_user_id", superApp.myUserId);
                                                map.put("to_user_id", to_user_id);
                                                map.put("memo", "FILE전송");
                                                map.put("user_file", fileName);
                                                map.put("point_user_id", point_user_id);
                                                map.put("out_chat_point", out_chat_point);
                                                map.put("user_point", TopApplication.OUT_POINT);
                                                new NaoFile(handler, url, mContext, true, 500).execute(map);
                                            } catch (Exception e) {
                                                Log.e(DEBUG_TAG, "send image msg error : " + e.getMessage());
                                            }
                                        }
                                    });
                        } else if (which == 2) { // 신고하기
                            Intent intent = new Intent(mContext, ReportWriteActivity.class);
                            intent.putExtra("to_user_id", to_user_id);
                            intent.putExtra("to_user_name", to_user_name);
                            startActivity(intent);
                            // The chat closes once the report screen opens.
                            finish();
                        }
                        // Dismisses the sheet after any position, including unmatched ones.
                        dialog.dismiss();
                    }
                }).setDividers(true)
                        .setDarkTheme(false)
                        .setIconColor(Color.YELLOW)
                        .setContentType(2)
                        .show();
            }
        });
        superApp.mDbManager.updateMsg(seq);
    }

    @Override
    public void onResume() {
        DLog.d(DEBUG_TAG, "########## onResume()");

        // Reloads from the local store on every resume, so messages saved while away show up, and
        // the chain through tags 200, 1000 and 1100 refreshes read and block state.
        loadData();

        // The null check keeps repeated resumes from registering the receiver twice; it is
        // released in finish or onDestroy.
        if (mReceiver == null) {
            mReceiver = new MessageReceiver(this);
            IntentFilter intentFilter = new IntentFilter("com.opendailylife.live.MESSAGE");
            intentFilter.addAction("com.opendailylife.live.DELETE");
            // From API 33, RECEIVER_NOT_EXPORTED keeps this dynamically registered receiver from
            // getting broadcasts sent by other apps.
            if (android.os.Build.VERSION.SDK_INT >= 33) registerReceiver(mReceiver, intentFilter, RECEIVER_NOT_EXPORTED);
            else registerReceiver(mReceiver, intentFilter);
        }
        chatAdapter.notifyDataSetChanged();
        super.onResume();
    }

    /**
     * 키보드 숨기는 메소드
     *
     * @param activity
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        // With nothing focused, a new View stands in so getWindowToken is not called on null.
        if (view == null) view = new View(activity);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Shares its endpoint with getStarChatPoint; tag 800 makes the handler use the balance for the
     * gift menu instead of a paid-message check.
     */
    private void getGiftPoint() {
        try {

            JSONObject jsonObject = new JSONObject();
            JSONObject clientPara = new JSONObject();
            String url = "http://chat-server.example:8080/api/talk/getPoint.json";
            clientPara.put("user_id", superApp.myUserId);
            jsonObject.put("clientPara", clientPara);
            new NaoJson(handler, url, this, false, 800).execute(jsonObject);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendChatGift(String gift_point) {
        // Kept in the field so the tag 900 reply can build the gift message with this amount.
        this.gift_point = gift_point;
        String url = "http://chat-server.example:8080/api/talk/giftSave.do";
        HashMap map = new HashMap<>();
        map.put("to_user_id", superApp.myUserId); // 자기자신이 선물을 주는 경우
        map.put("user_id", to_user_id); // 선물을 받는사람
        map.put("seq", seq);
        map.put("gift_point_str", gift_point);
        map.put("gift_comment_write_str", "");
        new Nao(handler, url, this, 900).execute(map);
    }

    /**
     * Tag 1400 makes the handler compare the balance with out_chat_point before sending the
     * pending msgText.
     */
    private void getStarChatPoint() {
        try {
            JSONObject jsonObject = new JSONObject();
            JSONObject clientPara = new JSONObject();
            String url = "http://chat-server.example:8080/api/talk/getPoint.json";
            clientPara.put("user_id", superApp.myUserId);
            jsonObject.put("clientPara", clientPara);
            new NaoJson(handler, url, this, false, 1400).execute(jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadData() {
        try {
            HashMap map = new HashMap<>();
            map.put("message_key", seq);
            // The tag is passed as the string "100", and the handler's branch for 100 shows the
            // loaded rows.
            new DBao(handler, mContext, "100").execute(map);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DLog.d(DEBUG_TAG, "########## onActivityResult() : " + requestCode + " / " + resultCode);
        // Only request code 0 with RESULT_OK and a "all_delete" result acts: the local room is
        // deleted and the caller gets "chat_out".
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    String resultStr = data.getStringExtra("result");
                    DLog.d(DEBUG_TAG, "########## resultStr : " + resultStr);
                    if ("all_delete".equals(resultStr)) {
                        superApp.mDbManager.deleteMsg(seq);
                        Intent intent = getIntent();
                        intent.putExtra("result", "chat_out");
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }
            }
        }
    }

    /**
     * The parameters shadow the seq field and the partner id. Nothing is deleted until "예" is
     * chosen, and the tag 600 reply clears local data and closes the screen.
     */
    private void createMessage(final String user_id, final String seq) {
        AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
        alert.setTitle("대화삭제");
        alert.setMessage("모든 대화가 삭제 됩니다");

        alert.setPositiveButton("예", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
                String url = "http://chat-server.example:8080/api/talk/messageDelete.do";
                HashMap map = new HashMap<>();
                map.put("seq", seq);
                map.put("to_user_id", user_id);
                new Nao(handler, url, mContext, 600).execute(map);
            }
        });

        alert.setNegativeButton("아니오", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        alert.create();
        alert.show();
    }

    @Override
    public void onClick(View v) {
        // Any button press clears the pending text, so a paid send waiting on tag 1400 would then
        // send an empty string.
        msgText = "";
        switch (v.getId()) {
            case R.id.all_delete_btn:
                DLog.d(DEBUG_TAG, "all_delete_btn click");
                createMessage(to_user_id, seq);
                break;
            case R.id.btn_plus_gift:
                DLog.d(DEBUG_TAG, "btn_plus_gift click");
                DLog.d(DEBUG_TAG, "seq : " + seq);
                getGiftPoint();
                break;
            case R.id.btn_send_cam: // 영상통화 신청
                DLog.d(DEBUG_TAG, "btn_send_cam click");
                DLog.d(DEBUG_TAG, "내성별 : " + superApp.myUserSex);
                DLog.d(DEBUG_TAG, "상대성별 : " + to_user_gender);
                // Same-gender pairs are refused. Otherwise the call screen opens and this chat
                // closes.
                if(superApp.myUserSex.equals(to_user_gender)){
                    Toast.makeText(mContext, "같은 성별은 영상채팅이 불가능 합니다!!", Toast.LENGTH_SHORT).show();
                }else{
                    Intent intent = new Intent(mContext, CamCallActivity.class);
                    intent.putExtra("to_user_id", to_user_id);
                    intent.putExtra("to_user_name", to_user_name);
                    mContext.startActivity(intent);
                    finish();
                }
                break;
            case R.id.btn_star_chat: // 1:1 유료 채팅
                DLog.d(DEBUG_TAG, "btn_star_chat click");
                Intent intent = new Intent(mContext, StarChatActivity.class);
                intent.putExtra("to_user_id",to_user_id);
                intent.putExtra("to_user_name",to_user_name);
                intent.putExtra("out_chat_point",out_chat_point);
                mContext.startActivity(intent);
                break;
            case R.id.chat_black_btn:
                DLog.d(DEBUG_TAG, "chat_black_btn click : " + isMyBlackList);
                // The flag flips before the request returns, so the tag 1200 reply and the
                // visibility block in the handler follow the new value even if the request fails.
                if (isMyBlackList) {
                    isMyBlackList = false;
                    deleteBlackList();
                    Toast.makeText(mContext, "차단 해제 완료!!", Toast.LENGTH_SHORT).show();
                } else {
                    isMyBlackList = true;
                    setBlackList();
                    Toast.makeText(mContext, "차단 완료!!", Toast.LENGTH_SHORT).show();
                }
                break;
        }

    }


    /**
     * The message is added to the list and the local store before the server request. The server's
     * tag 400 reply only triggers the handler's visibility update.
     */
    public void sendChatMessage(String msg) {
        try {
            DLog.d(DEBUG_TAG, "sendMsg :" + msg);
            nowTime = Util.getCurrentDate("yyyy-MM-dd HH:mm:ss");

            ChatMsgVo vo = new ChatMsgVo();
            vo.setMessage_key(seq);
            vo.setType((byte) 1);

            // [VC] 가 포함된 메세지는 화면에 영상 통화 신청으로 표시한다.
            if (msg.indexOf("[VC]") >= 0) vo.setMemo("영상 통화 신청");
            else vo.setMemo(msg);

            vo.setFrom_user_id(superApp.myUserId);
            vo.setReg_date(nowTime);
            vo.setTo_user_id(to_user_id);
            vo.setRead_yn("Y");
            mDataList.add(vo);
            DLog.d(DEBUG_TAG, "vo :" + vo);
            superApp.mDbManager.setMessage(vo);
            scrollMyListViewToBottom();
            chatAdapter.notifyDataSetChanged();
            String url = "http://chat-server.example:8080/api/talk/insertChatMsg.do";

            HashMap map = new HashMap<>();
            map.put("message_key", seq);
            map.put("from_user_id", superApp.myUserId);
            map.put("to_user_id", to_user_id);
            map.put("point_user_id", point_user_id);
            map.put("out_chat_point", out_chat_point);
            map.put("file_name", "");
            map.put("memo", msg);

            new Nao(handler, url, this, 400).execute(map);
        } catch (Exception e) {
            Log.e(DEBUG_TAG, "send msg error : " + e.getMessage());
        }
    }

    /**
     * Shows an incoming message as type 0 without a message_key and without writing it to the
     * local store; onResume's reload reads whatever the local store holds.
     */
    public void addMsg(String to_user_id, String memo) {
        try {
            nowTime = Util.getCurrentDate("yyyy-MM-dd HH:mm:ss");
            ChatMsgVo vo = new ChatMsgVo();
            vo.setType((byte) 0);
            vo.setMemo(memo);
            vo.setFrom_user_id(superApp.myUserId);
            vo.setReg_date(nowTime);
            vo.setTo_user_id(to_user_id);
            vo.setRead_yn("Y");
            mDataList.add(vo);
            scrollMyListViewToBottom();
            chatAdapter.notifyDataSetChanged();

        } catch (Exception e) {
            Log.e(DEBUG_TAG, "send msg error : " + e.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(DEBUG_TAG, "#### onDestroy");
        // Unregisters only if finish has not already done so; the catch covers a receiver the
        // system no longer holds.
        if (mReceiver != null) {
            try {
                unregisterReceiver(mReceiver);
            } catch (IllegalArgumentException e) {
                // receiver was not registered
            }
            mReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public void finish() {
        Log.d(DEBUG_TAG, "#### finish");
        if (mReceiver != null) {
            try {
                unregisterReceiver(mReceiver);
                // Cleared only after a successful unregister; if it throws, onDestroy tries again
                // and swallows the same exception.
                mReceiver = null;
                Util.hideKeyboard(this);
            } catch (IllegalArgumentException e) {
                // receiver was not registered
            }
        }
        // Clears the application's ROOM_KEY on every exit path that goes through finish.
        superApp.ROOM_KEY = "";

        super.finish();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        new AlertDialog.Builder(this)
                .setMessage("대화를 종료합니다")
                .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Sends the read mark as the screen closes; its tag 200 reply may arrive
                        // after finish.
                        setMsgRead();
                        Intent intent = getIntent();
                        intent.putExtra("result", "chat_out");
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                })
                .setNegativeButton("취소", null)
                .show();
    }

    /**
     * Asks whether the partner (user_id) has blocked this user (black_user_id), and the reply goes
     * to tag 1000.
     */
    public void getBlackList() {
        try {
            // 상대방이 나를 차단했는지 확인한다.
            JSONObject jsonObject = new JSONObject();
            JSONObject clientPara = new JSONObject();
            String url = "http://chat-server.example:8080/api/talk/getBlackList.json";
            clientPara.put("user_id", to_user_id);
            clientPara.put("black_user_id", superApp.myUserId);
            jsonObject.put("clientPara", clientPara);
            new NaoJson(handler, url, this, false, 1000).execute(jsonObject);
        } catch (Exception e) {
        }
    }

    /**
     * Same endpoint with the two ids swapped, so it checks this user's own block of the partner,
     * and the reply goes to tag 1100.
     */
    public void getMyBlackList() {
        try {
            // 내가 상대방을 차단한 기록이 있는지 확인한다.
            JSONObject jsonObject = new JSONObject();
            JSONObject clientPara = new JSONObject();
            String url = "http://chat-server.example:8080/api/talk/getBlackList.json";
            clientPara.put("user_id", superApp.myUserId);
            clientPara.put("black_user_id", to_user_id);
            jsonObject.put("clientPara", clientPara);
            new NaoJson(handler, url, this, false, 1100).execute(jsonObject);
        } catch (Exception e) {
        }
    }

    /**
     * Both this and deleteBlackList use tag 1200, so the handler tells them apart only by
     * isMyBlackList.
     */
    public void setBlackList() {
        try {
            HashMap map = new HashMap<>();
            map.put("user_id", superApp.myUserId);
            map.put("black_user_id", to_user_id);
            new Nao(handler, "http://chat-server.example:8080/api/talk/insertBlackList.do", mContext, 1200).execute(map);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void deleteBlackList() {
        try {
            HashMap map = new HashMap<>();
            map.put("user_id", superApp.myUserId);
            map.put("black_user_id", to_user_id);
            new Nao(handler, "http://chat-server.example:8080/api/talk/deleteBlackList.do", mContext, 1200).execute(map);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void setFriend() {
        try {
            HashMap map = new HashMap<>();
            map.put("my_id", superApp.myUserId);
            map.put("user_id", to_user_id);
            map.put("user_name", to_user_name);
            // Tag 300 shows the friend-added toast, whatever the reply says.
            new Nao(handler, "http://chat-server.example:8080/api/talk/insertMyFriend.do", mContext, 300).execute(map);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Switches this room to free after the partner accepts a paid chat; later sends skip the
     * balance check because out_chat_point is "0".
     */
    public void setTopString() {
        chat_top_text.setText("포인트 소모가 없는 무료 채팅 입니다.");
        out_chat_point = "0";
    }

    @Override
    public void onMyEvent(HashMap msgMap) {
        DLog.d(DEBUG_TAG, "msgMap = " + msgMap);
        String type = (String) msgMap.get("type");
        DLog.d(DEBUG_TAG, "type = " + type);
        String msgUser = (String) msgMap.get("msgUser");

        // A DELETE event closes the room, and the toast still shows because mContext stays usable
        // until the activity is destroyed.
        if ("DELETE".equals(type)) {
            finish();
            Toast.makeText(mContext, "상대방이 대화를 삭제했습니다!!", Toast.LENGTH_SHORT).show();
        } else {
            // Messages from this room's partner go into the list. The exact acceptance text first
            // switches the room to free, and messages from other users only raise a banner.
            if (to_user_id.equals(msgUser)) {
                String msgText = (String) msgMap.get("msgText");
                if("상대가 별채팅을 수락 했습니다.".equals(msgText)) setTopString();
                addMsg(msgUser, msgText);
            } else {
                Snackbar snackbar = Snackbar.make(findViewById(R.id.chat_user), "다른 대화방에 새로운 메세지가 도착했습니다.", Snackbar.LENGTH_LONG);

                View view = snackbar.getView();

                // Moves the snackbar to the top centre by changing its gravity, which relies on
                // its layout params being FrameLayout params.
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
                params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                view.setLayoutParams(params);
                view.setBackgroundColor(Color.parseColor("#002266"));

                snackbar.show();
            }
        }
    }


    private void scrollMyListViewToBottom() {
        // Posted so the selection applies after the list has laid out the latest
        // notifyDataSetChanged.
        mListView.post(new Runnable() {
            @Override
            public void run() {
                mListView.setSelection(chatAdapter.getCount() - 1);
            }
        });
    }
}
