/*
 * Shows a paged list of video entries, each a HashMap from the server, as cells with a thumbnail,
 * a price, a masked title and a like count. PagedListAdapter compares incoming pages through
 * DIFF_CALLBACK. onCreateViewHolder inflates video_list_item, and onBindViewHolder reads the map's
 * keys into the cell. It picks a blurred, plain or default image from view_yn, thumbnail and the
 * app-wide superApp.searchSex, then wires the image tap. Entries whose view_yn is "N" are drawn
 * blurred with the status label shown, and a tap only shows a toast instead of opening the call
 * screen.
 */
package com.mibevo.camandchat.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.paging.PagedListAdapter;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestOptions;
import com.mibevo.camandchat.R;
import com.mibevo.camandchat.TopApplication;
import com.mibevo.camandchat.fragment.HotVideoFragment;
import com.mibevo.camandchat.util.DLog;
import com.mibevo.camandchat.util.OnSingleClickListener;
import com.mibevo.camandchat.util.Util;
import com.mibevo.camandchat.view.CamCallActivity;
import com.flyco.labelview.LabelView;

import java.util.HashMap;
import java.util.Objects;

import jp.wasabeef.glide.transformations.BlurTransformation;

public class HotVideoAdapter extends PagedListAdapter<HashMap, HotVideoAdapter.ViewHolder> {

    private static final String DEBUG_TAG = "##HotVideoAdapter";

    /**
     * Used both for Glide loads and to start CamCallActivity, so any Context works here; it is
     * never cast to an Activity.
     */
    private Context             mContext;
    private HotVideoFragment    mFragment;
    /**
     * Set once in the constructor; supplies FILTER for the title and searchSex for choosing the
     * default image.
     */
    private TopApplication      superApp        = null;

    /**
     * Two maps count as the same row when their user_id values are equal, so one user's entry
     * moves or updates in place. Objects.equals treats two missing ids as equal. A row is redrawn
     * only when the whole map differs by HashMap.equals.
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

    public HotVideoAdapter(Context mContext, HotVideoFragment mFragment) {
        super(DIFF_CALLBACK);

        // Requires the application object to be a TopApplication, otherwise this cast throws
        // ClassCastException.
        superApp		   		= (TopApplication) mContext.getApplicationContext();

        this.mContext           = mContext;
        this.mFragment          = mFragment;

        DLog.d(DEBUG_TAG, "## HotVideoAdapter");
    }


    /**
     * Holds the five views of one cell so onBindViewHolder does not look them up on every bind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView            new_video_price;
        TextView            new_video_info;
        TextView            new_video_status;
        ImageView           new_video_image;
        LabelView           new_video_lv_good;

        public ViewHolder(View itemView) {
            super(itemView);
            new_video_price     	= itemView.findViewById(R.id.new_video_price);
            new_video_info      	= itemView.findViewById(R.id.new_video_info);
            new_video_status		= itemView.findViewById(R.id.new_video_status);
            new_video_image			= itemView.findViewById(R.id.new_video_image);
            new_video_lv_good       = itemView.findViewById(R.id.new_video_lv_good);
        }
    }

    @Override
    public HotVideoAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view						= LayoutInflater.from(parent.getContext()).inflate(R.layout.video_list_item, parent, false);
        HotVideoAdapter.ViewHolder holder 	= new HotVideoAdapter.ViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(HotVideoAdapter.ViewHolder holder, int position) {
        // getItem can return null for a placeholder in a PagedList; this code dereferences item
        // directly.
        final HashMap item              = getItem(position);
        final String seq                = Util.trim(item.get("seq"));
        final String user_id			= Util.trim(item.get("user_id"));
        final String thumbnail			= Util.trim(item.get("thumbnail"));
        final String video_title   		= Util.trim(item.get("video_title"));
        // The raw title is passed through the app's word filter, cut by Util.subStringBytes with
        // limit 17, then every ASCII letter is replaced. For example, "Hi 안녕" becomes "** 안녕".
        String title               = Util.subStringBytes(Util.filterText(superApp.FILTER, video_title), 17).replaceAll("[A-Za-z]","*");
        // String concatenation turns a missing key into the text "null". A missing view_yn is
        // therefore not "N", and the entry is treated as viewable.
        String price        		= "" + item.get("video_price");
        String view_yn      		= "" + item.get("view_yn");
        String good_cnt				= "" + item.get("good_cnt");

        holder.new_video_lv_good.setText("\uD83D\uDC97 " + good_cnt);

        // 인증이 안되었을 때
        if ("N".equals(view_yn)){
            holder.new_video_status.setVisibility(View.VISIBLE);
        }else{
            holder.new_video_status.setVisibility(View.GONE);
        }

        // The default drawable depends on the searchSex setting held by the application, not on a
        // field of this item.
        if("".equals(thumbnail)){	// 파일명이 없으면...기본 이미지 처리
            // 성별 체크
            if( "여".equals(superApp.searchSex)) {
                Glide.with(mContext).load(R.drawable.woman).fitCenter().into(holder.new_video_image);
            }else{
                Glide.with(mContext).load(R.drawable.man).fitCenter().into(holder.new_video_image);
            }
        } else {
            // The thumbnail is fetched from the upload folder of the video owner, keyed by user_id
            // and the thumbnail file name.
            String imageUrl = "http://app-server.example:8080/upload/movie/"+user_id+"/"+thumbnail;

            // Unverified entries are center-cropped and then blurred with radius 40. The
            // gender-matched drawable is the error fallback, and no placeholder is set on this
            // path.
            if ("N".equals(view_yn)){
                // 흐림 처리
                MultiTransformation multi = new MultiTransformation<>(new CenterCrop(), new BlurTransformation(40));

                // 성별 체크
                if("여".equals(superApp.searchSex)) {
                    Glide.with(mContext)
                            .asBitmap()
                            .load(imageUrl)
                            .apply(RequestOptions.errorOf(R.drawable.woman))
                            .apply(RequestOptions.bitmapTransform(multi))
                            .into(holder.new_video_image);
                } else {
                    Glide.with(mContext)
                            .asBitmap()
                            .load(imageUrl)
                            .apply(RequestOptions.errorOf(R.drawable.man))
                            .apply(RequestOptions.bitmapTransform(multi))
                            .into(holder.new_video_image);
                }
            }else {
                // 성별 체크
                if("여".equals(superApp.searchSex)) {
                    // Verified entries load sharp and center-cropped, with the gender-matched
                    // drawable as both placeholder and error image.
                    Glide.with(mContext)
                            .load(imageUrl)
                            .placeholder(R.drawable.woman)
                            .error(R.drawable.woman)
                            .centerCrop()
                            .into(holder.new_video_image);
                }else{
                    Glide.with(mContext)
                            .load(imageUrl)
                            .placeholder(R.drawable.man)
                            .error(R.drawable.man)
                            .centerCrop()
                            .into(holder.new_video_image);
                }
            }
        }

        // The "P" suffix is appended to whatever video_price holds, so a missing price shows as
        // "nullP".
        holder.new_video_price.setText(price + "P");
        holder.new_video_info.setText(title);

        // A new listener is set on every bind, replacing the one from the holder's previous item,
        // so the captured view_yn and seq always belong to the current row.
        holder.new_video_image.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if ("N".equals(view_yn)){
                    Toast.makeText(mContext, "인증전입니다 인증후 볼 수 있습니다", Toast.LENGTH_SHORT).show();
                }else{
                    Intent intent = new Intent(mContext, CamCallActivity.class);
                    // FLAG_ACTIVITY_NEW_TASK lets startActivity succeed when mContext is not an
                    // Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("seq", seq);
                    mContext.startActivity(intent);
                }
            }
        });

        holder.new_video_image.requestLayout();
    }
}
