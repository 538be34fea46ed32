/*
 * Shows a paged list of conversations, each a HashMap with the other user's name, image, last
 * memo, unread count, elapsed time and message point. onBindViewHolder turns these into a colored
 * name line, a preview text, a badge and a point label. Tapping the row opens ChatActivity for a
 * result, tapping the image opens UserProfileActivity, and a long press asks to delete the
 * conversation. Deleting first clears local database rows and then sends a delete request through
 * Nao with the handler given to the constructor. mContext must be an Activity, because both tap
 * handlers cast it to one.
 */
package com.mibevo.camandchat.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.text.Html;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.paging.PagedListAdapter;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.mibevo.camandchat.R;
import com.mibevo.camandchat.TopApplication;
import com.mibevo.camandchat.nao.Nao;
import com.mibevo.camandchat.util.DLog;
import com.mibevo.camandchat.util.Util;
import com.mibevo.camandchat.view.ChatActivity;
import com.mibevo.camandchat.view.UserProfileActivity;
import com.readystatesoftware.viewbadger.BadgeView;

import java.util.HashMap;
import java.util.Objects;

public class MessageAdapter extends PagedListAdapter<HashMap, MessageAdapter.ViewHolder> {

    private static final String DEBUG_TAG = "##MessageAdapter";

    private Context mContext;
    private TopApplication superApp		            = null;
    /**
     * Stored only to be passed to Nao, so the caller's handler receives whatever Nao reports for
     * the delete request.
     */
    private Handler handler                         = null;

    /**
     * Rows are matched by user_id, one row per conversation partner, and redrawn when any value in
     * the map changes.
     */
    public static DiffUtil.ItemCallback<HashMap> DIFF_CALLBACK = new DiffUtil.ItemCallback<HashMap>() {
        @Override
        public boolean areItemsTheSame(HashMap oldItem, HashMap newItem) {
            return Objects.equals(oldItem.get("user_id"), newItem.get("user_id"));
        }
        @Override
        public boolean areContentsTheSame(HashMap oldItem, HashMap newItem) {
            return oldItem.equals(newItem);
        }
    };

    public MessageAdapter(Context mContext, Handler handler) {
        super(DIFF_CALLBACK);

        this.mContext           = mContext;
        this.superApp		    = (TopApplication) this.mContext.getApplicationContext();
        this.handler            = handler;

        DLog.d(DEBUG_TAG, "## MessageAdapter");
    }

    // 대화 삭제 여부를 묻는다
    private void createMessage(final String user_id, final String seq) {
        // Builds a yes/no dialog on mContext. Only the "예" button deletes anything; "아니오" just
        // closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("대화삭제");
        builder.setMessage("선택한 모든 대화가 삭제 됩니다");
        builder.setPositiveButton("예",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();

                        // 로컬 메시지와 대화자와의 대화 메시지를 삭제한다
                        superApp.mDbManager.updateMsg(seq);
                        superApp.mDbManager.deleteMsg(seq);		// 메시지 삭제

                        superApp.mDbManager.deleteMsgUser1(user_id, superApp.myUserId);	// 메시지 삭제
                        superApp.mDbManager.deleteMsgUser2(user_id, superApp.myUserId);	// 메시지 삭제

                        // The server receives seq and the partner id as to_user_id; the remaining
                        // Nao arguments are passed through unchanged.
                        String url                      = "http://app-server.example:8080/"+"api/talk/messageDelete.do";
                        HashMap<String, String> sendMap = new HashMap<String, String>();
                        sendMap.put("seq",  			seq);
                        sendMap.put("to_user_id", 		user_id);

                        // 쪽지 삭제 보내기
                        Nao compChat = new Nao(handler, url, mContext, 200, true);
                        compChat.execute(sendMap);
                    }
                });
        builder.setNegativeButton("아니오",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        builder.create();
        builder.show();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView 	    msgImageView;			// 유저 프로필 이미지뷰
        TextView        msg_tv_title;			// 쪽지 내용
        TextView        msg_tv_name;			// 이름, 나이, 성별, 시간
        LinearLayout	btn_msg_view;			// 쪽지 보기

        RelativeLayout  btn_badge_group;		// 메시지 갯수 뷰
        BadgeView       badge;

        TextView        bbs_message_point;		// 쪽지 보내기 포인트

        public ViewHolder(View itemView) {
            super(itemView);

            msg_tv_title		    = itemView.findViewById(R.id.msg_tv_title);
            msg_tv_name			    = itemView.findViewById(R.id.msg_tv_name);
            msgImageView			= itemView.findViewById(R.id.msgImageView);
            btn_msg_view			= itemView.findViewById(R.id.btn_msg_view);

            btn_badge_group         = itemView.findViewById(R.id.btn_badge_group);
            // One BadgeView is attached to each holder's badge group when the holder is created,
            // and binds reuse it instead of adding a new one.
            badge                   = new BadgeView(mContext, btn_badge_group);

            bbs_message_point       = itemView.findViewById(R.id.bbs_message_point);

            // 길게 클릭
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A holder that is being removed or not yet laid out has no adapter position,
                    // so getItem would fail. In that case the press is ignored.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return false;
                    DLog.d(DEBUG_TAG, "## getAdapterPosition() : "+ getItem(getAdapterPosition()).get("user_id"));
                    DLog.d(DEBUG_TAG, "## getAdapterPosition() : "+ getItem(getAdapterPosition()).get("seq"));

                    v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    String seq          = "" + getItem(getAdapterPosition()).get("seq");
                    String user_id      = "" + getItem(getAdapterPosition()).get("user_id");
                    createMessage(user_id, seq+"");
                    // Returning false leaves the long press unconsumed, so the view's other
                    // handlers still see it.
                    return false;
                }
            });
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view			= LayoutInflater.from(parent.getContext()).inflate(R.layout.message_list_item, parent, false);
        ViewHolder holder 	= new ViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        final HashMap item          = getItem(position);

        // 프로필 이미지 ////////////////////////////////////////
        String user_img				= Util.trim(item.get("user_img"));
        String talk_img				= Util.trim(item.get("talk_img"));
        String cam_img				= Util.trim(item.get("cam_img"));

        // These values use "" + value, so missing keys become the text "null" and not an empty
        // string.
        String memo					= "" + item.get("memo");
        String user_name			= "" + item.get("user_name");
        // The displayed name is filtered and has every ASCII letter masked with '*'. This masked
        // value is used both for the operator check and for the to_user_name extra.
        String uName			    = Util.filterText(superApp.FILTER, user_name).replaceAll("[A-Za-z]","*");

        final String  user_id        = "" + item.get("user_id");
        final String  user_sex       = "" + item.get("user_sex");
        final String  user_age       = "" + item.get("user_age");
        final String  seq	         = "" + item.get("seq");
        final String  mode	         = "" + item.get("mode");
        String msg_cnt  		 = "" + item.get("msg_cnt");

        // 쪽지보내기 포인트
        final String  user_bbs_point    = "" + item.get("chat_point");
        final String  point_user_id     = "" + item.get("point_user_id");

        String days                 = "" + item.get("days");
        String times               = "" + item.get("times");

        // The image name falls back in order: talk_img, then cam_img, then user_img. For example,
        // talk_img "", cam_img "c.jpg" and user_img "u.jpg" gives "c.jpg".
        if("".equals(talk_img) && !"".equals(cam_img)){
            talk_img    = cam_img;
        }else if("".equals(talk_img)){
            talk_img    = user_img;
        }

        final String file_name			= talk_img;
        // Whichever name was picked is always requested from the talk thumbnail folder with the
        // crop_ prefix.
        final String	bbsImgUrl	= "http://app-server.example:8080/upload/talk/"+user_id+"/thum/crop_"+talk_img;

        DLog.d(DEBUG_TAG, "## talk_img : " + talk_img);

        // times is expected as "HH:MM:SS" with at least three parts, and days as an integer
        // string. Otherwise Integer.valueOf or the array access throws.
        String[] the_time				= Util.split(times, ":");
        String setTime 				= "";

        // 현재날자에 대한 시간 처리
        if(Integer.valueOf(days) > 0){
            setTime = days + "일전";
        }else {
            if("00".equals(the_time[0]) && !"00".equals(the_time[1])){
                setTime = the_time[1] + "분 " + the_time[2] + "초전";
            } else if("00".equals(the_time[0]) && "00".equals(the_time[1])){
                setTime = the_time[2] + "초전";
            } else if(!"00".equals(the_time[0])) {
                setTime = the_time[0] + "시간 " + the_time[1] + "분전";
            }
        }

        // The woman drawable is the placeholder for every load, including male users and loaded
        // URLs.
        RequestOptions options = new RequestOptions().placeholder(R.drawable.woman);

        // 성별 체크
        if("".equals(file_name)){	// 파일명이 없으면...기본 이미지 처리
            if( "여".equals(user_sex)) {
                Glide.with(mContext).load(R.drawable.woman).apply(options.fitCenter().circleCrop()).into(holder.msgImageView);
            } else {
                Glide.with(mContext).load(R.drawable.man).apply(options.fitCenter().circleCrop()).into(holder.msgImageView);
            }
        } else {
            Glide.with(mContext).load(bbsImgUrl).apply(options.fitCenter().circleCrop()).into(holder.msgImageView);
        }

        // "운영자" 문구 체크
        if("운영자".equals(uName)){
            holder.msg_tv_title.setText(Html.fromHtml("<font color='#47C83E'>"+ "안녕하세요 운영자 입니다"+"</font>"));
        }else{
            // The three marker tags are stripped from the memo before it is shown.
            holder.msg_tv_title.setText(memo.replace("[CAM_TALK]","").replace("[PHONE_TALK]","").replace("[@#$]",""));
        }

        // 메시지 카운트
        holder.badge.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
        holder.badge.setBadgeMargin(10, 10);
        holder.badge.setTextSize(13);

        // Sex decides the badge color, the button background and the HTML color of the name line.
        // The second line of the name shows the elapsed time computed above.
        if( "여".equals(user_sex)) {
            holder.badge.setBadgeBackgroundColor(0xFF3DB7CC);
            holder.btn_msg_view.setBackground(mContext.getDrawable(R.drawable.round_red_btn));
            holder.msg_tv_name.setText(Html.fromHtml("<font color='#FF4848'>"+uName+"</font>, "+user_age+", "+"<font color='#FF4848'>"+user_sex+"</font><br /><font color='#000000'>"+setTime+"</font>"));
        } else {
            holder.badge.setBadgeBackgroundColor(0xFFFF5A5A);
            holder.btn_msg_view.setBackground(mContext.getDrawable(R.drawable.round_blue_btn));
            holder.msg_tv_name.setText(Html.fromHtml("<font color='#5586EB'>"+uName+"</font>, "+user_age+", "+"<font color='#5586EB'>"+user_sex+"</font><br /><font color='#000000'>"+setTime+"</font>"));
        }
        // msg_cnt must parse as an integer. Zero or less hides the badge, so a recycled holder
        // does not keep a stale count.
        if(Integer.parseInt(msg_cnt) <= 0) {
            holder.badge.hide();
        } else {
            holder.badge.setText(msg_cnt);
            holder.badge.show();
        }

        // A price is shown only when chat_point is not "0" and the point was set by another user.
        // For example, chat_point "30" with point_user_id "bob" while myUserId is "amy" shows
        // "30별". Every other case shows "무료".
        if(!"0".equals(user_bbs_point)){	// 등록 포인트가 0 이 아니면...
            if(!superApp.myUserId.equals(point_user_id)){

                holder.bbs_message_point.setText(Html.fromHtml("<font color='#5586EB'>"+user_bbs_point+"별</font>"));
            }else{
                holder.bbs_message_point.setText("무료");
            }
        }else{
            holder.bbs_message_point.setText("무료");
        }

        holder.btn_msg_view.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                DLog.d(DEBUG_TAG, "## OnClick btn_msg_view");

                // Opening a chat with one's own id is refused with a toast.
                if(superApp.myUserId.equals(user_id)){	// 자신인지 채크 한다
                    Toast.makeText(mContext, "본인입니다", Toast.LENGTH_SHORT).show();
                }else{

                    // 대화하기 화면으로 이동
                    Intent chat			= new Intent(mContext, ChatActivity.class);		// 대화하기
                    chat.putExtra("seq", 	seq);
                    chat.putExtra("mode", 	mode);
                    chat.putExtra("to_user_id", user_id);
                    chat.putExtra("to_user_name", uName);
                    chat.putExtra("to_user_sex", user_sex);
                    chat.putExtra("fileName", file_name);
                    chat.putExtra("user_bbs_point", user_bbs_point);
                    chat.putExtra("point_user_id", point_user_id);
                    ((Activity) mContext).startActivityForResult(chat, 5000);
                }
            }
        });

        holder.msgImageView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {

                DLog.d(DEBUG_TAG, "## OnClick msgImageViewe");

                // manager_2 계정은 프로필을 열지 않는다
                if (!"manager_2".equals(user_id)) {
                    Intent userProfile = new Intent(mContext, UserProfileActivity.class);
                    userProfile.putExtra("user_id",  user_id);
                    userProfile.putExtra("img_type", "message");
                    mContext.startActivity(userProfile);

                    ((Activity) mContext).overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                }
            }
        });
    }
}
