/*
 * Renders talk-board posts as a paged RecyclerView list, taking HashMap items from a PagedList and
 * diffing them with DIFF_CALLBACK. Each bind masks the title and name, resolves an area and a
 * relative time, loads a circular photo with Glide, and colours the row by gender. The message
 * button shows a toast on the signed-in user's own post. On any other post it opens
 * MessageSendActivity and dismisses the owning TalkFragment's area and sex spinners.
 */
package com.mibevo.camandchat.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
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
import com.bumptech.glide.request.RequestOptions;
import com.mibevo.camandchat.R;
import com.mibevo.camandchat.TopApplication;
import com.mibevo.camandchat.fragment.TalkFragment;
import com.mibevo.camandchat.util.DLog;
import com.mibevo.camandchat.util.Util;
import com.mibevo.camandchat.view.MessageSendActivity;

import java.util.HashMap;
import java.util.Objects;

public class TalkAdapter extends PagedListAdapter<HashMap, TalkAdapter.ViewHolder> {

    private static final String DEBUG_TAG = "##TalkAdapter";

    private Context mContext;
    private TopApplication superApp;
    /**
     * The fragment whose spinner_area and spinner_sex are closed after a message screen is opened.
     */
    private TalkFragment mFragment;

    public TalkAdapter(Context mContext, TalkFragment fragment) {
        super(DIFF_CALLBACK);
        superApp = (TopApplication) mContext.getApplicationContext();
        this.mContext = mContext;
        this.mFragment = fragment;
        DLog.d(DEBUG_TAG, "## TalkAdapter");
    }

    /**
     * Two maps are the same row when their user_id values match; Objects.equals also counts two
     * missing ids as a match. Contents are unchanged only when every key and value is equal, so
     * any changed field causes a rebind.
     */
    public static DiffUtil.ItemCallback<HashMap> DIFF_CALLBACK = new DiffUtil.ItemCallback<HashMap>() {
        @Override
        public boolean areItemsTheSame(HashMap oldItem, HashMap newItem) {
            return Objects.equals(oldItem.get("user_id"), newItem.get("user_id"));
        }

        @Override
        public boolean areContentsTheSame(HashMap oldItem, HashMap newItem) {
            return oldItem.equals(newItem);
        }
    };

    @NonNull
    @Override
    public TalkAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.talk_list_item, parent, false);
        return new TalkAdapter.ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull TalkAdapter.ViewHolder holder, int position) {

        HashMap map = getItem(position);

        // Compared with "0" below to choose between the free label and the star cost; it is also
        // passed on to the message screen.
        final String user_bbs_point = Util.trim(map.get("user_bbs_point"));

        String talk_img = Util.trim(map.get("talk_img"));
        String user_img = Util.trim(map.get("user_img"));

        String title = "" + map.get("title");
        title = Util.filterText(superApp.FILTER, title);
        // Removes all Unicode space separators, turns each run of two or more digits into one "*",
        // then turns each Latin letter into "*". For example, "call 010 1234" becomes
        // "call0101234", then "call*", then "*****".
        title = title.replaceAll("\\p{Z}", "")
                .replaceAll("\\d{2,}", "*")
                .replaceAll("[A-Za-z]", "*");

        String user_nm = "" + map.get("user_name");
        user_nm = Util.filterText(superApp.FILTER, user_nm);
        user_nm = user_nm.replaceAll("[A-Za-z]", "*");

        final String user_id = "" + map.get("user_id");

        String user_sex = "" + map.get("user_sex");
        final String user_area = "" + map.get("user_area");
        final String user_age = "" + map.get("user_age");
        final String user_days = "" + map.get("days");
        final String user_times = "" + map.get("times");

        // Expects user_times in "HH:MM:SS" form, because the code below reads times[0] to
        // times[2].
        final String[] times = Util.split(user_times, ":");

        // The area falls back from user_area to the si field, then to the fixed "위치없음" label when
        // both are empty.
        String area = Util.trim(user_area);

        if("".equals(area)) {
            area = Util.trim(map.get("si"));
            if("".equals(area)) {
                area = "위치없음";
            }
        }

        // The post image falls back to the profile image when the post has none.
        if("".equals(talk_img) && !"".equals(user_img)) {
            talk_img = user_img;
        }

        String img = superApp.user_img_thum + user_id + "/thum/crop_"+talk_img;

        // days must parse as an integer. For zero or fewer days the time parts choose the text:
        // "00:05:12" gives "05분 12초전", "00:00:09" gives "09초전" and "01:20:00" gives "01시간 20분전".
        // For 3 days the text is "3일전".
        String time_set = "";
        if(Integer.valueOf(user_days) <= 0) {
            if("00".equals(times[0]) && !"00".equals(times[1])) {
                time_set = times[1] + "분 " + times[2] + "초전";
            } else if("00".equals(times[0]) && "00".equals(times[1])) {
                time_set = times[2] + "초전";
            } else if(!"00".equals(times[0])) {
                time_set = times[0] + "시간 " + times[1] + "분전";
            }
        } else if(Integer.valueOf(user_days) > 0) {
            time_set = user_days + "일전";
        }

        RequestOptions requestOptions = new RequestOptions();
        requestOptions.placeholder(R.drawable.woman);
        final String uName = user_nm;

        // Both branches apply circleCrop. A failed remote load falls back to the same gender
        // drawable that is shown when there is no file.
        if("".equals(talk_img)) {
            if("여".equals(user_sex)) {
                Glide.with(mContext)
                        .load(R.drawable.woman)
                        .apply(requestOptions.fitCenter().circleCrop())
                        .into(holder.tv_image);
            } else {
                Glide.with(mContext)
                        .load(R.drawable.man)
                        .apply(requestOptions.fitCenter().circleCrop())
                        .into(holder.tv_image);
            }
        } else {
            if("여".equals(user_sex)) {
                Glide.with(mContext)
                        .load(img)
                        .apply(RequestOptions.errorOf(R.drawable.woman))
                        .apply(requestOptions.fitCenter().circleCrop())
                        .into(holder.tv_image);
            } else {
                Glide.with(mContext)
                        .load(img)
                        .apply(RequestOptions.errorOf(R.drawable.man))
                        .apply(requestOptions.fitCenter().circleCrop())
                        .into(holder.tv_image);
            }
        }

        holder.tv_title.setText(Html.fromHtml("<font color='#000000'>" + title + "</font>"));

        // "여" gets the red button and red name and sex text; any other value gets blue. The fields
        // are wrapped in font tags and parsed by Html.fromHtml into styled text.
        if("여".equals(user_sex)) {
            holder.btn_message.setBackground(ContextCompat.getDrawable(mContext, R.drawable.round_red_btn));
            holder.tv_name.setText(Html.fromHtml(
                    "<font color='#FF4848'>" + uName + "</font>,  " +
                            "<font color='#000000'>(" + user_age + ")</font>, " +
                            "<font color='#FF4848'>" + user_sex + "</font>" +
                            "<br /><font color='#000000'>" + area + "</font>, " + time_set));
        } else {
            holder.btn_message.setBackground(ContextCompat.getDrawable(mContext, R.drawable.round_blue_btn));
            holder.tv_name.setText(Html.fromHtml(
                    "<font color='#5586EB'>" + uName + "</font>,  " +
                            "<font color='#000000'>(" + user_age + ")</font>, " +
                            "<font color='#5586EB'>" + user_sex + "</font>" +
                            "<br /><font color='#000000'>" + area + "</font>, " + time_set));
        }

        // Any value other than exactly "0" is shown as a star cost, for example "5" becomes "5별";
        // "0" shows "무료".
        if(!"0".equals(user_bbs_point)){
            holder.bbs_talk_point.setText(Html.fromHtml("<font color='#5586EB'>"+user_bbs_point+"별</font>"));
        }else{
            holder.bbs_talk_point.setText("무료");
        }

        // The click compares user_id with superApp.myUserId, so a user's own post only shows a
        // toast. FLAG_ACTIVITY_NEW_TASK lets startActivity run from a context that is not an
        // Activity.
        holder.btn_message.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(superApp.myUserId.equals(user_id)) {
                    Toast.makeText(mContext, "본인입니다", Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(mContext, MessageSendActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("to_user_id", user_id);
                    intent.putExtra("to_user_name", uName);
                    intent.putExtra("user_bbs_point", user_bbs_point);
                    mContext.startActivity(intent);

                    // Closes either filter spinner of the fragment if it is showing, so it does
                    // not stay open behind the new screen.
                    if(mFragment.spinner_area.isShowing()){
                        mFragment.spinner_area.dismiss();
                    }
                    if(mFragment.spinner_sex.isShowing()){
                        mFragment.spinner_sex.dismiss();
                    }
                }
            }
        });

        holder.tv_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DLog.d(DEBUG_TAG, "## OnClick iv_image");
                if("manager_2".equals(user_id)) {

                }
            }
        });
    }

    /**
     * Holds the row's views. btn_message is a LinearLayout acting as the button, and its
     * background switches colour by gender on each bind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        ImageView tv_image;

        TextView tv_title;
        TextView tv_name;
        TextView bbs_talk_point;

        LinearLayout btn_message;

        public ViewHolder(View view){
            super(view);

            tv_title = view.findViewById(R.id.tv_title);
            tv_name = view.findViewById(R.id.tv_name);
            bbs_talk_point = view.findViewById(R.id.bbs_talk_point);
            tv_image = view.findViewById(R.id.tv_imageView);
            btn_message = view.findViewById(R.id.btn_message);
        }
    }
}
