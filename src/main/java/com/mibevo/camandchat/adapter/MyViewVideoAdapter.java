/*
 * Shows a paged list of video entries, each a HashMap of server fields, as cards with a thumbnail,
 * a shortened masked title, an end date and a like count, and opens VideoViewActivity when a
 * thumbnail is tapped. PagedListAdapter passes list updates through DIFF_CALLBACK.
 * onBindViewHolder reads the item's map, picks the thumbnail source and its fallback drawable from
 * the application-wide searchSex, and attaches a click listener that carries the row's ids.
 * Binding also reads FILTER from the shared TopApplication, so both fields affect every row.
 */
package com.mibevo.camandchat.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.paging.PagedListAdapter;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.mibevo.camandchat.R;
import com.mibevo.camandchat.TopApplication;
import com.mibevo.camandchat.util.DLog;
import com.mibevo.camandchat.util.OnSingleClickListener;
import com.mibevo.camandchat.util.Util;
import com.mibevo.camandchat.view.VideoViewActivity;
import com.flyco.labelview.LabelView;

import java.util.HashMap;
import java.util.Objects;

public class MyViewVideoAdapter extends PagedListAdapter<HashMap, MyViewVideoAdapter.ViewHolder> {
    private static final String DEBUG_TAG = "##MyViewVideoAdapter";
    private Context mContext = null;
    /**
     * Cast from the constructor's context, so constructing this adapter throws ClassCastException
     * if the application object is not a TopApplication.
     */
    private TopApplication superApp;

    public MyViewVideoAdapter(Context context){
        super(DIFF_CALLBACK);
        superApp = (TopApplication)context.getApplicationContext();
        mContext = context;
        DLog.d(DEBUG_TAG ,"## MyViewVideoAdapter");
    }

    /**
     * Two entries count as the same item when their "user_id" values match; Objects.equals also
     * matches two maps that both lack the key. Contents are compared with full HashMap equality,
     * so any changed field, for example good_cnt going from 3 to 4, makes the row rebind.
     */
    public static DiffUtil.ItemCallback<HashMap> DIFF_CALLBACK = new DiffUtil.ItemCallback<HashMap>() {
        @Override
        public boolean areItemsTheSame( HashMap oldHashMap,  HashMap newHashMap) {
            if ( Objects.equals(oldHashMap.get("user_id"), newHashMap.get("user_id")) ) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        public boolean areContentsTheSame(HashMap oldHashMap, HashMap newHashMap) {
            return oldHashMap.equals(newHashMap);
        }
    };


    /**
     * Caches the four views of my_view_video_list_item so that binding does not search the layout
     * again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView my_view_video_info;
        TextView my_view_video_end_date;
        ImageView my_view_video_image;
        LabelView my_view_video_lv_good;

        public ViewHolder(View view) {
            super(view);
            my_view_video_info = (TextView)view.findViewById(R.id.my_view_video_info);
            my_view_video_end_date = (TextView)view.findViewById(R.id.my_view_video_end_date);
            my_view_video_image = (ImageView)view.findViewById(R.id.my_view_video_image);
            my_view_video_lv_good = (LabelView)view.findViewById(R.id.my_view_video_lv_good) ;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.my_view_video_list_item, null);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final HashMap item = getItem(position);

        //유저정보
        final String seq = Util.trim(item.get("seq"));
        final String user_id =  Util.trim(item.get("user_id"));
        final String user_name =  Util.trim(item.get("user_name"));
        final String thumbnail = Util.trim(item.get("thumbnail"));
        final String videoTitle  = Util.trim(item.get("video_title"));
        // The title passes through Util.filterText with the application's FILTER and is cut by
        // Util.subStringBytes with 17. Then every ASCII letter becomes "*", so a result of "Hi 안녕"
        // is shown as "** 안녕".
        final String videoTitle_tmp  = Util.subStringBytes(Util.filterText(superApp.FILTER , videoTitle), 17).replaceAll("[A-Za-z]", "*");
        // These use string concatenation instead of Util.trim, so a missing key is shown as the
        // text "null".
        final String endDate  = item.get("end_date") + "";
        final String good_cnt  = item.get("good_cnt") + "";

        holder.my_view_video_lv_good.setText("💗 "+  good_cnt);

        //동영상 썸내일표시(성별)
        if("".equals(thumbnail)){
            if("여".equals(superApp.searchSex)){
                Glide.with(mContext)
                        .load(R.drawable.woman)
                        .fitCenter().into(holder.my_view_video_image);
            } else {
                Glide.with(mContext)
                        .load(R.drawable.man)
                        .fitCenter().into(holder.my_view_video_image);
            }
        } else {
            //동영상 썸내일표시
            final String url = "http://media-host.example:8080/upload/movie/" +user_id +"/" + thumbnail;
            if("여".equals(superApp.searchSex)){
                Glide.with(mContext)
                        .load(url)
                        .placeholder(R.drawable.woman)
                        .error(R.drawable.woman)
                        .centerCrop().into(holder.my_view_video_image);
            } else {
                Glide.with(mContext)
                        .load(url)
                        .placeholder(R.drawable.man)
                        .error(R.drawable.man)
                        .centerCrop().into(holder.my_view_video_image);
            }

        }



        holder.my_view_video_end_date.setText("~" + endDate);
        holder.my_view_video_info.setText(videoTitle_tmp);
        DLog.d(DEBUG_TAG, "## seq : " + seq);


        //Item Click
        holder.my_view_video_image.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                //비디오 실행 화면으로 이동
                Intent intent = new Intent(mContext, VideoViewActivity.class);
                // Lets startActivity succeed even when mContext is not an Activity context.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // seq, user_id and user_name are captured from this bind. Each bind installs a new
                // listener, so a recycled holder sends its current row's values.
                intent.putExtra("seq", seq);                //시퀀스번호
                intent.putExtra("user_id",user_id);         //등록자ID
                intent.putExtra("user_name", user_name);        //회원이름
                intent.putExtra("user_sex", superApp.searchSex);        //회원성별
                intent.putExtra("view_type", "MVV");
                mContext.startActivity(intent);

            }
        });
        holder.my_view_video_image.requestLayout();
    }

}
