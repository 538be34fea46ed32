/*
 * Shows a chat as a two-row-type list: type 0 rows hold the other user's messages with avatar and
 * name, and type 1 rows hold the user's own messages. The constructor pulls the peer's details and
 * the room seq out of a map, and it prepares three Html.ImageGetter instances that place icons
 * inline in message text. getView picks a layout by item type and reuses a ViewHolder stored in
 * the row's tag. It then checks the memo for marker text to decide what the row shows and what a
 * tap does. A tap on an incoming star-chat request opens createMessage, whose buttons call
 * sendMessage, which posts the answer through Nao together with the adapter's Handler.
 */
package com.mibevo.camandchat.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.beardedhen.androidbootstrap.BootstrapLabel;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.mibevo.camandchat.R;
import com.mibevo.camandchat.TopApplication;
import com.mibevo.camandchat.nao.Nao;
import com.mibevo.camandchat.util.DLog;
import com.mibevo.camandchat.util.Util;
import com.mibevo.camandchat.view.CamCallActivity;
import com.mibevo.camandchat.view.ChatPhotoViewActivity;
import com.mibevo.camandchat.vo.ChatMsgVo;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * items is the same list object given to the superclass constructor, so getView reads the same
 * entries the adapter counts.
 */
public class ChatAdapter extends ArrayAdapter {
    private static final String DEBUG_TAG = "##ChatAdapter";
    private Context mContext = null;
    private Html.ImageGetter mImageGetter;
    private Html.ImageGetter mGiftGetter;
    private Html.ImageGetter mPhoneGetter;
    private ArrayList<ChatMsgVo> items;
    private ProgressDialog dialog = null;
    private LayoutInflater layoutinflater = null;
    /**
     * Reassigned on every getView call, so it only describes the row currently being bound; the
     * click listeners capture their own finals instead of reading it.
     */
    private ViewHolder viewHolder = null;
    private TopApplication superApp;
    private Handler mHandler;
    private String seq;
    private String to_user_id;
    private String to_user_name;
    private String to_user_gender;
    private String to_user_img;
    private String out_chat_point;
    private String point_user_id;

    /**
     * Every peer field comes from a fixed map key, and an absent key leaves that field null.
     * resourceId only reaches the superclass, because getView inflates chat_row1 or chat_row2
     * itself.
     */
    public ChatAdapter(Context context, Handler handler, int resourceId, ArrayList objects, HashMap map) {
        super(context, resourceId, objects);

        this.mContext = context;
        this.superApp = (TopApplication) this.mContext.getApplicationContext();
        this.mHandler = handler;

        this.items = objects;

        this.layoutinflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.seq = (String) map.get("seq");
        this.to_user_id = (String) map.get("to_user_id");
        this.to_user_name = (String) map.get("to_user_name");
        this.to_user_gender = (String) map.get("to_user_gender");
        this.to_user_img = (String) map.get("file_name_url");
        this.out_chat_point = (String) map.get("out_chat_point");
        this.point_user_id = (String) map.get("point_user_id");

        // Each icon is loaded once and shared by every row; the getters below set bounds on these
        // same instances each time they run.
        final Drawable camIcon = context.getResources().getDrawable(R.drawable.cam_icon);
        final Drawable giftIcon = context.getResources().getDrawable(R.drawable.gift);
        final Drawable phoneIcon = context.getResources().getDrawable(R.drawable.phone);

        // Resolves only the source 'webcam', scaled to 70% with int truncation, so a 40x40 icon
        // becomes 28x28; any other source gets null.
        this.mImageGetter = new Html.ImageGetter() {
            public Drawable getDrawable(String source) {
                if (source.equals("webcam")) {
                    camIcon.setBounds(
                            0,
                            0,
                            (int) (camIcon.getIntrinsicWidth() * 0.7D),
                            (int) (camIcon.getIntrinsicHeight() * 0.7D)
                    );
                    return camIcon;
                }
                return null;
            }
        };

        // Resolves only 'gift', enlarged to 150%, so a 40x40 icon is drawn at 60x60.
        this.mGiftGetter = new Html.ImageGetter() {
            public Drawable getDrawable(String source) {
                if (source.equals("gift")) {
                    giftIcon.setBounds(
                            0,
                            0,
                            (int) (1.5D * giftIcon.getIntrinsicWidth()),
                            (int) (1.5D * giftIcon.getIntrinsicHeight())
                    );
                    return giftIcon;
                }
                return null;
            }
        };

        // Resolves only 'phone', at the icon's intrinsic size.
        this.mPhoneGetter = new Html.ImageGetter() {
            public Drawable getDrawable(String source) {
                if (source.equals("phone")) {
                    int width = 1 * phoneIcon.getIntrinsicWidth();
                    int height = 1 * phoneIcon.getIntrinsicHeight();
                    phoneIcon.setBounds(0, 0, width, height);
                    return phoneIcon;
                }
                return null;
            }
        };
    }

    /**
     * The type stored on the message selects the layout, and it must be 0 or 1 to stay within the
     * count reported by getViewTypeCount.
     */
    public int getItemViewType(int i) {
        return ((ChatMsgVo) this.items.get(i)).getType();
    }

    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Builds or recycles a row, then fills it from the message's memo text. The checks run in a
     * fixed order, and the first match wins: [FILE], then (incoming only) [CAM_TALK] and
     * [PHONE_TALK], then the star-chat request, then the gift marker, then plain text.
     */
    public View getView(final int position, View convertView, ViewGroup viewGroup) {

        int type = getItemViewType(position);

        View v = convertView;
        if (convertView == null) {

            this.viewHolder = new ViewHolder();

            // Only types 0 and 1 have a layout here; each fills just the holder fields for its own
            // side.
            switch (type) {
                case 0:
                    v = this.layoutinflater.inflate(R.layout.chat_row1, null);
                    this.viewHolder.msg_you = ((TextView) v.findViewById(R.id.txt_chat_msg_you));
                    this.viewHolder.time_you = ((TextView) v.findViewById(R.id.text_time_you));
                    this.viewHolder.name_you = ((TextView) v.findViewById(R.id.chat_name_you));
                    this.viewHolder.img_you = ((ImageView) v.findViewById(R.id.image_chat_you));
                    this.viewHolder.msg_img_you = ((ImageView) v.findViewById(R.id.txt_chat_img_you));
                    this.viewHolder.txt_chat_top_day_you = ((BootstrapLabel) v.findViewById(R.id.txt_chat_top_day_you));
                    this.viewHolder.txt_chat_top_day_view_you = ((LinearLayout) v.findViewById(R.id.txt_chat_top_day_view_you));
                    break;
                case 1:
                    v = this.layoutinflater.inflate(R.layout.chat_row2, null);
                    this.viewHolder.msg_my = ((TextView) v.findViewById(R.id.txt_chat_msg_my));
                    this.viewHolder.msg_img_my = ((ImageView) v.findViewById(R.id.txt_chat_img_my));
                    this.viewHolder.time_my = ((TextView) v.findViewById(R.id.text_time_my));
                    this.viewHolder.txt_chat_top_day_my = ((BootstrapLabel) v.findViewById(R.id.txt_chat_top_day_my));
                    this.viewHolder.txt_chat_top_day_view_my = ((LinearLayout) v.findViewById(R.id.txt_chat_top_day_view_my));
                    break;
            }


            // Storing the holder on the view lets a recycled convertView skip the findViewById
            // lookups. The framework only passes back a view built for the same item type.
            v.setTag(this.viewHolder);
        } else {
            this.viewHolder = ((ViewHolder) v.getTag());
        }

        final ChatMsgVo chatMsg = (ChatMsgVo) this.items.get(position);
        // A null item returns the row untouched, which can still show whatever a recycled row held
        // before.
        if (chatMsg != null) {
            switch (type) {
                case 0: {

                    String txtMsg = Util.trim(chatMsg.getMemo());
                    String txtTime = Util.trim(chatMsg.getReg_date());
                    String txtId = Util.trim(this.to_user_name);

                    this.viewHolder.time_you.setText(txtTime);
                    this.viewHolder.name_you.setText(txtId);

                    RequestOptions options = new RequestOptions();
                    options.placeholder(R.drawable.woman);
                    DLog.d("##ChatAdapter", "to_user_img : " + to_user_img);

                    // For a day-header row, the first 10 characters of reg_date are read as
                    // yyyy-MM-dd and the day from Util.getDateDay is appended. reg_date shorter
                    // than 10 characters would make substring throw.
                    if ("Y".equals(chatMsg.getTop_day())) {
                        this.viewHolder.txt_chat_top_day_view_you.setVisibility(View.VISIBLE);
                        String strDateYMD = txtTime.substring(0, 10);
                        strDateYMD = strDateYMD + " (" + Util.getDateDay(strDateYMD, "yyyy-MM-dd") + ")";
                        this.viewHolder.txt_chat_top_day_you.setText(strDateYMD);
                    } else {
                        this.viewHolder.txt_chat_top_day_view_you.setVisibility(View.GONE);
                    }

                    // The avatar is a bundled drawable when to_user_img equals one of two literal
                    // values; otherwise to_user_img is loaded as an image address. All three cases
                    // are circle-cropped.
                    if ("남".equals(to_user_img)) {
                        Glide.with(mContext).load(R.drawable.man).apply(options.fitCenter().circleCrop()).into(this.viewHolder.img_you);
                    } else if ("여".equals(to_user_img)) {
                        Glide.with(mContext).load(R.drawable.woman).apply(options.fitCenter().circleCrop()).into(this.viewHolder.img_you);
                    } else {
                        Glide.with(mContext).load(to_user_img).apply(options.fitCenter().circleCrop()).into(this.viewHolder.img_you);
                    }

                    // 일반 파일이 전송이 됐읕경우.
                    int isFileChk = txtMsg.indexOf("[FILE]");
                    // Every "[FILE]" is removed and the rest is used as the image address. Only a
                    // JPG extension switches the row to image mode, and tapping the image opens
                    // ChatPhotoViewActivity with that address.
                    if (isFileChk >= 0) {
                        final String fileMsg = txtMsg.replace("[FILE]", "");
                        DLog.d("##ChatAdapter", "########## fileMsg : " + fileMsg);
                        String extension = Util.getExtension(fileMsg).toUpperCase();
                        if ("JPG".equals(extension)) {
                            this.viewHolder.msg_you.setVisibility(View.GONE);
                            this.viewHolder.msg_img_you.setVisibility(View.VISIBLE);

                            Glide.with(mContext).load(fileMsg).into(this.viewHolder.msg_img_you);
                            this.viewHolder.msg_img_you.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    Intent intent = new Intent(ChatAdapter.this.mContext, ChatPhotoViewActivity.class);
                                    intent.putExtra("fileName", fileMsg);
                                    ChatAdapter.this.mContext.startActivity(intent);
                                }
                            });
                        }
                    } else {
                        // 상담톡이 온경우
                        int isTalkChk = txtMsg.indexOf("[CAM_TALK]");
                        if (isTalkChk >= 0) {
                            String msgCont = txtMsg.replace("[CAM_TALK]", "");
                            this.viewHolder.msg_you.setVisibility(View.VISIBLE);
                            this.viewHolder.msg_img_you.setVisibility(View.GONE);
                            // htmlEncode escapes the peer's text, so the appended img tag is the
                            // only markup parsed; mImageGetter turns it into the webcam icon.
                            this.viewHolder.msg_you.setText(Html.fromHtml(TextUtils.htmlEncode(msgCont) + "  <img src='webcam'/>", this.mImageGetter, null));
                            this.viewHolder.msg_you.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    DLog.d("##ChatAdapter", "내성별 : " + ChatAdapter.this.superApp.myUserSex);
                                    DLog.d("##ChatAdapter", "상대성별 : " + ChatAdapter.this.to_user_gender);
                                    // Same-gender pairs only get a toast. Otherwise
                                    // CamCallActivity opens with the peer's id and name, and the
                                    // hosting context is cast to Activity and finished, so this
                                    // adapter must live in an Activity.
                                    if (ChatAdapter.this.superApp.myUserSex.equals(ChatAdapter.this.to_user_gender)) {
                                        Toast.makeText(ChatAdapter.this.mContext, "같은 성별은 영상채팅이 불가능 합니다!!", 0).show();
                                    } else {
                                        Intent intent = new Intent(ChatAdapter.this.mContext, CamCallActivity.class);
                                        intent.putExtra("to_user_id", ChatAdapter.this.to_user_id);
                                        intent.putExtra("to_user_name", ChatAdapter.this.to_user_name);
                                        ChatAdapter.this.mContext.startActivity(intent);
                                        ((Activity) ChatAdapter.this.mContext).finish();
                                    }
                                }
                            });
                        } else {
                            // A phone request is drawn with the phone icon but, when tapped, opens
                            // the same CamCallActivity with the same extras and the same gender
                            // rule.
                            int isPhoneChk = txtMsg.indexOf("[PHONE_TALK]");
                            if (isPhoneChk >= 0) {
                                String msgCont = txtMsg.replace("[PHONE_TALK]", "");
                                this.viewHolder.msg_you.setVisibility(View.VISIBLE);
                                this.viewHolder.msg_img_you.setVisibility(View.GONE);
                                this.viewHolder.msg_you.setText(Html.fromHtml(TextUtils.htmlEncode(msgCont) + "  <img src='phone'/>", this.mPhoneGetter, null));
                                this.viewHolder.msg_you.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        if (ChatAdapter.this.superApp.myUserSex.equals(ChatAdapter.this.to_user_gender)) {
                                            Toast.makeText(ChatAdapter.this.mContext, "같은 성별은 음성통화가 불가능 합니다!!", 0).show();
                                        } else {
                                            Intent intent = new Intent(ChatAdapter.this.mContext, CamCallActivity.class);
                                            intent.putExtra("to_user_id", ChatAdapter.this.to_user_id);
                                            intent.putExtra("to_user_name", ChatAdapter.this.to_user_name);
                                            ChatAdapter.this.mContext.startActivity(intent);
                                            ((Activity) ChatAdapter.this.mContext).finish();
                                        }
                                    }
                                });
                            } else {
                                // A star-chat request is split at '|'. Piece 1 goes to
                                // createMessage as point_user_id, and piece 2 is both the star
                                // count shown and the point amount, so a text with fewer than
                                // three pieces makes the index read fail.
                                if (txtMsg.indexOf("[@#$]별채팅신청") >= 0) {
                                    DLog.d("##ChatAdapter", "별채팅신청 chatMsg2 : " + txtMsg);
                                    final String[] chatMsgArr = Util.split(txtMsg, "|");
                                    this.viewHolder.msg_you.setVisibility(View.VISIBLE);
                                    this.viewHolder.msg_img_you.setVisibility(View.GONE);
                                    this.viewHolder.msg_you.setText("⭐ 별" + chatMsgArr[2] + "개의 채팅 요청이 왔습니다\n수락 / 거절");
                                    this.viewHolder.msg_you.setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                            ChatAdapter.this.createMessage(chatMsgArr[1], chatMsgArr[2]);

                                            DLog.d("##ChatAdapter", "신청 : " + chatMsgArr[1]);
                                            DLog.d("##ChatAdapter", "별수 : " + chatMsgArr[2]);
                                        }
                                    });
                                } else {
                                    this.viewHolder.msg_you.setVisibility(View.VISIBLE);
                                    this.viewHolder.msg_img_you.setVisibility(View.GONE);
                                    // Clearing the listener stops a recycled row from keeping a
                                    // call or request tap action from the message it showed
                                    // before.
                                    this.viewHolder.msg_you.setOnClickListener(null);

                                    // The gift marker is stripped, and the gift icon is placed
                                    // before the escaped text at 150% size.
                                    int isGiftChk = txtMsg.indexOf("@@##$$|");
                                    if (isGiftChk >= 0) {
                                        String msgCont = txtMsg.replace("@@##$$|", "");
                                        this.viewHolder.msg_you.setText(Html.fromHtml("<img src='gift'> " + TextUtils.htmlEncode(msgCont), this.mGiftGetter, null));
                                    } else {
                                        this.viewHolder.msg_you.setText(txtMsg);
                                    }
                                }
                            }
                        }
                    }


                    break;
                }
                case 1: {
                    // The image view is hidden up front and shown again only by the [FILE] branch,
                    // so recycled own-rows never keep a stale image.
                    this.viewHolder.msg_img_my.setVisibility(View.GONE);

                    String txtMsg = Util.trim(chatMsg.getMemo());

                    String txtTime = Util.trim(chatMsg.getReg_date());
                    this.viewHolder.time_my.setText(txtTime);

                    if ("Y".equals(chatMsg.getTop_day())) {
                        this.viewHolder.txt_chat_top_day_view_my.setVisibility(View.VISIBLE);
                        String strDateYMD = txtTime.substring(0, 10);
                        strDateYMD = strDateYMD + " (" + Util.getDateDay(strDateYMD, "yyyy-MM-dd") + ")";
                        this.viewHolder.txt_chat_top_day_my.setText(strDateYMD);
                    } else {
                        this.viewHolder.txt_chat_top_day_view_my.setVisibility(View.GONE);
                    }

                    // 일반 파일이 전송이 됐읕경우.
                    int isFileChk = txtMsg.indexOf("[FILE]");
                    // Own files are shown as images whatever their extension, unlike incoming
                    // rows, which require JPG.
                    if (isFileChk >= 0) {
                        final String fileMsg = txtMsg.replace("[FILE]", "");
                        this.viewHolder.msg_my.setVisibility(View.GONE);
                        this.viewHolder.msg_img_my.setVisibility(View.VISIBLE);

                        RequestOptions options = new RequestOptions();
                        options.placeholder(R.drawable.woman);

                        Glide.with(this.mContext).load(fileMsg).into(this.viewHolder.msg_img_my);

                        this.viewHolder.msg_img_my.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Intent intent = new Intent(ChatAdapter.this.mContext, ChatPhotoViewActivity.class);
                                intent.putExtra("fileName", fileMsg);
                                ChatAdapter.this.mContext.startActivity(intent);
                            }
                        });
                    } else if (txtMsg.indexOf("[@#$]별채팅신청") >= 0) {
                        this.viewHolder.msg_my.setVisibility(View.VISIBLE);
                        this.viewHolder.msg_my.setText("별채팅 요청");
                    } else {
                        this.viewHolder.msg_my.setVisibility(View.VISIBLE);
                        this.viewHolder.msg_img_my.setVisibility(View.GONE);

                        int isGiftChk = txtMsg.indexOf("@@##$$|");
                        if (isGiftChk >= 0) {
                            String msgCont = txtMsg.replace("@@##$$|", "");
                            this.viewHolder.msg_my.setText(Html.fromHtml("<img src='gift'> " + TextUtils.htmlEncode(msgCont), this.mGiftGetter, null));
                        } else {
                            this.viewHolder.msg_my.setText(txtMsg);
                        }
                    }
                    break;
                }
            }
        }
        return v;
    }

    /**
     * The parameters shadow the fields of the same name, so the values from the tapped message are
     * used. Only the two buttons call sendMessage, with "Y" or "N"; dismissing the dialog any
     * other way sends nothing.
     */
    private void createMessage(final String point_user_id, final String out_chat_point) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.mContext);
        builder.setTitle("별채팅 요청 수락 여부");
        builder.setMessage("유료채팅 이므로 문자전송시 마다 " + out_chat_point + "포인트가 차감됩니다");

        builder.setPositiveButton("예", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                ChatAdapter.this.sendMessage(point_user_id, out_chat_point, "Y");
            }
        });

        builder.setNegativeButton("아니오", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                ChatAdapter.this.sendMessage(point_user_id, out_chat_point, "N");
            }
        });
        builder.create();

        builder.show();
    }

    /**
     * The form fields pair the room seq and the logged-in user from TopApplication with the peer
     * and the chosen answer. user_bbs_point carries the per-message point amount taken from the
     * request text.
     */
    private void sendMessage(String point_user_id, String user_bbs_point, String star_chat_yn) {
        String strUrl = "http://chat-server.example:8080/" + "api/talk/starWriteOk.do";

        HashMap<String, String> hmData = new HashMap();
        hmData.put("seq", this.seq);
        hmData.put("from_user_id", this.superApp.myUserId);
        hmData.put("from_user_name", this.superApp.myUserName);
        hmData.put("to_user_id", this.to_user_id);
        hmData.put("user_bbs_point", user_bbs_point);
        hmData.put("point_user_id", point_user_id);
        hmData.put("star_chat_yn", star_chat_yn);

        new Nao(this.mHandler, strUrl, this.mContext, 1300).execute(new HashMap[]{hmData});
    }

    /**
     * One holder type serves both layouts: type-0 rows set only the _you fields and type-1 rows
     * set only the _my fields, leaving the rest null.
     */
    private static class ViewHolder {
        TextView msg_my;
        ImageView msg_img_my;
        TextView msg_you;
        ImageView msg_img_you;
        TextView time_you;
        TextView time_my;
        TextView name_you;
        BootstrapLabel txt_chat_top_day_my;
        LinearLayout txt_chat_top_day_view_my;
        BootstrapLabel txt_chat_top_day_you;
        LinearLayout txt_chat_top_day_view_you;
        ImageView img_you;
    }
}
