/*
 * Binds a list of notice maps into rows that show a title and registration date, and opens
 * NoticeViewActivity with the notice's seq when a row is tapped. The adapter keeps the caller's
 * ArrayList by reference, so changes the caller makes to it show up once RecyclerView is notified.
 * The tap handler casts mContext to Activity, so this adapter must be built with an Activity
 * context.
 */
package com.mibevo.camandchat.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mibevo.camandchat.R;
import com.mibevo.camandchat.TopApplication;
import com.mibevo.camandchat.util.Util;
import com.mibevo.camandchat.view.NoticeViewActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class NoticeAdapter extends RecyclerView.Adapter<NoticeAdapter.ViewHolder> {
    private static final String DEBUG_TAG = "##NoticeAdapter";
    Context mContext = null;
    /**
     * Shared with the caller rather than copied; getItemCount and onBindViewHolder both read it
     * directly.
     */
    ArrayList<HashMap> noticeList;
    TopApplication app = null;

    public NoticeAdapter(Context context, ArrayList<HashMap> list) {
        mContext = context;
        noticeList = list;
        app = (TopApplication)context.getApplicationContext();
    }

    public class ViewHolder extends RecyclerView.ViewHolder{
        View view;
        TextView notice_tv_title;
        TextView notice_tv_date;

        public ViewHolder(View view) {
            super(view);
            this.view = view;
            notice_tv_title = view.findViewById(R.id.notice_tv_title);
            notice_tv_date = (TextView) view.findViewById(R.id.notice_tv_date);
        }
    }

    @Override
    public NoticeAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.notice_list_item , null);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(NoticeAdapter.ViewHolder holder, int position) {
        final HashMap noticeInfo = noticeList.get(position);

        String title = Util.trim(noticeInfo.get("title"));
        // Built by concatenation, so a missing key shows as "null", while title goes through
        // Util.trim.
        String reg_date = noticeInfo.get("reg_date") + "";
        String view_cnt = noticeInfo.get("view_cnt") +"";
        // Declared final so the click listener below can capture this row's seq.
        final String seq = noticeInfo.get("seq") + "";

        holder.notice_tv_title.setText(title);
        holder.notice_tv_date.setText(reg_date);

        // The whole row view is clickable, not only the title.
        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //공지사항 상세보기로 이동
                Intent intent = new Intent(mContext, NoticeViewActivity.class);
                intent.putExtra("seq", seq);
                mContext.startActivity(intent);
                ((Activity)mContext).overridePendingTransition(R.anim.fade, R.anim.hold);

            }
        });
    }

    @Override
    public int getItemCount() {
        return noticeList.size();
    }
}
