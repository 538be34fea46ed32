/*
 * Shows the signed-in user's own audio clips in a paged list, one row per map, and lets each row
 * open a player screen or be ticked for deletion. Rows arrive as HashMaps from a PagedList, and
 * DIFF_CALLBACK tells the paging library which rows are the same clip and whether their fields
 * changed. onBindViewHolder fills the row text and wires the listen button to AudioViewActivity,
 * passing the current user's details from TopApplication. Ticks are kept in checkList, which
 * outlives view recycling; the caller reads it back through getCheckList.
 */
package com.mibevo.camandchat.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.paging.PagedListAdapter;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.mibevo.camandchat.R;
import com.mibevo.camandchat.TopApplication;
import com.mibevo.camandchat.util.DLog;
import com.mibevo.camandchat.util.OnSingleClickListener;
import com.mibevo.camandchat.util.Util;
import com.mibevo.camandchat.view.AudioViewActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

public class MyAudioAdapter extends PagedListAdapter<HashMap, MyAudioAdapter.ViewHolder> {

    private static final String DEBUG_TAG = "##MyAudioAdapter";
    private TopApplication superApp;
    private Context mContext;
    /**
     * Holds the seq values of rows whose delete box is ticked, in tick order. Row views are
     * reused, so this list is the only record of which rows are ticked.
     */
    private ArrayList<String> checkList;

    /**
     * Rows count as the same clip when their seq values are equal, compared null-safely, so two
     * rows that both lack seq also count as the same. Content equality compares every key and
     * value of the two maps.
     */
    public static DiffUtil.ItemCallback<HashMap> DIFF_CALLBACK = new DiffUtil.ItemCallback<HashMap>() {
        @Override
        public boolean areItemsTheSame(HashMap oldItem, HashMap newItem) {
            return Objects.equals(oldItem.get("seq"), newItem.get("seq"));
        }

        @Override
        public boolean areContentsTheSame(HashMap oldItem, HashMap newItem) {
            return oldItem.equals(newItem);
        }
    };

    public MyAudioAdapter(Context context) {
        super(DIFF_CALLBACK);
        this.superApp = (TopApplication) context.getApplicationContext();
        this.mContext = context;
        this.checkList = new ArrayList<String>();
        DLog.d(DEBUG_TAG, "## MyAudioAdapter");
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.my_audio_list_item , null);
        ViewHolder holder = new ViewHolder(v);
        return holder;
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, int i) {

        HashMap dataIte = (HashMap) getItem(i);
        DLog.d(DEBUG_TAG, "## dataIte : " + dataIte );

        String  seq         = Util.trim(dataIte.get("seq"));

        String  audio_price = Util.trim(dataIte.get("audio_price"));     // 오디오 가격
        // String concatenation turns a missing key into the text "null", so these fields show
        // "null" rather than a blank when the row omits them.
        String  audio_title = "" + dataIte.get("audio_title");     // 제목
        String  reg_date    = "" + dataIte.get("reg_date");    // 날자
        String  good_cnt    = "" + dataIte.get("good_cnt");    // 좋아요
        String  view_cnt    = "" + dataIte.get("view_cnt");    // 조회

        Glide.with(mContext).load(R.drawable.sound_waves).fitCenter().into(holder.tv_image);

        holder.tv_title.setText(Html.fromHtml("<font color='#000000'>" +audio_title+ "</font>"));
        holder.btn_listen.setBackground(ContextCompat.getDrawable(mContext, R.drawable.round_blue_btn));
        holder.tv_name.setText(Html.fromHtml("<font color='#5586EB'>좋아요 : "+good_cnt+", 조회 : "+view_cnt+"</font><br/>" + reg_date));

        // Only a price of exactly "0" shows the fixed free label. Any other text, including an
        // empty one, is shown in blue with a fixed unit suffix.
        if(!"0".equals(audio_price)) {
            holder.bbs_audio_point.setText(Html.fromHtml("<font color='#5586EB'>"+ audio_price + "별</font>"));
        }else{
            holder.bbs_audio_point.setText("무료");
        }

        // The listener is replaced on every bind so the captured seq belongs to the row now shown.
        // The extras describe the current user, not a row owner, and user_sex and view_user_sex
        // both carry myUserSex. NEW_TASK lets the start work even when mContext is not an
        // Activity.
        holder.btn_listen.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                Intent intent = new Intent(mContext, AudioViewActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("seq", seq);
                intent.putExtra("user_id",superApp.myUserId);
                intent.putExtra("user_name", superApp.myUserName);
                intent.putExtra("user_sex", superApp.myUserSex);
                intent.putExtra("view_user_sex", superApp.myUserSex);
                mContext.startActivity(intent);
            }
        });

        // The tick is restored from checkList before the listener is set, so a recycled view never
        // shows the previous row's tick. setChecked does not fire a click listener.
        holder.my_audio_delete_checkbox.setChecked(checkList.contains(seq));
        holder.my_audio_delete_checkbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckBox cb = (CheckBox) view;
                // The box has already toggled when onClick runs, so isChecked gives the new state.
                // Each click flips the box once, so add and remove keep one entry per ticked seq.
                if(cb.isChecked()) {
                    checkList.add(seq);
                }else {
                    checkList.remove(seq);
                }
            }
        });

        holder.tv_image.requestLayout();
        holder.tv_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                DLog.d(DEBUG_TAG, "## OnClick iv_image");

            }
        });

    }

    /**
     * Holds the row's child views, looked up once when the row is inflated so that binding does
     * not search the layout again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView    tv_title, tv_name ,bbs_audio_point ;
        ImageView   tv_image;
        LinearLayout btn_listen;
        CheckBox    my_audio_delete_checkbox;

        public ViewHolder(View itemView) {
            super(itemView);
            this.tv_title       = (TextView) itemView.findViewById(R.id.tv_my_audio_title);
            this.tv_name        = (TextView) itemView.findViewById(R.id.tv_my_audio_name);
            this.tv_image       = (ImageView) itemView.findViewById(R.id.tv_my_audio_View);
            this.btn_listen     = (LinearLayout) itemView.findViewById(R.id.btn_my_audio_listen);
            this.bbs_audio_point= (TextView)itemView.findViewById(R.id.bbs_my_audio_point);
            this.my_audio_delete_checkbox   = (CheckBox)ViewHolder.this.itemView.findViewById(R.id.my_audio_delete_checkbox);
        }
    }

    /**
     * Returns the live list, not a copy. The caller sees later ticks, and any change it makes
     * alters which boxes show ticked on the next bind.
     */
    public ArrayList getCheckList() {
        return this.checkList;
    }
}
