/*
 * Shows the signed-in user's uploaded photos from a plain ArrayList of maps and opens a save
 * screen for photos that have passed their check. The adapter reads the list it is given directly,
 * so the caller must notify it after changing that list. Each bind builds a thumbnail URL from the
 * current user's id and the row's file name, then labels the row by its view_yn flag. A tap either
 * starts PhotoSaveActivity for a result or shows a toast.
 */
package com.mibevo.camandchat.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.mibevo.camandchat.R;
import com.mibevo.camandchat.TopApplication;
import com.mibevo.camandchat.util.DLog;
import com.mibevo.camandchat.util.Util;
import com.mibevo.camandchat.view.MyPhotoActivity;
import com.mibevo.camandchat.view.PhotoSaveActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class MyPhotoAdapter extends RecyclerView.Adapter<MyPhotoAdapter.ViewHolder> {

    private static final String DEBUG_TAG = "##MyPhotoAdapter";

    private Context mContext;
    private TopApplication app = null;
    private ArrayList<HashMap> galleryList;
    /**
     * Passed unchanged to PhotoSaveActivity as an extra.
     */
    private String image_check_type;

    // Activity
    private MyPhotoActivity mActivity;

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.my_photo_list_item , null);
        ViewHolder holder = new ViewHolder(v);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final HashMap dataItem      = galleryList.get(position);

        final String user_img       = Util.trim(dataItem.get("user_img"));
        final String seq            = Util.trim(dataItem.get("seq"));
        final String view_yn        = Util.trim(dataItem.get("view_yn"));

        // The thumbnail path uses app.myUserId, not a per-row owner, and prefixes the stored file
        // name with thum_. For example, user id u1 and file a.jpg give …/u1/thum/thum_a.jpg.
        String user_img_url         = "http://media.example:8080/upload/talk/"+ app.myUserId+"/thum/"+"thum_" + user_img;

        DLog.d(DEBUG_TAG, "## user_img : " + user_img );
        // The placeholder shows while the image loads; no separate error image is set.
        RequestOptions options = new RequestOptions().placeholder(R.drawable.woman);
        Glide.with(mContext).load(user_img_url).apply(options).into(holder.imgPhoto);

        // Only the exact value Y counts as verified. Any other value, including an empty one,
        // shows the pending label in white.
        if("Y".equals(view_yn)) {
            holder.imgPhotoViewYn.setText(Html.fromHtml("<font color='#DB3A00'>검증완료</font>"));
        }else{
            holder.imgPhotoViewYn.setText(Html.fromHtml("<font color='#FFFFFF'>검증중</font>"));
        }

        holder.imgPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                DLog.d(DEBUG_TAG, "## OnClick imgPhoto : " + seq + "/" + user_img_url);
                DLog.d(DEBUG_TAG, "## OnClick view_yn : " + view_yn);
                // The tap uses the view_yn captured at bind time, so a row bound as unverified
                // never opens the save screen.
                if("Y".equals(view_yn)) {
                    Intent intent = new Intent(mContext, PhotoSaveActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("seq"           ,seq);
                    intent.putExtra("user_id"       ,app.myUserId);
                    intent.putExtra("file_name"     ,user_img);
                    // The result comes back with request code 2, so the calling Activity's
                    // onActivityResult must handle that code. The cast below requires mContext to
                    // be an Activity and throws ClassCastException otherwise.
                    intent.putExtra("image_check_type" , image_check_type);

                     ((Activity)mContext).startActivityForResult(intent, 2);
                    ((Activity)mContext).overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                }else{
                    Toast.makeText(mContext,"검증완료 후 등록 삭제 보기가 가능 합니다!!",Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return galleryList.size();
    }

    /**
     * Caches the photo view and status label, found once per inflated row.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView imgPhoto ;
        public TextView imgPhotoViewYn;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            this.imgPhoto           = (ImageView)ViewHolder.this.itemView.findViewById(R.id.imgChoicePhoto);
            this.imgPhotoViewYn     = (TextView)ViewHolder.this.itemView.findViewById(R.id.imgChoicePhotoViewYn);
        }
    }

    /**
     * Keeps a reference to the caller's list rather than copying it. The cast requires the app's
     * Application class to be TopApplication.
     */
    public MyPhotoAdapter(Context context, ArrayList<HashMap> list, MyPhotoActivity activity, String image_check_type) {
        this.mActivity = activity;
        this.mContext = context;
        this.galleryList = list;
        this.app = (TopApplication)context.getApplicationContext();
        this.image_check_type = image_check_type;
    }
}
