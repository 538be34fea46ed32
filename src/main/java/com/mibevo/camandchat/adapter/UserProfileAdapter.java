/*
 * Turns a list of profile maps into RecyclerView rows, each showing a gender-based circular
 * avatar, a masked title, a chat duration and a relative "time ago" label. Each bind reads the
 * row's map by position, converts the millisecond "out_point_time" into HH:MM:SS and the
 * "days"/"times" pair into Korean text; the list and handler passed to the constructor are kept as
 * given.
 */
package com.mibevo.camandchat.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.mibevo.camandchat.R;
import com.mibevo.camandchat.TopApplication;
import com.mibevo.camandchat.util.Util;

import java.util.ArrayList;
import java.util.HashMap;

public class UserProfileAdapter extends RecyclerView.Adapter<UserProfileAdapter.ViewHolder> {
    private static final String DEBUG_TAG = "##UserProfileAdapter";
    Context mContext;
    TopApplication app = null;
    ArrayList<HashMap> msgList;
    Handler handler = null;


    public UserProfileAdapter(Context context, ArrayList<HashMap> list, Handler handler) {
        this.mContext = context;
        this.msgList = list;
        app = (TopApplication) context.getApplicationContext();
        this.handler = handler;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_profile_list_item, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        HashMap map = msgList.get(position);

        // The value under "user_sex" is kept in this variable and copied into user_sex below,
        // which alone picks the avatar.
        String user_id = String.valueOf(map.get("user_sex"));
        String result = "";
        String user_sex = ""+user_id;
        String reg_date = ""+map.get("reg_date");
        String day = ""+map.get("days");
        String time = ""+map.get("times");
        String out_point_time = ""+map.get("out_point_time");

        // Milliseconds become zero-padded hours, minutes and seconds, with hours not wrapped at
        // 24; for example 3725000 gives 3725 s, then "01:02:05". A missing key becomes the text
        // "null", which makes parseInt throw NumberFormatException.
        String time2 = String.format("%02d:%02d:%02d", Integer.parseInt(out_point_time) / 1000 /60/60 ,Integer.parseInt(out_point_time) / 1000 / 60 % 60, Integer.parseInt(out_point_time) / 1000 % 60);

        // "times" is expected as "HH:MM:SS", so stime needs at least three parts for the branches
        // below.
        String stime[] = Util.split(time, ":");

        // When days is zero or less the label comes from the clock parts; for example "00:05:30"
        // gives "05분 30초전", "00:00:42" gives "42초전" and "02:10:00" gives "02시간 10분전".
        if (Integer.valueOf(day) <= 0 ) {	//day가 0이면

            if ( "00".equals(stime[0])  && !"00".equals(stime[1]) ) { //시간이 00이고 분이 00이 아니면 분,초 전 까지 나오도록
                result = stime[1] + "분 " + stime[2] + "초전";
            } else if ( "00".equals(stime[0]) && "00".equals(stime[1]) ) { //시간과 분이  00이면 초전 까지 나오도록
                result = stime[2] + "초전";
            } else if (!"00".equals(stime[0])) {	//시간이 00이 아니면
                result = stime[0] + "시간 " + stime[1] + "분전";
            }
        }else if(Integer.valueOf(day) > 0){	//day가 0이 아닌 경우

            if ( Integer.valueOf(day) > 0 )
                result = day + "일전";
        }


        RequestOptions options = new RequestOptions();
        // One options object carries the woman placeholder for both avatar branches.
        options.placeholder(R.drawable.woman);

        if("여".equals(user_sex)) {
            Glide.with(mContext)
                    .load(R.drawable.woman)
                    .apply(options.fitCenter().circleCrop())
                    .into(holder.userProfileImageView);
        } else {
            Glide.with(mContext)
                    .load(R.drawable.man)
                    .apply(options.fitCenter().circleCrop())
                    .into(holder.userProfileImageView);
        }

        // The title is always shown as a fixed mask, whatever the map holds.
        holder.user_profile_tv_title.setText("********");
        holder.user_profile_tv_name.setText("대화 : "+time2);
        holder.user_profile_cam_date.setText(result);

    }

    @Override
    public int getItemCount() {
        return msgList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder{
        ImageView userProfileImageView;
        TextView user_profile_cam_date;
        TextView user_profile_tv_title;
        TextView user_profile_tv_name;

        public ViewHolder(View view){
            super(view);
            user_profile_tv_title = view.findViewById(R.id.user_profile_tv_title);
            user_profile_tv_name = view.findViewById(R.id.user_profile_tv_name);
            userProfileImageView = view.findViewById(R.id.userProfileImageView);
            user_profile_cam_date = view.findViewById(R.id.user_profile_cam_date);
        }

    }

}
