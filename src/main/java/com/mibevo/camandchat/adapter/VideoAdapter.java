/*
 * Shows a paged list of short-video items as a grid of thumbnails with price, masked title and
 * like count, and guards who may open each video. Items are HashMaps compared by "user_id" for
 * identity and by full map equality for content. Tapping an unverified item or one of the viewer's
 * own sex only shows a toast; a male viewer's tap sends a server request whose reply, arriving on
 * the handler with code 100, either opens the video at once or passes through a point-balance
 * check and a confirmation dialog. Other viewers open VideoViewActivity directly.
 */
package com.mibevo.camandchat.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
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
import com.mibevo.camandchat.fragment.VideoFragment;
import com.mibevo.camandchat.nao.Nao;
import com.mibevo.camandchat.util.DLog;
import com.mibevo.camandchat.util.OnSingleClickListener;
import com.mibevo.camandchat.util.Util;
import com.mibevo.camandchat.view.PointCheckActivity;
import com.mibevo.camandchat.view.VideoViewActivity;
import com.flyco.labelview.LabelView;

import java.util.HashMap;
import java.util.Objects;

import jp.wasabeef.glide.transformations.BlurTransformation;

public class VideoAdapter  extends PagedListAdapter<HashMap, VideoAdapter.ViewHolder>    {
    private static final String DEBUG_TAG = "##VideoAdapter";
    private TopApplication superApp;
    private Context mContext;
    private VideoFragment mFragment;

    public VideoAdapter(Context context, VideoFragment fragment) {
        super(DIFF_CALLBACK);
        superApp  = (TopApplication) context.getApplicationContext();
        this.mContext = context;
        this.mFragment = fragment;
        DLog.d(DEBUG_TAG, "## VideoAdapter");
    }

    /**
     * Objects.equals makes two items that both lack "user_id" count as the same item.
     */
    public static DiffUtil.ItemCallback<HashMap> DIFF_CALLBACK = new DiffUtil.ItemCallback<HashMap>() {

        @Override
        public boolean areItemsTheSame(@NonNull HashMap oldItem, @NonNull HashMap newItem) {

            return Objects.equals(oldItem.get("user_id"),
                    newItem.get("user_id"));
        }

        @Override
        public boolean areContentsTheSame(@NonNull HashMap oldItem, @NonNull HashMap newItem) {
            // Any changed value in the map, such as a new good_cnt, makes the row rebind.
            return oldItem.equals(newItem);
        }
    };

    @NonNull
    @Override
    public VideoAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // With a null parent the layout_* attributes on the item's root view are not applied, so
        // RecyclerView gives the row default layout params.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.video_list_item,
                null);
        return new VideoAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, final int position) {
        HashMap item = getItem(position);
        final String seq = Util.trim(item.get("seq"));
        final String user_id = Util.trim(item.get("user_id"));
        String thumbnail = Util.trim(item.get("thumbnail"));
        String video_title = Util.trim(item.get("video_title"));
        video_title = Util.filterText(TopApplication.FILTER, video_title);
        // The title is filtered, cut by Util.subStringBytes with 17, and then every Latin letter
        // is masked; for example "abc 123" would become "*** 123".
        video_title = Util.subStringBytes(video_title, 17).replaceAll("[A-Za-z]", "*");
        final String user_sex = Util.trim(item.get("user_sex"));
        final String user_name = Util.trim(item.get("user_name"));
        // Concatenating with "" turns a missing value into the text "null" instead of null.
        final String video_price = ""+item.get("video_price");
        final String view_yn = ""+item.get("view_yn");
        final String good_cnt = ""+item.get("good_cnt");

        viewHolder.new_video_lv_good.setText("\uD83D\uDC97 "+good_cnt);

        if("N".equals(view_yn)) {
            viewHolder.new_video_status.setVisibility(View.VISIBLE);
        } else {
            viewHolder.new_video_status.setVisibility(View.GONE);
        }


        // Without a thumbnail the fallback image follows superApp.searchSex, the sex being
        // searched, not the item's own user_sex.
        if("".equals(thumbnail)) {
            if("여".equals(superApp.searchSex)) {
                Glide.with(mContext)
                        .load(R.drawable.woman)
                        .fitCenter()
                        .into(viewHolder.new_video_image);

            }else {
                Glide.with(mContext)
                        .load(R.drawable.man)
                        .fitCenter()
                        .into(viewHolder.new_video_image);

            }
        } else {
            final String file_url = "http://media.example:8080/upload/movie/"+user_id+"/"+thumbnail;


            if ("N".equals(view_yn)) {

                // Items not yet verified ("N") are shown center-cropped and blurred with radius
                // 50, with the default drawable on error.
                MultiTransformation multi = new MultiTransformation(new CenterCrop(), new BlurTransformation(50));
                if ("여".equals(superApp.searchSex)) {

                    Glide.with(mContext).asBitmap().load(file_url)
                            .apply(RequestOptions.errorOf(R.drawable.woman))
                            .apply(RequestOptions.bitmapTransform(multi))
                            .into(viewHolder.new_video_image);
                } else {


                    Glide.with(mContext).asBitmap().load(file_url)
                            .apply(RequestOptions.errorOf(R.drawable.man))
                            .apply(RequestOptions.bitmapTransform(multi))
                            .into(viewHolder.new_video_image);
                }
            } else {
                if ("여".equals(superApp.searchSex)) {

                    // The same default drawable serves as placeholder and error image, so a failed
                    // load looks like an item without a thumbnail.
                    Glide.with(mContext).load(file_url).placeholder(R.drawable.woman).error(R.drawable.woman).centerCrop().into(viewHolder.new_video_image);
                } else {

                    Glide.with(mContext).load(file_url).placeholder(R.drawable.man).error(R.drawable.man).centerCrop().into(viewHolder.new_video_image);

                }
            }
        }


        viewHolder.new_video_price.setText(video_price+"P");
        viewHolder.new_video_info.setText(video_title);

        DLog.d(DEBUG_TAG, "## seq : "+seq);

        // The listener is replaced on every bind, so its captured finals always belong to the item
        // now at this position.
        viewHolder.new_video_image.setOnClickListener(new OnSingleClickListener()	{
            public void onSingleClick(View v) {

                // Unverified status is tested before sex, so an unverified video of the same sex
                // still shows the verification toast.
                if("N".equals(view_yn)) {

                    Toast.makeText(mContext, "인증 전입니다 인증 후 볼 수 있습니다", Toast.LENGTH_SHORT).show();
                } else if((superApp.myUserSex).equals(user_sex)) {
                    Toast.makeText(mContext, "같은 성별은 보기가 불가능합니다!!", Toast.LENGTH_SHORT).show();

                } else {
                    // Only a "남" viewer goes through the server check and point logic; any other
                    // viewer opens the video without spending points.
                    if("남".equals(superApp.myUserSex)) {
                        getViewYn(seq, user_id, user_name, video_price);

                    } else {
                        Intent i = new Intent(mContext, VideoViewActivity.class);
                        // FLAG_ACTIVITY_NEW_TASK lets startActivity work when mContext is not an
                        // Activity.
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.putExtra("seq", seq);
                        i.putExtra("user_id", user_id);
                        i.putExtra("user_name", user_name);
                        i.putExtra("user_sex", superApp.searchSex);
                        i.putExtra("view_user_sex", superApp.myUserSex);

                        mContext.startActivity(i);

                    }
                }


            }


        });

        viewHolder.new_video_image.requestLayout();
    }


    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView new_video_price;
        TextView new_video_info;
        TextView new_video_status;
        ImageView new_video_image;
        LabelView new_video_lv_good;

        public ViewHolder(View view) {
            super(view);
            new_video_price = (TextView)view.findViewById(R.id.new_video_price);
            new_video_info = (TextView)view.findViewById(R.id.new_video_info);
            new_video_status = (TextView)view.findViewById(R.id.new_video_status);
            new_video_image = (ImageView) view.findViewById(R.id.new_video_image);
            new_video_lv_good = (LabelView) view.findViewById(R.id.new_video_lv_good);
        }
    }

    /**
     * Commas are stripped before parsing, so "1,500" and "1,000" give 1500 and 1000; since 1000 <
     * 1500 it opens PointCheckActivity with "point"=1000 and "out_point"=1500 and returns false.
     * Equal amounts pass, and non-numeric text throws NumberFormatException.
     */
    public boolean checkPoint(String price, String out_point) {
        price = price.replaceAll(",", "");
        out_point = out_point.replaceAll(",", "");

        int price_int = Integer.parseInt(price);
        if(Integer.parseInt(out_point) < price_int ) { //포지랑 빠지는양이랑 비교함..
            Intent i = new Intent(mContext, PointCheckActivity.class);
            i.putExtra("point", out_point);
            i.putExtra("out_point", ""+price_int);
            mContext.startActivity(i);
            return false;
        } else {
            return true;
        }
    }


    /**
     * Receives the reply of the request sent by getViewYn; only what == 100, the code given to Nao
     * there, is handled. msg.obj is taken as JSON text, and every field is read from its "Result"
     * object.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            DLog.d(DEBUG_TAG, "handler : "+msg);

            if(msg.what == 100) {
                String Result = Util.jsonParser(msg.obj.toString(), "Result", "isSuccess");
                String seq = Util.jsonParser(msg.obj.toString(), "Result", "seq");
                String user_id = Util.jsonParser(msg.obj.toString(), "Result", "user_id");
                String user_name = Util.jsonParser(msg.obj.toString(), "Result", "user_name");
                String video_price = Util.jsonParser(msg.obj.toString(), "Result", "video_price");

                // "01" means the video may already be viewed, so it opens with view_yn "Y" and no
                // points are checked or charged.
                if("01".equals(Result)) {
                    Intent i = new Intent(mContext, VideoViewActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.putExtra("seq", seq);
                    i.putExtra("user_id", user_id);
                    i.putExtra("user_name", user_name);
                    i.putExtra("user_sex", superApp.searchSex);
                    i.putExtra("view_user_sex", superApp.myUserSex);
                    i.putExtra("view_yn", "Y");
                    mContext.startActivity(i);
                } else {

                    // Otherwise the price is compared with the viewer's point balance, and the
                    // confirmation dialog appears only when the balance covers it.
                    if(checkPoint(video_price, superApp.myUserPoint)) {
                        goView(seq, user_id, user_name, video_price);
                    }

                }
            }
        }
    };



    /**
     * Sends the item fields plus the viewer's id to the view-status endpoint; the answer comes
     * back asynchronously through handler, which then continues the flow.
     */
    private void getViewYn(String seq, String user_id, String user_name, String video_price) {
        StringBuilder sb = new StringBuilder();
        String url = sb.append("http://media.example:8080/").append("api/talk/getVideoViewYn.do").toString();


        HashMap logMap = new HashMap();
        logMap.put("seq", seq);
        logMap.put("user_id", user_id);
        logMap.put("user_name", user_name);
        logMap.put("video_price", video_price);
        logMap.put("view_user_id", superApp.myUserId);

        Nao mNao = new Nao(handler, url , mContext, 100);
        mNao.execute(logMap);
    }


    /**
     * The dialog is not cancelable, so only its two buttons close it; "예" opens the viewer with
     * view_type "V" and, unlike the other launch paths, passes no view_user_sex.
     */
    private void goView(final String seq, final String user_id, final String user_name, final String video_price) {
        // 포인트 소모 확인 후 영상 보기로 이동
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("10초영상 보기");
        builder.setMessage(video_price+"포인트가 소모 됩니다.\n24시간 동안 다시 보기가 가능합니다.");
        builder.setPositiveButton("예",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();

                        Intent i = new Intent(mContext, VideoViewActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.putExtra("seq", seq);
                        i.putExtra("user_id", user_id);
                        i.putExtra("user_name", user_name);
                        i.putExtra("user_sex", superApp.searchSex);
                        i.putExtra("view_type", "V");
                        mContext.startActivity(i);
                    }
                });
        builder.setNegativeButton("아니오",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        builder.setCancelable(false);
        builder.create();
        builder.show();
    }

}
