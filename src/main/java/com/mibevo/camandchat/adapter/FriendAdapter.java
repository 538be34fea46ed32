/*
 * Fills RecyclerView rows from a list of HashMap friend records. For each record it picks an
 * avatar, shows the name plus an age and sex line, and wires a call button and a delete button.
 * Both buttons ignore the logged-in user's own entry. Delete is handed to
 * FriendListActivity.getDelete with the record's seq, so the adapter's context has to be that
 * activity.
 */
package com.mibevo.camandchat.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.mibevo.camandchat.R;
import com.mibevo.camandchat.TopApplication;
import com.mibevo.camandchat.util.DLog;
import com.mibevo.camandchat.util.Util;
import com.mibevo.camandchat.view.CamCallActivity;
import com.mibevo.camandchat.view.FriendListActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class FriendAdapter extends RecyclerView.Adapter<FriendAdapter.ViewHolder>{
    private static final String DEBUG_TAG = "##FriendAdapter";
    Context mContext;
    /**
     * The caller's list is kept by reference, and getItemCount reads its size live.
     */
    ArrayList<HashMap> msgList;
    TopApplication app = null;

    public FriendAdapter(Context mContext, ArrayList<HashMap> msgList) {
        this.mContext = mContext;
        this.msgList = msgList;
        this.app = (TopApplication) this.mContext.getApplicationContext();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating against the parent with attach set to false applies the RecyclerView's layout
        // params without adding the row; the RecyclerView adds it later.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.friend_list_item, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    // ListView getView 와 비슷하다.
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // 텍스트 및 이미지 셋팅

        HashMap hmVo = this.msgList.get(position);

        // The image names go through Util.trim, while the other values are built with + "". With +
        // "", a missing key becomes the text "null" rather than an empty string.
        String user_file = Util.trim(hmVo.get("user_file"));
        String talk_img = Util.trim(hmVo.get("talk_img"));
        String cam_img = Util.trim(hmVo.get("cam_img"));
        final String my_id = hmVo.get("my_id") + "";
        final String user_name = hmVo.get("user_name") + "";
        final String user_id = hmVo.get("user_id") + "";
        final String user_sex = hmVo.get("user_sex") + "";
        String user_age = hmVo.get("user_age") + "";

        final String seq = hmVo.get("seq") + "";

        // 이미지 우선순위: talk_img > cam_img > user_file
        if ("".equals(talk_img)) {
            if (!"".equals(cam_img)) {
                talk_img = cam_img;
            }
        }

        // A second pass falls back to user_file only if both talk_img and cam_img were empty.
        if ("".equals(talk_img)) {
            if (!"".equals(user_file)) {
                talk_img = user_file;
            }
        }

        DLog.d("##FriendAdapter", "## user_img : " + talk_img);

        RequestOptions options = new RequestOptions();
        options.placeholder(R.drawable.warning);

        // With no image name, "여" gets the woman drawable, and every other value, including
        // "null", gets the man drawable.
        if ("".equals(talk_img)) {
            if ("여".equals(user_sex)) {
                Glide.with(mContext).load(R.drawable.woman).apply(options.fitCenter().circleCrop()).into(holder.msg_image_view);
            } else {
                Glide.with(mContext).load(R.drawable.man).apply(options.fitCenter().circleCrop()).into(holder.msg_image_view);
            }
        } else {
            // The chosen name becomes a thumbnail path under the server: user_id "u1" and name
            // "a.jpg" give /upload/talk/u1/thum/crop_a.jpg.
            String temp_url = "http://chat-server.example:8080";
            talk_img = temp_url + "/upload/talk/" + user_id + "/thum/crop_" + talk_img;

            DLog.d("##FriendAdapter", "## user_img_url : " + talk_img);

            Glide.with(mContext).load(talk_img).apply(options.fitCenter().circleCrop()).into(holder.msg_image_view);
        }

        holder.msg_tv_title.setText(user_name + "님");

        // Both values are escaped, so the font tag is the only markup Html.fromHtml parses.
        String msg = TextUtils.htmlEncode(user_age) + ", <font color='#FF5E00'>" + TextUtils.htmlEncode(user_sex) + "</font>";
        holder.msg_tv_name.setText(Html.fromHtml(msg));

        /**
         * 보내기
         */
        holder.btn_msg_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DLog.d("##FriendAdapter", "## OnClick btn_msg_view");
                // Tapping your own entry shows a toast. Any other entry opens CamCallActivity with
                // that user's id and name, and the list stays open.
                if (app.myUserId.equals(user_id)) {
                    Toast.makeText(mContext, "본인입니다", Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(mContext, CamCallActivity.class);
                    intent.putExtra("to_user_id", user_id);
                    intent.putExtra("to_user_name", user_name);
                    mContext.startActivity(intent);
                }
            }
        });

        holder.btn_delete_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DLog.d("##FriendAdapter", "## OnClick btn_delete_view");
                if (app.myUserId.equals(user_id)) {
                    Toast.makeText(mContext, "본인입니다", Toast.LENGTH_SHORT).show();
                } else {
                    // This cast requires the adapter to be created with a FriendListActivity as
                    // its context; the seq captured for this row picks the record to delete.
                    FriendListActivity callActivity = (FriendListActivity) mContext;
                    callActivity.getDelete(seq);
                }
            }
        });
    }

    @Override
    public int getItemCount() { return msgList.size(); }

    /**
     * Each holder looks up its five views once when it is created, and rebinding only changes
     * their contents and listeners.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView msg_image_view; // 사람이미지
        TextView msg_tv_title; // 제목
        TextView msg_tv_name; // 나이, 성별

        // 보내기
        BootstrapButton btn_msg_view;

        // 삭제
        BootstrapButton btn_delete_view;

        public ViewHolder(View itemView) {
            super(itemView);

            msg_tv_title = itemView.findViewById(R.id.friend_tv_title);
            msg_tv_name = itemView.findViewById(R.id.friend_tv_name);
            msg_image_view = itemView.findViewById(R.id.friend_imgview);
            btn_msg_view = itemView.findViewById(R.id.friend_msg_view);
            btn_delete_view = itemView.findViewById(R.id.btn_friend_delete);
        }
    }
}
