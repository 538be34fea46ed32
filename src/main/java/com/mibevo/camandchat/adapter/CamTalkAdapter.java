/*
 * Binds paged rows of server data, each a HashMap keyed by strings such as user_id, user_name and
 * status, into list cards with a thumbnail, a status label, name, age and badges. DIFF_CALLBACK
 * lets the paging adapter match rows by user_id and redraw only rows whose maps changed.
 * onBindViewHolder reads a row, masks and shortens its text, picks a thumbnail source, and sets a
 * click handler that either shows a toast or opens CamCallActivity for that user. Binding also
 * writes the owning CamTalkFragment's quick_cnt view, so the fragment must have that view set
 * before rows bind.
 */
package com.mibevo.camandchat.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.paging.PagedListAdapter;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestOptions;
import com.mibevo.camandchat.R;
import com.mibevo.camandchat.TopApplication;
import com.mibevo.camandchat.fragment.CamTalkFragment;
import com.mibevo.camandchat.util.DLog;
import com.mibevo.camandchat.util.OnSingleClickListener;
import com.mibevo.camandchat.util.Util;
import com.mibevo.camandchat.view.CamCallActivity;
import com.flyco.labelview.LabelView;

import java.util.HashMap;
import java.util.Objects;

import jp.wasabeef.glide.transformations.BlurTransformation;

/**
 * Rows are raw HashMaps, so every value is read by key and turned into a String, either with
 * Util.trim or by concatenation with "", which gives the text "null" for a missing key.
 */
public class CamTalkAdapter extends PagedListAdapter<HashMap, CamTalkAdapter.ViewHolder> {
    private static final String DEBUG_TAG = "##CamTalkAdapter";

    /**
     * Application object; its FILTER, myUserId and myUserSex are read on every bind and click.
     */
    private TopApplication superApp;

    private Context mContext;
    /**
     * Only its quick_cnt view is used, to show the count taken from the row at position 1.
     */
    private CamTalkFragment mFragment;

    public CamTalkAdapter(Context context, CamTalkFragment fragment) {
        super(DIFF_CALLBACK);
        superApp = (TopApplication) context.getApplicationContext();
        mContext = context;
        mFragment = fragment;
        DLog.d(DEBUG_TAG ,"## CamTalkAdapter");
    }

    /**
     * Shared by all instances. areItemsTheSame treats rows with equal user_id values (two nulls
     * count as equal) as the same row, and areContentsTheSame compares whole maps, so any changed
     * value rebinds that row.
     */
    public static DiffUtil.ItemCallback<HashMap> DIFF_CALLBACK =
            new DiffUtil.ItemCallback<HashMap>() {
                @Override
                public boolean areItemsTheSame(HashMap oldItem, HashMap newItem) {
                    return Objects.equals(oldItem.get("user_id"), newItem.get("user_id"));
                }

                @Override
                public boolean areContentsTheSame(HashMap oldItem, HashMap newItem) {
                    return oldItem.equals(newItem);
                }
            };

    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cam_talk_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // getItem returns the row at this position from the current paged list.
        HashMap map = getItem(position);
        String user_id;
        String user_name = "";
        String user_sex;
        String file_name = "";
        String user_photo = "";
        String talk_img_url = "";
        String contents = "";
        String user_age = "";
        String sms_auth = "";
        String good_cnt = "";

        String status;

        file_name = Util.trim(map.get("file_name"));
        user_photo = Util.trim(map.get("user_photo"));
        contents = Util.trim(map.get("contents"));
        // Text goes through the app filter, then a length cut, then Latin-letter masking, in that
        // order; if the first two steps leave "hi 123" unchanged, it ends as "** 123".
        contents = Util.filterText(superApp.FILTER, contents);
        // The limit passed to Util.subStringBytes is 8*2+1 = 17.
        contents = Util.subStringBytes(contents, 8*2+1);
        contents = contents.replaceAll("[A-Za-z]", "*");

        // user_id is assigned only once, so the click listener below can capture it.
        user_id = "" + map.get("user_id");
        user_name = Util.trim(map.get("user_name"));
        // the call screen gets the name before filtering
        String scr_user_name = user_name;
        user_name = Util.filterText(superApp.FILTER, user_name);
        // The name limit is 7*2 = 14, a little shorter than the 17 used for contents.
        user_name = Util.subStringBytes(user_name, 7*2);
        user_name = user_name.replaceAll("[A-Za-z]", "*");
        user_sex = "" + map.get("user_sex");
        user_age = "" + map.get("user_age");
        sms_auth = "" + map.get("sms_auth");

        // Only the row at position 1 updates the fragment's counter, so the count shown is that
        // row's all_user_cnt, refreshed each time that row is bound.
        if( position == 1 ) {
            String all_user_cnt = "" + map.get("all_user_cnt");
            mFragment.quick_cnt.setText("연결가능 : " + all_user_cnt);
        }

        // The image source falls back in order: file_name, then user_photo, then viiew_no_image,
        // then a local drawable chosen by sex.
        if( "".equals(file_name) && !"".equals(user_photo) ) {
            file_name = user_photo;
        }

        if( "".equals(file_name) ) {
            file_name = Util.trim(map.get("viiew_no_image"));

            if( "".equals(file_name) ) {
                // With no image at all, the status badge is hidden and a local drawable is used:
                // "여" gives the woman drawable, and any other value, including "null", gives the
                // man drawable.
                holder.tv_image_status.setVisibility(View.GONE);

                if( "여".equals(user_sex) ) {
                    Glide.with(mContext).load(R.drawable.woman).fitCenter().into(holder.tv_image);
                } else {
                    Glide.with(mContext).load(R.drawable.man).fitCenter().into(holder.tv_image);
                }
            } else {
                // A viiew_no_image file is shown center-cropped and then blurred with radius 40,
                // with tv_image_status visible; on a load error the drawable for the row's sex is
                // shown instead.
                holder.tv_image_status.setVisibility(View.VISIBLE);

                talk_img_url = "http://talk-server.example:8080/upload/talk/" + user_id + "/thum/thum_" + file_name;

                DLog.d(DEBUG_TAG, "## talk_img_url : " + talk_img_url);

                MultiTransformation multi = new MultiTransformation<Bitmap>(
                        new CenterCrop(),
                        new BlurTransformation(40) );

                if( "여".equals(user_sex) ) {
                    Glide.with(mContext)
                        .asBitmap()
                        .load(talk_img_url)
                        .apply(RequestOptions.errorOf(R.drawable.woman))
                        .apply(RequestOptions.bitmapTransform(multi))
                        .into(holder.tv_image);
                } else {
                    Glide.with(mContext)
                        .asBitmap()
                        .load(talk_img_url)
                        .apply(RequestOptions.errorOf(R.drawable.man))
                        .apply(RequestOptions.bitmapTransform(multi))
                        .into(holder.tv_image);
                }
            }
        } else {
            // A real file_name or user_photo is loaded sharp with center crop, with the drawable
            // for the row's sex shown while loading and on error, and the status badge hidden.
            holder.tv_image_status.setVisibility(View.GONE);

            if( "여".equals(user_sex) ) {
                talk_img_url = "http://talk-server.example:8080/upload/talk/" + user_id + "/thum/thum_" + file_name;

                Glide.with(mContext)
                        .load(talk_img_url)
                        .placeholder(R.drawable.woman)
                        .error(R.drawable.woman)
                        .centerCrop()
                        .into(holder.tv_image);
            } else {
                talk_img_url = "http://talk-server.example:8080/upload/talk/" + user_id + "/thum/thum_" + file_name;

                Glide.with(mContext)
                        .load(talk_img_url)
                        .placeholder(R.drawable.man)
                        .error(R.drawable.man)
                        .centerCrop()
                        .into(holder.tv_image);
            }
        }

        status = Util.trim(map.get("status"));

        // Only "N" counts as available; any other value, including an empty or missing status,
        // shows the busy label.
        if( "N".equals(status) ) {
            holder.tv_cam_status.setText(Html.fromHtml("<font color='#F361DC'>영상채팅가능</font>"));
        } else {
            holder.tv_cam_status.setText(Html.fromHtml("<font color='#2F9D27'>영상채팅중</font>"));
        }

        if( "여".equals(user_sex) ) {
            // htmlEncode escapes server text before it is wrapped in font markup, so a < or & in a
            // name shows as text instead of being parsed by Html.fromHtml.
            holder.tv_content.setText(Html.fromHtml("<font color='#FF5A5A'>"+TextUtils.htmlEncode(contents)+"</font>"));

            holder.tv_name.setText(Html.fromHtml("<font color='#5586EB'>"+TextUtils.htmlEncode(user_name)+"</font>"));

            holder.tv_title.setText(Html.fromHtml("<font color='#5586EB'>" + "\u2640" + TextUtils.htmlEncode(user_age) + "</font>"));
        } else {
            holder.tv_content.setText(Html.fromHtml("<font color='#6A65FD'>"+TextUtils.htmlEncode(contents)+"</font>"));

            holder.tv_name.setText(Html.fromHtml("<font color='#5586EB'>"+TextUtils.htmlEncode(user_name)+"</font>"));

            holder.tv_title.setText(Html.fromHtml("<font color='#5586EB'>" + "\u26A8" + TextUtils.htmlEncode(user_age) + "</font>"));
        }

        // The checks run in order: own user_id first, then status "N", then a sex different from
        // myUserSex; only a row that passes all three starts a call.
        holder.tv_image.setOnClickListener(new OnSingleClickListener(){
            @Override
            public void onSingleClick(View v) {
                if( superApp.myUserId.equals(user_id) ) {
                    Toast.makeText(mContext, "본인입니다", Toast.LENGTH_SHORT).show();
                } else {
                    if( "N".equals(status) ) {
                        if( superApp.myUserSex.equals(user_sex) ) {
                            Toast.makeText(mContext, "같은 성별은 영상채팅이 불가능 합니다!!", Toast.LENGTH_SHORT).show();
                        } else {
                            Intent camCallIntent = new Intent(mContext, CamCallActivity.class);
                            // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when mContext is
                            // not an Activity.
                            camCallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            camCallIntent.putExtra("to_user_id", user_id);
                            camCallIntent.putExtra("to_user_name", scr_user_name);
                            mContext.startActivity(camCallIntent);
                        }
                    } else {
                        Toast.makeText(mContext, "영상채팅중입니다", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        good_cnt = "" + map.get("good_cnt");
        // The label appears only when sms_auth is "Y". Setting GONE otherwise matters because a
        // recycled holder keeps the previous row's visibility.
        if( "Y".equals(sms_auth) ) {
            holder.img_lv_auth.setVisibility(View.VISIBLE);
            holder.img_lv_auth.setText("인증회원");
        } else {
            holder.img_lv_auth.setVisibility(View.GONE);
        }
        // good_cnt is shown as-is, so a missing key shows "null".
        holder.img_lv_hit.setText("\uD83D\uDC97 " + good_cnt);

        holder.tv_image.requestLayout();
    }

    /**
     * Looks up each view of cam_talk_list_item once per inflation, so each bind reuses the
     * references.
     */
    public class ViewHolder extends RecyclerView.ViewHolder{
        TextView tv_title;
        TextView tv_name;
        ImageView tv_image;
        TextView tv_cam_status;
        TextView tv_image_status;
        TextView tv_content;
        LabelView img_lv_auth;
        LabelView img_lv_hit;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tv_title = itemView.findViewById(R.id.img_tv_title);
            tv_name = itemView.findViewById(R.id.img_tv_name);
            tv_image = itemView.findViewById(R.id.img_tv_imageView);
            tv_cam_status = itemView.findViewById(R.id.img_tv_cam_status);
            tv_image_status = itemView.findViewById(R.id.img_tv_image_status);
            tv_content = itemView.findViewById(R.id.img_tv_content);
            img_lv_auth = itemView.findViewById(R.id.img_lv_auth);
            img_lv_hit = itemView.findViewById(R.id.img_lv_hit);
        }
    }
}
