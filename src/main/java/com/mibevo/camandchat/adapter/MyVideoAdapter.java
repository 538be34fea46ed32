/*
 * Shows the signed-in user's uploaded videos in a paged list, with thumbnails, masked titles,
 * price and view counts, and a delete tick box on each row. DIFF_CALLBACK matches rows by seq so
 * the paging library can diff pages of HashMaps. Each bind picks a thumbnail source from the row's
 * thumbnail field and the searchSex setting in TopApplication. A tap on the image opens
 * VideoViewActivity, and ticks are recorded in checkList, which the caller reads through
 * getCheckList.
 */
package com.mibevo.camandchat.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.paging.PagedListAdapter;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.mibevo.camandchat.R;
import com.mibevo.camandchat.TopApplication;
import com.mibevo.camandchat.util.DLog;
import com.mibevo.camandchat.util.OnSingleClickListener;
import com.mibevo.camandchat.util.Util;
import com.mibevo.camandchat.view.VideoViewActivity;
import com.flyco.labelview.LabelView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

public class MyVideoAdapter extends PagedListAdapter<HashMap, MyVideoAdapter.ViewHolder> {

    private static final String DEBUG_TAG = "##MyVideoAdapter";
    private TopApplication superApp;
    private Context mContext;
    /**
     * Holds the seq values of rows ticked for deletion. Keeping them outside the views lets ticks
     * survive recycling.
     */
    private ArrayList<String> checkList;

    /**
     * Identity is the seq value, compared null-safely. Contents are equal only when both maps hold
     * the same keys and values.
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

    public MyVideoAdapter(Context context) {
        super(DIFF_CALLBACK);
        this.superApp = (TopApplication) context.getApplicationContext();
        this.mContext = context;
        this.checkList = new ArrayList<String>();
        DLog.d(DEBUG_TAG, "## MyVideoAdapter");
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.my_video_list_item , null);
        ViewHolder holder = new ViewHolder(v);
        return holder;
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, int i) {

        final HashMap dataIte = (HashMap) getItem(i);

        final String  seq       = Util.trim(dataIte.get("seq"));
        final String  user_id   = Util.trim(dataIte.get("user_id"));
        final String  user_name = Util.trim(dataIte.get("user_name"));
        final String  thumbnail = Util.trim(dataIte.get("thumbnail"));

        // The title goes through the app's word filter, is cut by subStringBytes with a limit of
        // 17, and then has each ASCII letter turned into an asterisk. For example, a cut result of
        // "Hi 123" becomes "** 123".
        String  video_title = Util.trim(dataIte.get("video_title"));
        video_title = Util.filterText(superApp.FILTER,video_title);
        video_title = Util.subStringBytes(video_title,17).replaceAll("[A-Za-z]","*");
        // Concatenation turns a missing key into the text "null" in the price and count lines.
        String  video_price = ""+dataIte.get("video_price");
        String  view_cnt = ""+dataIte.get("view_cnt");
        String  good_cnt = ""+dataIte.get("good_cnt");

        // The like count is shown after a fixed symbol on the label.
        holder.my_video_lv_good.setText("\uD83D\uDC97 "+good_cnt);
        // An empty thumbnail loads a bundled default image scaled to fit. Otherwise the remote
        // file under the row owner's folder is loaded and center-cropped, with the same default as
        // placeholder and error image. The default depends on searchSex: the exact value 여 selects
        // the woman drawable, and anything else selects the man drawable.
        if("".equals(thumbnail)){
            if("여".equals(superApp.searchSex)){
                Glide.with(mContext)
                        .load(R.drawable.woman)     //리소스 또는 이미지 주소
                        .fitCenter()
                        .into(holder.my_video_image);
            }else{
                Glide.with(mContext)
                        .load(R.drawable.man)   //리소스 또는 이미지 주소
                        .fitCenter()
                        .into(holder.my_video_image);
            }
        }else{
            String imgUrl   = "http://media.example:8080/upload/movie/"+user_id+"/"+thumbnail;
            if("여".equals(superApp.searchSex)){
                Glide.with(mContext)
                        .load(imgUrl)
                        .placeholder(R.drawable.woman)
                        .error(R.drawable.woman)
                        .centerCrop()
                        .into(holder.my_video_image);
            }else{
                Glide.with(mContext)
                        .load(imgUrl)
                        .placeholder(R.drawable.man)
                        .error(R.drawable.man)
                        .centerCrop()
                        .into(holder.my_video_image);
            }
        }

        // For example, price 100 and 5 views give "100P, view:5".
        holder.my_video_price.setText(video_price+"P, "+"view:"+view_cnt);
        holder.my_video_info.setText(video_title);

        DLog.d(DEBUG_TAG, "## seq : " + seq);
        // Replaced on each bind so that seq, user_id and user_name belong to the row shown.
        // view_type is always MV here, and user_sex comes from searchSex rather than from the row.
        // NEW_TASK allows the start from a non-Activity context.
        holder.my_video_image.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                Intent intent = new Intent(mContext, VideoViewActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("seq", seq);
                intent.putExtra("user_id",user_id);
                intent.putExtra("user_name", user_name);
                intent.putExtra("user_sex", superApp.searchSex);
                intent.putExtra("view_type", "MV");
                mContext.startActivity(intent);
            }
        });

        // Restores the tick from checkList before attaching the listener, so recycled rows do not
        // carry over a tick. onClick then sees the already toggled state and adds or removes this
        // row's seq.
        holder.my_video_delete_checkbox.setChecked(checkList.contains(seq));
        holder.my_video_delete_checkbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckBox cb = (CheckBox) view;
                if(cb.isChecked()) {
                    checkList.add(seq);
                }else {
                    checkList.remove(seq);
                }
            }
        });

        holder.my_video_image.requestLayout();

    }

    /**
     * Caches the row's views, found once per inflated row. This includes the third-party LabelView
     * that shows the like count.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView    my_video_info,my_video_price ;
        ImageView my_video_image;
        LabelView my_video_lv_good;
        CheckBox    my_video_delete_checkbox;

        public ViewHolder(View itemView) {
            super(itemView);
            this.my_video_info                  = (TextView) itemView.findViewById(R.id.my_video_info);
            this.my_video_price                 = (TextView)itemView.findViewById(R.id.my_video_price);
            this.my_video_image                 = (ImageView) itemView.findViewById(R.id.my_video_image);
            this.my_video_lv_good               = (LabelView)itemView.findViewById(R.id.my_video_lv_good);

            this.my_video_delete_checkbox      = (CheckBox)ViewHolder.this.itemView.findViewById(R.id.my_video_delete_checkbox);
        }
    }


    /**
     * Returns the live list itself. The caller sees current ticks, and edits to the list change
     * the ticks shown on the next bind.
     */
    public ArrayList getCheckList() {return this.checkList;}


}
