/*
 * Shows a RecyclerView list of star records, one row per HashMap in the list given to the
 * constructor. Each row's title joins user_memo, the optional send_name and the count user_r
 * around the "별 ... 개" wording. A second line shows reg_date.
 */
package com.mibevo.camandchat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.mibevo.camandchat.R;
import com.mibevo.camandchat.TopApplication;
import com.mibevo.camandchat.util.Util;

import java.util.ArrayList;
import java.util.HashMap;

public class StarListAdapter extends RecyclerView.Adapter<StarListAdapter.ViewHolder> {

    private static final String DEBUG_TAG = "##StarAdapter";

    Context mContext;
    ArrayList<HashMap> starList;
    TopApplication superApp = null;

    public StarListAdapter(Context mContext, ArrayList<HashMap> starList) {
        this.mContext = mContext;
        this.starList = starList;
        superApp = (TopApplication) mContext.getApplicationContext();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflating with the parent and attachToRoot false applies the row layout's parameters
        // without adding the row yet; RecyclerView attaches it itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.star_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final HashMap star = starList.get(position);
        final String send_id = Util.trim(star.get("send_id"));
        String send_name = Util.trim(star.get("send_name"));
        String user_r_type = Util.trim(star.get("user_r_type"));

        // Concatenation turns a missing value into the text "null" instead of throwing.
        String reg_date = "" + star.get("reg_date");

        String oss_msg = "" + star.get("user_memo");
        String oss_cnt = "" + star.get("user_r");

        // The sender name is included only when present. Memo "x", name "y" and count "3" give "x
        // (y) 별 3개"; with no name the result is "x 별 3개".
        if("".equals(send_name)) {
            holder.star_tv_title.setText(oss_msg + " 별 " + oss_cnt + "개");
        } else {
            holder.star_tv_title.setText(oss_msg + " (" + send_name + ") 별 " + oss_cnt + "개");
        }

        holder.star_tv_date.setText("날자 : " + reg_date);
    }

    @Override
    public int getItemCount() {
        // The row count is the current size of the caller's list, which the adapter holds without
        // copying.
        return starList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        View view;
        TextView star_tv_title;
        TextView star_tv_date;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            this.view = itemView;
            star_tv_title = itemView.findViewById(R.id.star_tv_title);
            star_tv_date = itemView.findViewById(R.id.star_tv_date);
        }
    }
}
