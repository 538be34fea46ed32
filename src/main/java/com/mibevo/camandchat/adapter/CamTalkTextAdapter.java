/*
 * Binds paged rows of server data, each a HashMap of strings, into list entries with a round
 * thumbnail, an optional second user image, text, a relative time and a message button.
 * DIFF_CALLBACK matches rows by user_id and compares whole maps to decide which rows to redraw.
 * onBindViewHolder masks the text, turns the days and times fields into a relative-age label,
 * loads images with Glide, and sets click handlers. The images open PhotoViewActivity for users
 * whose myInappCount is above zero, and the button opens CamCallActivity under the same checks
 * CamTalkAdapter uses. Binding also writes the fragment's quick_cnt from the row at position 1.
 */
package com.mibevo.camandchat.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.paging.PagedListAdapter;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.mibevo.camandchat.R;
import com.mibevo.camandchat.TopApplication;
import com.mibevo.camandchat.fragment.CamTalkTextFragment;
import com.mibevo.camandchat.util.DLog;
import com.mibevo.camandchat.util.OnSingleClickListener;
import com.mibevo.camandchat.util.Util;
import com.mibevo.camandchat.view.CamCallActivity;
import com.mibevo.camandchat.view.PhotoViewActivity;

import java.util.HashMap;
import java.util.Objects;

public class CamTalkTextAdapter  extends PagedListAdapter<HashMap, CamTalkTextAdapter.ViewHolder> {
    private static final String DEBUG_TAG = "##CamTalkTextAdapter";

    /**
     * Application object; FILTER, myUserId, myUserSex and myInappCount are read from it during
     * binds and on clicks.
     */
    private TopApplication superApp;

    /**
     * Image clicks cast this to Activity to set the transition, so the adapter should be built
     * with an Activity context.
     */
    private Context mContext;
    private CamTalkTextFragment mFragment;

    public CamTalkTextAdapter(Context context, CamTalkTextFragment fragment) {
        super(DIFF_CALLBACK);
        superApp = (TopApplication) context.getApplicationContext();
        mContext = context;
        mFragment = fragment;
        DLog.d(DEBUG_TAG ,"## CamTalkTextAdapter");
    }

    /**
     * Same rule as the camera list: rows with equal user_id values (two nulls count as equal) are
     * the same row, and rows whose whole maps are equal need no rebind.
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
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cam_talk_text_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        HashMap map = getItem(position);
        String user_id;
        String user_name = "";
        String user_sex;
        String file_name = "";
        String user_image = "";
        String talk_img_url;
        String user_img_url;
        String status = "";
        String user_age = "";
        String days = "";
        String times = "";
        String[] arrTime = {};

        Util.trim(map.get("inapp_cnt"));

        String contents = Util.trim(map.get("contents"));
        file_name = Util.trim(map.get("file_name"));
        user_image = Util.trim(map.get("user_image"));
        contents = Util.filterText(superApp.FILTER, contents);
        // Contents are filtered and then every Latin letter becomes *, with no length cut, unlike
        // the name.
        contents = contents.replaceAll("[A-Za-z]", "*");

        user_id = "" + map.get("user_id");
        user_name = Util.trim(map.get("user_name"));
        // the call screen gets the name before filtering
        String scr_user_name = user_name;
        user_name = Util.filterText(superApp.FILTER, user_name);
        // The name limit passed to Util.subStringBytes is 12*2+1 = 25.
        user_name = Util.subStringBytes( user_name, 12*2+1 );
        user_name = user_name.replaceAll("[A-Za-z]", "*");
        user_sex = "" + map.get("user_sex");
        user_age = "" + map.get("user_age");
        days = "" + map.get("days");
        times = "" + map.get("times");
        // times is expected as hours:minutes:seconds, and three parts are read from arrTime below,
        // so a value with fewer than three parts fails on indexing.
        arrTime = Util.split(times, ":");

        // As in the camera list, only the row at position 1 updates the fragment's counter.
        if( position == 1 ) {
            String all_user_cnt = "" + map.get("all_user_cnt");
            mFragment.quick_cnt.setText("연결가능 : " + all_user_cnt);
        }

        // days must parse as an integer. For the same day, "00:05:30" gives "05분 30초전", "00:00:12"
        // gives "12초전" and "03:20:00" gives "03시간 20분전"; a days value of 2 gives "2일전". The parts
        // keep their leading zeros because they are used as text.
        if( Integer.valueOf(days) <= 0 ) {
            if( "00".equals(arrTime[0]) && !"00".equals(arrTime[1]) ) {
                times = arrTime[1] + "분 " + arrTime[2] + "초전";
            } else if( "00".equals(arrTime[0]) && "00".equals(arrTime[1]) ) {
                times = arrTime[2] + "초전";
            } else if( !"00".equals(arrTime[0]) ) {
                times = arrTime[0] + "시간 " + arrTime[1] + "분전";
            }
        } else if( Integer.valueOf(days) > 0 ) {
            times = days + "일전";
        }

        // With no file_name the local drawable is shown by sex, and this branch clears any click
        // listener on tv_image.
        if( "".equals(file_name) ) {
            // Clearing matters because a recycled holder may still carry the previous row's photo
            // listener.
            holder.tv_image.setOnClickListener(null);
            if( "여".equals(user_sex) ) {
                Glide.with(mContext).load(R.drawable.woman).error(R.drawable.woman).fitCenter().circleCrop().into(holder.tv_image);
            } else {
                Glide.with(mContext).load(R.drawable.man).error(R.drawable.man).fitCenter().circleCrop().into(holder.tv_image);
            }
        } else {
            // The thumbnail URL joins user_id and file_name under the talk upload path, and the
            // same string is later passed to PhotoViewActivity.
            talk_img_url = "http://talk-server.example:8080/upload/talk/" + user_id + "/thum/thum_" + file_name;

            // The drawable for the row's sex is shown while loading and on error, and the image is
            // fitted and then circle-cropped.
            if( "여".equals(user_sex) ) {
                Glide.with(mContext)
                        .load(talk_img_url)
                        .placeholder(R.drawable.woman)
                        .error(R.drawable.woman)
                        .fitCenter()
                        .circleCrop()
                        .into(holder.tv_image);
            } else {
                Glide.with(mContext)
                        .load(talk_img_url)
                        .placeholder(R.drawable.man)
                        .error(R.drawable.man)
                        .fitCenter()
                        .circleCrop()
                        .into(holder.tv_image);
            }

            // Viewing the photo depends on myInappCount, which must parse as an integer: a value
            // above zero opens PhotoViewActivity with a fade transition, and anything else shows a
            // toast.
            holder.tv_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DLog.d(DEBUG_TAG, "## OnClick iv_image");

                    if( Integer.parseInt(superApp.myInappCount) > 0 ) {
                        Intent photoViewIntent = new Intent(mContext, PhotoViewActivity.class);
                        photoViewIntent.putExtra("user_id", user_id);
                        // The extra named file_name carries the full thumbnail URL, not the bare
                        // file name.
                        photoViewIntent.putExtra("file_name", talk_img_url);
                        mContext.startActivity(photoViewIntent);
                        ((Activity)mContext).overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                    } else {
                        Toast.makeText(mContext, "1회 이상 결제한 유저님만 크게 볼 수 있습니다!!", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        // The second image is shown only when user_image is set; it uses the same URL pattern and
        // the same purchase check on click.
        if( !"".equals(user_image) ) {
            user_img_url = "http://talk-server.example:8080/upload/talk/" + user_id + "/thum/thum_" + user_image;
            holder.tv_user_image.setVisibility(View.VISIBLE);
            Glide.with(mContext).load(user_img_url).fitCenter().circleCrop().into(holder.tv_user_image);

            holder.tv_user_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DLog.d(DEBUG_TAG, "## OnClick iv_image");

                    if( Integer.parseInt(superApp.myInappCount) > 0 ) {
                        Intent photoViewIntent = new Intent(mContext, PhotoViewActivity.class);
                        photoViewIntent.putExtra("user_id", user_id);
                        photoViewIntent.putExtra("file_name", user_img_url);
                        mContext.startActivity(photoViewIntent);
                        ((Activity)mContext).overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                    } else {
                        Toast.makeText(mContext, "1회 이상 결제한 유저님만 크게 볼 수 있습니다!!", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            // Hiding it keeps a recycled holder from showing the previous row's image.
            holder.tv_user_image.setVisibility(View.GONE);
        }

        status = Util.trim(map.get("status"));
        // the raw value decides the click action; status itself becomes the label
        String scr_status = status;

        // status is reassigned here to label markup, so the listener below must use scr_status,
        // because an anonymous class can capture only effectively final variables.
        if( "N".equals(status) ) {
           status = "";
        } else {
            // This markup is appended to tv_info without htmlEncode because it is built here, not
            // taken from the row.
            status = "<font color='#2F9D27'>" + ", 채팅중" + "</font>";
        }

        if( "여".equals(user_sex) ) {
            // setBackground exists from API 16, and Resources.getDrawable(int) without a theme is
            // deprecated from API 22, so each API range uses the call it supports.
            if( Build.VERSION.SDK_INT < 16 ) {
                holder.btn_message.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.round_red_btn));
            } else if( Build.VERSION.SDK_INT < 22 ) {
                holder.btn_message.setBackground(mContext.getResources().getDrawable(R.drawable.round_red_btn));
            } else {
                holder.btn_message.setBackground(ContextCompat.getDrawable(mContext, R.drawable.round_red_btn));
            }

            // Server text is htmlEncoded before the font markup is added, and the name line also
            // carries a sex label and the age.
            holder.tv_title.setText(Html.fromHtml("<font color='#2F9D27'>"+TextUtils.htmlEncode(contents)+"</font>"));

            holder.tv_name.setText(Html.fromHtml("<font color='#FF4848'>"+TextUtils.htmlEncode(user_name)+", 여 "+TextUtils.htmlEncode(user_age)+"</font>"));

            holder.tv_info.setText(Html.fromHtml("<font color='#868686'>"+TextUtils.htmlEncode(times)+"</font> " + status));
        } else {
            // Same version split as above, with the blue background for any sex value other than
            // "여".
            if( Build.VERSION.SDK_INT < 16 ) {
                holder.btn_message.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.round_blue_btn));
            } else if( Build.VERSION.SDK_INT < 22 ) {
                holder.btn_message.setBackground(mContext.getResources().getDrawable(R.drawable.round_blue_btn));
            } else {
                holder.btn_message.setBackground(ContextCompat.getDrawable(mContext, R.drawable.round_blue_btn));
            }

            holder.tv_title.setText(Html.fromHtml("<font color='#2F9D27'>"+TextUtils.htmlEncode(contents)+"</font>"));

            holder.tv_name.setText(Html.fromHtml("<font color='#5586EB'>"+TextUtils.htmlEncode(user_name)+", 남 "+TextUtils.htmlEncode(user_age)+"</font>"));

            holder.tv_info.setText(Html.fromHtml("<font color='#868686'>"+TextUtils.htmlEncode(times)+"</font> " + status));
        }

        // The checks run in order: own user_id, then scr_status "N", then a sex different from
        // myUserSex. Only then does a call start, carrying user_id and the unfiltered
        // scr_user_name.
        holder.btn_message.setOnClickListener(new OnSingleClickListener(){
            @Override
            public void onSingleClick(View v) {
                if( superApp.myUserId.equals(user_id) ) {
                    Toast.makeText(mContext, "본인입니다", Toast.LENGTH_SHORT).show();
                } else {
                    if( "N".equals(scr_status) ) {
                        if( superApp.myUserSex.equals(user_sex) ) {
                            Toast.makeText(mContext, "같은 성별은 영상채팅이 불가능 합니다!!", Toast.LENGTH_SHORT).show();
                        } else {
                            Intent camCallIntent = new Intent(mContext, CamCallActivity.class);
                            // NEW_TASK lets the call screen start even when mContext is not an
                            // Activity.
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

        holder.tv_image.requestLayout();
        holder.tv_user_image.requestLayout();
    }

    /**
     * Looks up the views of cam_talk_text_list_item once per inflation; tv_image and tv_user_image
     * are ImageViews, and btn_message is a LinearLayout used as the button.
     */
    public class ViewHolder extends RecyclerView.ViewHolder{
        TextView tv_title;
        TextView tv_name;
        TextView tv_info;
        ImageView tv_image;
        ImageView tv_user_image;
        LinearLayout btn_message;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tv_title = itemView.findViewById(R.id.cam_image_title);
            tv_name = itemView.findViewById(R.id.cam_image_name);
            tv_info = itemView.findViewById(R.id.cam_image_info);
            tv_image = itemView.findViewById(R.id.cam_image_view);
            tv_user_image = itemView.findViewById(R.id.cam_image_user);
            btn_message = itemView.findViewById(R.id.btn_cam_image_message);
        }
    }
}
