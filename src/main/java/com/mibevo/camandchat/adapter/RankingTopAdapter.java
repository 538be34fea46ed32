/*
 * Feeds a SliderViewAdapter with one page per ranked user, each page built from a HashMap in the
 * list passed to the constructor. onBindViewHolder reads the map's string fields and masks the
 * display name. It then fills the info line, the star rating and a 1-based rank label, and picks
 * one large photo and up to three small thumbnails from the user_img, talk_user_img and
 * cam_user_img file names. Each remote image URL is the application's user_img_thum prefix, the
 * user id, "/thum/crop_" and the file name; Glide loads it and falls back to a gender-based
 * drawable. Tapping a page opens UserProfileActivity for that user.
 */
package com.mibevo.camandchat.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.mibevo.camandchat.R;
import com.mibevo.camandchat.TopApplication;
import com.mibevo.camandchat.util.DLog;
import com.mibevo.camandchat.util.Util;
import com.mibevo.camandchat.view.UserProfileActivity;
import com.flyco.labelview.LabelView;
import com.smarteist.autoimageslider.SliderViewAdapter;

import hyogeun.github.com.colorratingbarlib.ColorRatingBar;

import java.util.ArrayList;
import java.util.HashMap;

public class RankingTopAdapter extends SliderViewAdapter<RankingTopAdapter.ViewHolder> {
    private static final String DEBUG_TAG = "##RankingTopAdapter";
    /**
     * Application object cast from the constructor's context; it supplies FILTER for name
     * filtering and the user_img_thum URL prefix.
     */
    TopApplication superApp = null;
    Context mContext;
    /**
     * Read by index in onBindViewHolder and sized by getCount; the adapter holds the caller's list
     * itself, not a copy.
     */
    ArrayList<HashMap> dataList;

    public RankingTopAdapter(Context context, ArrayList<HashMap> sliderDataArrayList) {
        this.mContext = context;
        this.dataList = sliderDataArrayList;
        superApp = (TopApplication) context.getApplicationContext();
    }

    @Override
    public RankingTopAdapter.ViewHolder onCreateViewHolder(ViewGroup parent) {
        View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.ranking_top_list_item, null);
        return new ViewHolder(inflate);
    }

    @Override
    public void onBindViewHolder(RankingTopAdapter.ViewHolder viewHolder, int position) {

        HashMap top = dataList.get(position);

        final String user_img = Util.trim(top.get("user_img"));
        final String talk_img = Util.trim(top.get("talk_user_img"));
        final String cam_img = Util.trim(top.get("cam_user_img"));

        DLog.d(DEBUG_TAG, "## user_img : " + user_img);

        // Counts how many of the three photo names are non-empty, from 0 to 3; this count alone
        // decides which thumbnail views are shown further down.
        int img_cnt = 0;

        if(!"".equals(user_img)) {
            img_cnt++;
        }

        if(!"".equals(talk_img)) {
            img_cnt++;
        }

        if(!"".equals(cam_img)) {
            img_cnt++;
        }

        // String concatenation turns a missing key into the text "null" instead of throwing, so
        // these fields are never null.
        String user_nm = "" + top.get("user_name");
        user_nm = Util.filterText(superApp.FILTER, user_nm);
        // Every Latin letter becomes "*" after filtering, so "Mina7" shows as "****7"; Hangul and
        // digits are kept.
        user_nm = user_nm.replaceAll("[A-Za-z]", "*");
        final String user_status = "" + top.get("user_status");
        final String user_id = "" + top.get("user_id");

        final String user_sex = "" + top.get("user_sex");
        String user_area = Util.trim("" + top.get("user_area"));
        final String user_age = "" + top.get("user_age");
        String user_score = "" + top.get("user_score");
        String good_cnt = "" + top.get("good_cnt");

        viewHolder.top_user_info.setText("\uD83D\uDC97 " + good_cnt + ", " + user_nm + ", " + user_age);
        viewHolder.top_user_info.setTextColor(Color.WHITE);

        viewHolder.top_user_score.setNumStars(5);
        // user_score must parse as a float: a missing key gives the string "null", for which
        // Float.parseFloat throws NumberFormatException. With 5 stars, a score of 3.5 fills three
        // and a half.
        viewHolder.top_user_score.setRating(Float.parseFloat(user_score));

        // The rank label is position plus one, so the first page shows 1.
        viewHolder.top_ranking_num.setText("" + (position + 1));

        RequestOptions requestOptions = new RequestOptions();
        requestOptions.placeholder(R.drawable.woman);

        // Main photo preference is user_img, then cam_img, then talk_img; with only the talk and
        // cam files set, the cam file is used. If all three are empty, img_file stays "".
        String img_file = "";

        if(!"".equals(user_img)) {
            img_file = user_img;
        } else {
            if(!"".equals(cam_img)) {
                img_file = cam_img;
            } else {
                img_file = talk_img;
            }
        }

        // With no file at all, the local woman or man drawable is shown directly, chosen by
        // whether user_sex equals "여".
        if("".equals(img_file)){
            if("여".equals(user_sex)) {
                Glide.with(mContext)
                        .load(R.drawable.woman)
                        .fitCenter()
                        .into(viewHolder.top_image_slider);
            } else {
                Glide.with(mContext)
                        .load(R.drawable.man)
                        .fitCenter()
                        .into(viewHolder.top_image_slider);
            }
        }else{
            // Remote thumbnail path, for example prefix + "u1" + "/thum/crop_" + "a.jpg"; errorOf
            // swaps in the same gender drawable if the load fails.
            String img = superApp.user_img_thum + user_id + "/thum/crop_"+img_file;

            if("여".equals(user_sex)) {
                Glide.with(mContext)
                        .load(img)
                        .apply(RequestOptions.errorOf(R.drawable.woman))
                        .fitCenter()
                        .into(viewHolder.top_image_slider);
            } else {
                Glide.with(mContext)
                        .load(img)
                        .apply(RequestOptions.errorOf(R.drawable.man))
                        .fitCenter()
                        .into(viewHolder.top_image_slider);
            }
        }

        // All three photos present: the thumbnails show them in the order user, talk, cam, unlike
        // the main photo's user, cam, talk preference.
        if(img_cnt == 3) {
            viewHolder.top_user_image_one.setVisibility(View.VISIBLE);
            viewHolder.top_user_image_two.setVisibility(View.VISIBLE);
            viewHolder.top_user_image_three.setVisibility(View.VISIBLE);

            String img1 = superApp.user_img_thum + user_id + "/thum/crop_"+user_img;

            Glide.with(mContext)
                    .load(img1)
                    .fitCenter()
                    .into(viewHolder.top_user_image_one);

            String img2 = superApp.user_img_thum + user_id + "/thum/crop_"+talk_img;

            Glide.with(mContext)
                    .load(img2)
                    .fitCenter()
                    .into(viewHolder.top_user_image_two);

            String img3 = superApp.user_img_thum + user_id + "/thum/crop_"+cam_img;

            Glide.with(mContext)
                    .load(img3)
                    .fitCenter()
                    .into(viewHolder.top_user_image_three);
        } else if(img_cnt == 2) {
            // Exactly two photos. If user_img is one of them, it fills the first thumbnail, and
            // whichever of talk or cam is non-empty fills the second. Otherwise talk and cam are
            // both set and fill the first and second. The third view is hidden.
            viewHolder.top_user_image_one.setVisibility(View.VISIBLE);
            viewHolder.top_user_image_two.setVisibility(View.VISIBLE);
            viewHolder.top_user_image_three.setVisibility(View.GONE);

            if(!"".equals(user_img)) {
                img_file = user_img;

                String img = superApp.user_img_thum + user_id + "/thum/crop_"+img_file;

                Glide.with(mContext)
                        .load(img)
                        .fitCenter()
                        .into(viewHolder.top_user_image_one);

                if(!"".equals(talk_img)) {
                    DLog.d(DEBUG_TAG, "## talk_img : " + talk_img);
                    img_file = talk_img;

                    img = superApp.user_img_thum + user_id + "/thum/crop_"+img_file;

                    Glide.with(mContext)
                            .load(img)
                            .fitCenter()
                            .into(viewHolder.top_user_image_two);
                }

                if(!"".equals(cam_img)) {
                    DLog.d(DEBUG_TAG, "## cam_img : " + cam_img);
                    img_file = cam_img;

                    img = superApp.user_img_thum + user_id + "/thum/crop_"+img_file;

                    Glide.with(mContext)
                            .load(img)
                            .fitCenter()
                            .into(viewHolder.top_user_image_two);
                }
            } else {
                img_file = talk_img;

                String img = superApp.user_img_thum + user_id + "/thum/crop_"+img_file;

                Glide.with(mContext)
                        .load(img)
                        .fitCenter()
                        .into(viewHolder.top_user_image_one);

                img_file = cam_img;

                img = superApp.user_img_thum + user_id + "/thum/crop_"+img_file;

                Glide.with(mContext)
                        .load(img)
                        .fitCenter()
                        .into(viewHolder.top_user_image_two);
            }
        } else if(img_cnt == 1){
            // Exactly one photo: only one of the three ifs below can run, so the single present
            // file lands in the first thumbnail.
            viewHolder.top_user_image_one.setVisibility(View.VISIBLE);
            viewHolder.top_user_image_two.setVisibility(View.GONE);
            viewHolder.top_user_image_three.setVisibility(View.GONE);

            if(!"".equals(user_img)) {
                img_file = user_img;

                String img = superApp.user_img_thum + user_id + "/thum/crop_"+img_file;

                Glide.with(mContext)
                        .load(img)
                        .fitCenter()
                        .into(viewHolder.top_user_image_one);
            }

            if(!"".equals(talk_img)) {
                DLog.d(DEBUG_TAG, "## talk_img : " + talk_img);
                img_file = talk_img;

                String img = superApp.user_img_thum + user_id + "/thum/crop_"+img_file;

                Glide.with(mContext)
                        .load(img)
                        .fitCenter()
                        .into(viewHolder.top_user_image_one);
            }

            if(!"".equals(cam_img)) {
                DLog.d(DEBUG_TAG, "## cam_img : " + cam_img);
                img_file = cam_img;

                String img = superApp.user_img_thum + user_id + "/thum/crop_"+img_file;

                Glide.with(mContext)
                        .load(img)
                        .fitCenter()
                        .into(viewHolder.top_user_image_one);
            }
        } else{
            // No photos: all thumbnail views are hidden. Each branch sets all three visibilities,
            // so nothing depends on what an earlier bind of this holder left behind.
            viewHolder.top_user_image_one.setVisibility(View.GONE);
            viewHolder.top_user_image_two.setVisibility(View.GONE);
            viewHolder.top_user_image_three.setVisibility(View.GONE);
        }

        // user_id is captured as final, so the listener opens the profile of the user bound here
        // and passes img_type "profile".
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, UserProfileActivity.class);
                intent.putExtra("user_id", user_id);
                intent.putExtra("img_type", "profile");
                mContext.startActivity(intent);
            }
        });
    }

    @Override
    public int getCount() {
        // One slider page per map in the list.
        return dataList.size();
    }

    /**
     * Caches the page's views, looked up once by id when the page layout is inflated. itemView is
     * kept because onBindViewHolder attaches the click listener to it.
     */
    public class ViewHolder extends SliderViewAdapter.ViewHolder {

        View itemView;
        ImageView top_image_slider, top_user_image_one, top_user_image_two, top_user_image_three;
        TextView top_user_info;
        ColorRatingBar top_user_score;
        LabelView top_ranking_num;

        public ViewHolder(View itemView) {
            super(itemView);
            top_image_slider = itemView.findViewById(R.id.top_image_slider);
            top_user_image_one = itemView.findViewById(R.id.top_user_image_one);
            top_user_image_two = itemView.findViewById(R.id.top_user_image_two);
            top_user_image_three = itemView.findViewById(R.id.top_user_image_three);
            top_user_info = itemView.findViewById(R.id.top_user_info);
            top_user_score = itemView.findViewById(R.id.top_user_score);
            top_ranking_num = itemView.findViewById(R.id.top_ranking_num);
            this.itemView = itemView;
        }
    }

}
