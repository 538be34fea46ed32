/*
 * Shows the list of blocked users that is passed in, each a HashMap with the blocked user's id,
 * name, age, sex and profile file. Binding loads either a sex-based default avatar or the blocked
 * user's cropped thumbnail from the server and shows age and sex. The delete button forwards both
 * ids to BlockListActivity.getDelete unless the blocked id equals the current user's own id. The
 * list is kept by reference, so a caller that changes it must notify the adapter.
 */
package com.mibevo.camandchat.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.mibevo.camandchat.R;
import com.mibevo.camandchat.TopApplication;
import com.mibevo.camandchat.util.DLog;
import com.mibevo.camandchat.util.Util;
import com.mibevo.camandchat.view.BlockListActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class BlockAdapter extends RecyclerView.Adapter<BlockAdapter.ViewHolder> {
    private static final String DEBUG_TAG = "##BlockAdapter";
    Context mContext;
    /**
     * Holds the caller's list itself rather than a copy; getItemCount reads its current size.
     */
    ArrayList<HashMap> msgList;
    /**
     * Gives access to the current user's id for the self check on delete.
     */
    TopApplication app = null;

    public BlockAdapter(Context context, ArrayList<HashMap> list) {
        this.mContext = context;
        this.msgList = list;
        this.app = (TopApplication) context.getApplicationContext();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.block_list_item, parent, false);

        ViewHolder viewHolder = new ViewHolder(itemLayoutView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull BlockAdapter.ViewHolder holder, int position) {
        HashMap data = msgList.get(position);

        String user_file = Util.trim(data.get("user_file"));
        // "" + value turns a missing key into the text "null" rather than failing.
        final String black_user_id = "" + data.get("black_user_id");
        final String user_name = "" + data.get("user_name");
        final String user_id = "" + data.get("user_id");
        final String user_sex = "" + data.get("user_sex");
        final String user_age = "" + data.get("user_age");

        DLog.d(DEBUG_TAG, "## user_img : " + user_file);

        RequestOptions options = new RequestOptions();
        options.placeholder(R.drawable.woman);

        // An empty file name uses the default drawable for the sex; otherwise the thumbnail path
        // is built from black_user_id, the blocked user's own folder.
        if ("".equals(user_file)) {
            if ("여".equals(user_sex)) {
                Glide.with(mContext).load(R.drawable.woman)
                        .apply(options.fitCenter().circleCrop()).into(holder.msg_image_view);
            } else {
                Glide.with(mContext).load(R.drawable.man)
                        .apply(options.fitCenter().circleCrop()).into(holder.msg_image_view);
            }

        } else {
            String user_img_url = TopApplication.HOME_URL + "upload/talk/" + black_user_id + "/thum/crop_" + user_file;
            DLog.d(DEBUG_TAG, "## user_img_url : " + user_img_url);

            Glide.with(mContext).load(user_img_url)
                    .apply(options.fitCenter().circleCrop()).into(holder.msg_image_view);
        }

        holder.msg_tv_title.setText(user_name);
        holder.msg_tv_name.setText(Html.fromHtml(user_age + ", <font color='#FF5E00'>" + user_sex + "</font>"));

        holder.btn_delete_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DLog.d(DEBUG_TAG, "## OnClick btn_delete_view");
                // Comparing with the viewer's own id shows a message instead of deleting an entry
                // that refers to the viewer.
                if (app.myUserId.equals(black_user_id)) {
                    Toast.makeText(mContext, "본인입니다", Toast.LENGTH_SHORT).show();
                } else {
                    ((BlockListActivity) mContext).getDelete(user_id, black_user_id);
                }
            }
        });
    }

    /**
     * Reflects the held list, so it changes as soon as the caller changes that list.
     */
    @Override
    public int getItemCount() {
        return this.msgList.size();
    }

    /**
     * Caches the row's view lookups once per inflated layout.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView msg_tv_title, msg_tv_name;
        ImageView msg_image_view;
        BootstrapButton btn_delete_view;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            msg_tv_title = (TextView) itemView.findViewById(R.id.block_tv_title);
            msg_tv_name = (TextView) itemView.findViewById(R.id.block_tv_name);
            msg_image_view = (ImageView) itemView.findViewById(R.id.block_imgview);
            btn_delete_view = (BootstrapButton) itemView.findViewById(R.id.btn_block_delete);
        }
    }
}
