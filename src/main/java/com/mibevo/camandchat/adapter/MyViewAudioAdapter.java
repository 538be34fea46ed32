/*
 * Lists audio clips by other users in a paged list. Each row shows the owner's photo, a filtered
 * and masked name, like and view counts, and an end date, with a button that opens
 * AudioViewActivity. Row colours and fallback pictures depend on the signed-in user's myUserSex in
 * TopApplication. DIFF_CALLBACK keys rows by user_id, and the listen button passes the row's seq
 * and owner to the player together with both sex settings.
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

import androidx.core.content.ContextCompat;
import androidx.paging.PagedListAdapter;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.mibevo.camandchat.R;
import com.mibevo.camandchat.TopApplication;
import com.mibevo.camandchat.util.DLog;
import com.mibevo.camandchat.util.OnSingleClickListener;
import com.mibevo.camandchat.util.Util;
import com.mibevo.camandchat.view.AudioViewActivity;

import java.util.HashMap;
import java.util.Objects;

public class MyViewAudioAdapter extends PagedListAdapter<HashMap, MyViewAudioAdapter.ViewHolder> {

    private static final String DEBUG_TAG = "##MyViewAudioAdapter";
    private TopApplication superApp;
    private Context mContext;

    /**
     * Rows with the same user_id count as the same item, so two clips by one owner are treated as
     * one item for moves and change animations. Contents are then compared key by key over the
     * whole map.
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

    public MyViewAudioAdapter(Context context) {
        super(DIFF_CALLBACK);
        this.superApp = (TopApplication) context.getApplicationContext();
        this.mContext = context;
        DLog.d(DEBUG_TAG, "## MyViewAudioAdapter");
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.my_view_audio_list_item , null);
        ViewHolder holder = new ViewHolder(v);
        return holder;
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, int i) {

        HashMap dataIte = (HashMap) getItem(i);
        DLog.d(DEBUG_TAG, "## dataIte : " + dataIte );

        String  seq         = Util.trim(dataIte.get("seq"));

        // Concatenation turns a missing key into the text "null", which is shown as is.
        String  audio_title = "" + dataIte.get("audio_title");     // 제목
        String  end_date    = "" + dataIte.get("end_date");    // 날자
        String  good_cnt    = "" + dataIte.get("good_cnt");    // 좋아요
        String  view_cnt    = "" + dataIte.get("view_cnt");    // 조회

        // A missing user_img becomes "null", which is not empty, so only an empty stored value
        // takes the local-image branch. Any other value is loaded from the owner's crop_ thumbnail
        // path.
        String  img         = ""+dataIte.get("user_img");       // 사용자 사진
        String  user_id     = ""+dataIte.get("user_id");        // 사용자 아이디
        String  user_name   = ""+dataIte.get("user_name");     // 사용자 이름
        // The displayed name is filtered, then each ASCII letter is replaced by an asterisk; for
        // example, "Kim7" becomes "***7". The player extra below still reads the raw name from the
        // map.
        user_name = Util.filterText(superApp.FILTER,user_name);
        user_name = user_name.replaceAll("[A-Za-z]","*");

        final String  user_img = "http://media.example:8080/upload/talk/"+ user_id+"/thum/"+"crop_" + img;

        // The button colour and fallback picture follow myUserSex. The exact value 남 gives a red
        // button and the woman drawable; anything else gives a blue button and the man drawable.
        // With a remote image, that drawable serves only as the error image, with no placeholder,
        // and all four paths crop to a circle.
        if("".equals(img)) {
            if ("남".equals(superApp.myUserSex)) {
                holder.btn_listen.setBackground(ContextCompat.getDrawable(mContext, R.drawable.round_red_btn));
                Glide.with(mContext)
                        .load(R.drawable.woman)
                        .fitCenter()
                        .circleCrop()
                        .into(holder.tv_image);
            } else {
                holder.btn_listen.setBackground(ContextCompat.getDrawable(mContext, R.drawable.round_blue_btn));
                Glide.with(mContext)
                        .load(R.drawable.man)
                        .fitCenter()
                        .circleCrop()
                        .into(holder.tv_image);
            }
        }else {
            if ("남".equals(superApp.myUserSex)) {
                holder.btn_listen.setBackground(ContextCompat.getDrawable(mContext, R.drawable.round_red_btn));
                RequestOptions requestOptions = RequestOptions.errorOf(R.drawable.woman);
                Glide.with(mContext)
                        .load(user_img)
                        .apply(requestOptions)
                        .fitCenter()
                        .circleCrop()
                        .into(holder.tv_image);
            } else {
                holder.btn_listen.setBackground(ContextCompat.getDrawable(mContext, R.drawable.round_blue_btn));
                RequestOptions requestOptions = RequestOptions.errorOf(R.drawable.man);
                Glide.with(mContext)
                        .load(user_img)
                        .apply(requestOptions)
                        .fitCenter()
                        .circleCrop()
                        .into(holder.tv_image);
            }
        }

        holder.tv_title.setText(Html.fromHtml("<font color='#000000'>" +audio_title+ "</font>"));
        // For example, name "***7", 3 likes and 10 views give one blue line of counts, followed by
        // a second line with the end date and a fixed suffix.
        holder.tv_name.setText(Html.fromHtml("<font color='#5586EB'>"+user_name+", 좋아요 : "+good_cnt+", 조회 : "+view_cnt+"</font><br/>" + end_date+" 까지"));


        // Replaced on every bind so the captured seq matches this row. The extras carry the row
        // owner's id and name, as the other clip and video lists do.
        holder.btn_listen.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                Intent intent = new Intent(mContext, AudioViewActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("seq", seq);
                intent.putExtra("user_id",user_id);
                intent.putExtra("user_name", ""+dataIte.get("user_name"));
                // user_sex carries searchSex while view_user_sex carries myUserSex, so the player
                // receives both the search setting and the signed-in user's own value.
                intent.putExtra("user_sex", superApp.searchSex);
                intent.putExtra("view_user_sex", superApp.myUserSex);
                mContext.startActivity(intent);
            }
        });

        // The image tap only writes a debug log.
        holder.tv_image.requestLayout();
        holder.tv_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                DLog.d(DEBUG_TAG, "## OnClick iv_image");


            }
        });

    }

    /**
     * Caches the title, info, image and button views, found once per inflated row.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView    tv_title, tv_name;
        ImageView   tv_image;
        LinearLayout btn_listen;
        public ViewHolder(View itemView) {
            super(itemView);
            this.tv_title       = (TextView) itemView.findViewById(R.id.tv_my_view_audio_title);
            this.tv_name        = (TextView) itemView.findViewById(R.id.tv_my_view_audio_name);
            this.tv_image       = (ImageView) itemView.findViewById(R.id.tv_my_view_audio_View);
            this.btn_listen     = (LinearLayout) itemView.findViewById(R.id.btn_my_view_audio_listen);
        }
    }


}
