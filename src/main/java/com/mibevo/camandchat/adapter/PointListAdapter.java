/*
 * Lists a user's point history, one row per map, with a sentence made of the memo, an optional
 * counterpart name and the point amount, and a date line below it. Rows have no click handling,
 * and the caller's list is read directly by position and size.
 */
package com.mibevo.camandchat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mibevo.camandchat.R;
import com.mibevo.camandchat.TopApplication;
import com.mibevo.camandchat.util.Util;

import java.util.ArrayList;
import java.util.HashMap;

public class PointListAdapter extends RecyclerView.Adapter<PointListAdapter.ViewHolder> {
    private static final String DEBUG_TAG = "##PointListAdapter";
    Context mContext = null;
    ArrayList<HashMap> starList;
    TopApplication superApp = null;

    public PointListAdapter(Context context, ArrayList<HashMap> list) {
        mContext = context;
        starList = list;
        superApp = (TopApplication)context.getApplicationContext();
    }

    public class ViewHolder extends RecyclerView.ViewHolder{
        View view;
        TextView point_tv_title;
        TextView point_tv_date;

        public ViewHolder(View view) {
            super(view);
            this.view = view;
            point_tv_title = view.findViewById(R.id.point_tv_title);
            point_tv_date = (TextView) view.findViewById(R.id.point_tv_date);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.point_list_item , null);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Despite the variable name, the map holds a point history entry.
        final HashMap noticeInfo = starList.get(position);

        String to_user_id = Util.trim(noticeInfo.get("to_user_id"));
        String to_user_name = Util.trim(noticeInfo.get("to_user_name"));
        String user_point_type = Util.trim(noticeInfo.get("user_point_type"));
        String reg_date = noticeInfo.get("reg_date") + "";
        // Concatenation turns a missing memo or point value into the text "null".
        String user_memo = noticeInfo.get("user_memo") + "";
        String user_point = noticeInfo.get("user_point") +"";

        // An empty to_user_name drops the name and its parentheses. Memo "gift" with point 100
        // gives "gift 포인트 100", and with name "A" it gives "gift (A) 포인트 100".
        if("".equals(to_user_name)){
            holder.point_tv_title.setText(  ""+ user_memo + " 포인트 " + user_point);
        } else {
            holder.point_tv_title.setText("" + user_memo + " (" + to_user_name + ") 포인트 " + user_point);
        }
        holder.point_tv_date.setText("날자 : " + reg_date);

    }

    @Override
    public int getItemCount() {
        return starList.size();
    }
}
