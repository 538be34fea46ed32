/*
 * Shows a user ranking list, each row with a profile image, a rank number, a rating bar and an
 * HTML-styled summary line, and opens UserProfileActivity for that user when a row is tapped.
 * Binding first picks an image file name by falling back from user_img to cam_user_img to
 * talk_user_img. It then loads either a remote crop thumbnail or a sex-based drawable. The rank
 * number is derived from the row position, so it reflects the order of the caller's list.
 */
package com.mibevo.camandchat.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.mibevo.camandchat.R;
import com.mibevo.camandchat.TopApplication;
import com.mibevo.camandchat.util.DLog;
import com.mibevo.camandchat.util.Util;
import com.mibevo.camandchat.view.UserProfileActivity;
import com.flyco.labelview.LabelView;

import hyogeun.github.com.colorratingbarlib.ColorRatingBar;

import java.util.ArrayList;
import java.util.HashMap;

public class RankingAdapter extends RecyclerView.Adapter<RankingAdapter.ViewHolder> {
    private static final String DEBUG_TAG = "##RankingAdapter";
    Context mContext = null;
    /**
     * Kept by reference from the caller; size and order come straight from it.
     */
    ArrayList<HashMap> dataList;
    TopApplication superApp = null;

    public RankingAdapter(Context context, ArrayList<HashMap> list) {
        mContext = context;
        dataList = list;
        superApp = (TopApplication)context.getApplicationContext();
    }

    public class ViewHolder extends RecyclerView.ViewHolder{
        ColorRatingBar ranking_score;
        TextView ranking_tv_user;
        ImageView ranking_image_view;
        LabelView ranking_num;
        View itemView;

        public ViewHolder(View itemView) {
            super(itemView);

            ranking_score = (ColorRatingBar) itemView.findViewById(R.id.ranking_score);
            ranking_tv_user = (TextView) itemView.findViewById(R.id.ranking_tv_user);
            ranking_image_view = (ImageView) itemView.findViewById(R.id.ranking_image_view);
            ranking_num = (LabelView) itemView.findViewById(R.id.ranking_num) ;
            this.itemView = itemView;
        }

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ranking_list_item , null);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final HashMap rank = dataList.get(position);
        String user_img = Util.trim(rank.get("user_img"));
        String talk_user_img = Util.trim(rank.get("talk_user_img"));
        String cam_user_img = Util.trim(rank.get("cam_user_img"));
        String user_name = rank.get("user_name") + "";
        // The name is passed through the application's FILTER, then every ASCII letter is masked,
        // so "Amy" is shown as "***".
        user_name = Util.filterText(superApp.FILTER , user_name).replaceAll("[A-Za-z]", "*");
        String user_status = rank.get("user_status") + "";
        final String user_id = rank.get("user_id") + "";
        final String user_sex = rank.get("user_sex") + "";
        String user_area = Util.trim( rank.get("user_area") + "" );
        final String user_age = rank.get("user_age") + "";
        final String user_score = rank.get("user_score") + "";
        final String good_cnt = rank.get("good_cnt") + "";


        //상세 이미지
        if( "".equals(user_img) ){
            if( !"".equals(cam_user_img) ) {
                user_img = cam_user_img;
            } else {
                user_img = talk_user_img;
            }
        }
        // The path points at the "crop_" prefixed thumbnail under the user's folder. It is built
        // even when user_img is empty, but only the non-empty branch loads it.
        String profile_url = "http://media-host.example:8080/upload/talk/" + user_id + "/" + "thum/crop_" + user_img;
        RequestOptions options = new RequestOptions();
        // The placeholder is the woman drawable in both branches; only the error image below
        // follows user_sex.
        options.placeholder(R.drawable.woman);
        if( "".equals(user_img)){
            // Unlike the video list, the choice here uses the item's own user_sex: "여" selects
            // woman, and anything else selects man.
            if("여".equals(user_sex)){
                Glide.with(mContext)
                        .load(R.drawable.woman)
                        .fitCenter().into(holder.ranking_image_view);
            } else {
                Glide.with(mContext)
                        .load(R.drawable.man)
                        .fitCenter().into(holder.ranking_image_view);
            }
        } else {
            if("여".equals(user_sex)){
                Glide.with(mContext)
                        .load(profile_url)
                        .apply(options.error(R.drawable.woman))
                        .fitCenter().into(holder.ranking_image_view);
            } else {
                Glide.with(mContext)
                        .load(profile_url)
                        .apply(options.error(R.drawable.man))
                        .fitCenter().into(holder.ranking_image_view);
            }
        }
        // The rank is the position plus one, so position 0 shows "1".
        holder.ranking_num.setText(""+(position + 1 ) );
        // The score string is parsed into a float rating, so "4.5" fills four and a half units of
        // the bar.
        holder.ranking_score.setRating( Float.parseFloat(user_score) );

        //tv_user 상세 정보 동적으로 표시한다.
        holder.ranking_tv_user.setText( Html.fromHtml("💗 " + good_cnt + "점, " + user_name + ", "+ user_age + ", "+"<font color='#FF5E00'>" + user_sex + "</font>"));


        // The whole row opens the profile, passing user_id and the fixed img_type "profile".
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DLog.d(DEBUG_TAG ,"## OnClick itemView");
                Intent intent = new Intent(mContext , UserProfileActivity.class);
                intent.putExtra("user_id", user_id );
                intent.putExtra("img_type","profile");
                mContext.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }
}
