/*
 * Shows a paged list of audio posts, each a HashMap from the server, with avatar, title, masked
 * name, age, sex, time since posting, price and verification state. Tapping the listen button is
 * refused for unverified posts or posts by the viewer's own sex. A male viewer triggers getViewYn,
 * whose network reply comes back to handler under code 100; handler then either opens
 * AudioViewActivity or runs checkPoint and, if the balance suffices, the paid-listen confirmation
 * in goView. Other viewers open AudioViewActivity directly. Profile values such as sex, points and
 * id come from the shared TopApplication.
 */
package com.mibevo.camandchat.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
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
import com.mibevo.camandchat.fragment.AudioFragment;
import com.mibevo.camandchat.nao.Nao;
import com.mibevo.camandchat.util.DLog;
import com.mibevo.camandchat.util.OnSingleClickListener;
import com.mibevo.camandchat.util.Util;
import com.mibevo.camandchat.view.AudioViewActivity;
import com.mibevo.camandchat.view.PointCheckActivity;

import java.util.HashMap;
import java.util.Objects;

public class AudioAdapter extends PagedListAdapter<HashMap, AudioAdapter.ViewHolder> {
    private static final String DEBUG_TAG = "##AudioAdapter";
    /**
     * Entries count as the same item when user_id matches, so two posts by one user share an
     * identity for DiffUtil; contents are compared by full map equality.
     */
    public static DiffUtil.ItemCallback<HashMap> DIFF_CALLBACK = new DiffUtil.ItemCallback<HashMap>() {
        @Override
        public boolean areItemsTheSame(HashMap item1, HashMap item2) {
            return Objects.equals(item1.get("user_id"), item2.get("user_id"));
        }

        @Override
        public boolean areContentsTheSame(HashMap item1, HashMap item2) {
            return item1.equals(item2);
        }
    };
    private TopApplication superApp;
    private AudioFragment mFragment;
    private Context mContext;

    /**
     * Created without a Looper argument, so it is bound to the looper of the thread that builds
     * the adapter and handles replies to getViewYn there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            DLog.d(DEBUG_TAG, "handler : " + msg);

            if (msg.what == 100) {
                // Each value is read from the "Result" object of the JSON reply.
                String isSuccess = Util.jsonParser(msg.obj.toString(), "Result", "isSuccess");
                String seq = Util.jsonParser(msg.obj.toString(), "Result", "seq");
                String user_id = Util.jsonParser(msg.obj.toString(), "Result", "user_id");
                String user_name = Util.jsonParser(msg.obj.toString(), "Result", "user_name");
                String audio_price = Util.jsonParser(msg.obj.toString(), "Result", "audio_price");

                // "01" opens the player at once with view_yn "Y"; any other result goes through
                // the balance check and the paid confirmation dialog.
                if ("01".equals(isSuccess)) {
                    Intent intent = new Intent(mContext, AudioViewActivity.class);
                    // Needed because mContext may not be an Activity, and starting an activity
                    // from a non-Activity context requires a new task.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("seq", seq);
                    intent.putExtra("user_id", user_id);
                    intent.putExtra("user_name", user_name);
                    intent.putExtra("user_sex", superApp.searchSex);
                    intent.putExtra("view_user_sex", superApp.myUserSex);
                    intent.putExtra("view_yn", "Y");

                    mContext.startActivity(intent);
                } else {
                    // checkPoint itself opens PointCheckActivity when the balance is short, so
                    // goView is only reached with enough points.
                    if (checkPoint(audio_price, superApp.myUserPoint)) {
                        goView(seq, user_id, user_name, audio_price);
                    }
                }
            }

        }
    };

    public AudioAdapter(Context ctx, AudioFragment fragment) {
        super(DIFF_CALLBACK);

        // The application object must be a TopApplication or this cast throws ClassCastException.
        this.superApp = (TopApplication) ctx.getApplicationContext();
        this.mContext = ctx;
        this.mFragment = fragment;

        DLog.d(DEBUG_TAG, "## AudioAdapter");
    }

    @NonNull
    @Override
    public AudioAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.audio_list_item, parent, false);

        AudioAdapter.ViewHolder viewHolder = new AudioAdapter.ViewHolder(itemLayoutView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        HashMap dataIte = getItem(position);

        DLog.d(DEBUG_TAG, "## dataIte : " + dataIte);

        // Image fields go through Util.trim, while the fields below use "" + value, which turns a
        // missing key into the text "null".
        String seq = Util.trim(dataIte.get("seq"));
        String audio_price = Util.trim(dataIte.get("audio_price"));
        String talk_user_img = Util.trim(dataIte.get("talk_user_img"));
        String cam_user_img = Util.trim(dataIte.get("cam_user_img"));
        String user_img = Util.trim(dataIte.get("user_img"));

        String f_title = String.valueOf(dataIte.get("audio_title"));
        String f_p_title = "";
        f_p_title = f_p_title + f_title;

        String f_u_name = "" + dataIte.get("user_name");
        // After filtering, every ASCII letter becomes "*", so a name like "Kim민" shows as "***민".
        f_u_name = Util.filterText(TopApplication.FILTER, f_u_name);
        f_u_name = f_u_name.replaceAll("[A-Za-z]", "*");

        String view_yn = "" + dataIte.get("view_yn");

        final String user_id = "" + dataIte.get("user_id");
        final String user_sex = "" + dataIte.get("user_sex");
        String user_area = "" + dataIte.get("user_area");
        String user_age = "" + dataIte.get("user_age");
        final String u_name = f_u_name;

        String days = "" + dataIte.get("days");
        String regtimes = "" + dataIte.get("times");
        // regtimes is expected as "HH:mm:ss"; indexes 0 to 2 are read below.
        String[] times = Util.split(regtimes, ":");

        String file_img = "";

        // Picks the first non-empty of user_img, talk_user_img, cam_user_img; when all are empty,
        // file_img stays "" and the sex-based default drawable is used instead.
        if ("".equals(user_img)) {
            if (!"".equals(talk_user_img)) {
                file_img = talk_user_img;
            } else {
                if (!"".equals(cam_user_img)) {
                    file_img = cam_user_img;
                } else {
                    file_img = user_img;
                }
            }
        } else {
            file_img = user_img;
        }

        // Built even when file_img is empty, but it is only loaded in the non-empty branch below.
        String imgURL = TopApplication.HOME_URL + "upload/talk/" + user_id + "/thum/crop_" + file_img;

        String position_name = "";

        // days must parse as an integer; with days 0, "00:05:30" gives "05분 30초전", "00:00:12"
        // gives "12초전" and "02:15:40" gives "02시간 15분전", while days 3 gives "3일전".
        if (Integer.valueOf(days) <= 0) {
            if ("00".equals(times[0]) && !"00".equals(times[1])) {
                position_name = times[1] + "분 " + times[2] + "초전";
            } else if ("00".equals(times[0]) && "00".equals(times[1])) {
                position_name = times[2] + "초전";
            } else if (!"00".equals(times[0])) {
                position_name = times[0] + "시간 " + times[1] + "분전";

            }
        } else if (Integer.valueOf(days) > 0) {
            position_name = days + "일전";
        }

        // The woman drawable is the loading placeholder for everyone; the sex-specific drawable
        // appears only as the error image or when there is no file.
        RequestOptions options = new RequestOptions();
        options.placeholder(R.drawable.woman);

        if ("".equals(file_img)) {
            if ("여".equals(user_sex)) {
                Glide.with(mContext).load(R.drawable.woman)
                        .apply(options.fitCenter().circleCrop()).into(holder.tv_image);
            } else {
                Glide.with(mContext).load(R.drawable.man)
                        .apply(options.fitCenter().circleCrop()).into(holder.tv_image);
            }
        } else {
            if ("여".equals(user_sex)) {
                Glide.with(mContext).load(imgURL)
                        .apply(RequestOptions.errorOf(R.drawable.woman))
                        .apply(options.fitCenter().circleCrop()).into(holder.tv_image);
            } else {
                Glide.with(mContext).load(imgURL)
                        .apply(RequestOptions.errorOf(R.drawable.man))
                        .apply(options.fitCenter().circleCrop()).into(holder.tv_image);
            }
        }

        // Unverified posts ("N") get an extra green line appended to the name text.
        String verify = "";
        if ("N".equals(view_yn)) {
            verify = "<br/><font color='#00B700'>검증전</font>";
        }

        holder.tv_title.setText(Html.fromHtml("<font color='#000000'>" + f_p_title + "</font>"));
        if ("여".equals(user_sex)) {
            holder.btn_listen.setBackground(ContextCompat.getDrawable(mContext, R.drawable.round_red_btn));
            holder.tv_name.setText(Html.fromHtml("<font color='#FF4848'>" + u_name + ", " + user_age + ", " + user_sex + ",</font> <font color='#000000'>" + position_name + "</font>" + verify));
        } else {
            holder.btn_listen.setBackground(ContextCompat.getDrawable(mContext, R.drawable.round_blue_btn));
            holder.tv_name.setText(Html.fromHtml("<font color='#5586EB'>" + u_name + ", " + user_age + ", " + user_sex + ",</font> <font color='#000000'>" + position_name + "</font>" + verify));
        }

        // A price of exactly "0" is shown as free; any other value is shown as the price with its
        // unit.
        if (!"0".equals(audio_price)) {
            holder.bbs_audio_point.setText(Html.fromHtml("<font color='#5586EB'>" + audio_price + "별</font>"));
        } else {
            holder.bbs_audio_point.setText("무료");
        }

        holder.btn_listen.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                if ("N".equals(view_yn)) {
                    Toast.makeText(mContext, "인증 전입니다 인증 후 볼 수 있습니다", Toast.LENGTH_SHORT).show();
                } else {
                    // Listening to a post by the viewer's own sex is refused; this also stops a
                    // viewer from opening a post by someone of the same sex.
                    if (superApp.myUserSex.equals(user_sex)) {
                        Toast.makeText(mContext, "같은 성별은 보기가 불가능합니다!!", Toast.LENGTH_SHORT).show();
                    } else {
                        // Only male viewers go through the server check and possible charge; other
                        // viewers open the player without the view_yn extra.
                        if ("남".equals(superApp.myUserSex)) {
                            getViewYn(seq, user_id, u_name, audio_price);
                        } else {
                            Intent intent = new Intent(mContext, AudioViewActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("seq", seq);
                            intent.putExtra("user_id", user_id);
                            intent.putExtra("user_name", u_name);
                            intent.putExtra("user_sex", superApp.searchSex);
                            intent.putExtra("view_user_sex", superApp.myUserSex);

                            mContext.startActivity(intent);
                        }
                    }
                }
            }
        });

        holder.tv_image.requestLayout();

        // The avatar click only logs and does nothing else.
        holder.tv_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DLog.d(DEBUG_TAG, "## OnClick iv_image");
            }
        });

    }

    /**
     * Caches the row's view lookups once per inflated layout so binding does not search the view
     * tree again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView tv_title, tv_name;
        TextView bbs_audio_point;
        ImageView tv_image;
        LinearLayout btn_listen;

        public ViewHolder(View itemView) {
            super(itemView);

            tv_title = (TextView) itemView.findViewById(R.id.tv_audio_title);
            tv_name = (TextView) itemView.findViewById(R.id.tv_audio_name);
            tv_image = (ImageView) itemView.findViewById(R.id.tv_audio_View);
            btn_listen = (LinearLayout) itemView.findViewById(R.id.btn_audio_listen);
            bbs_audio_point = (TextView) itemView.findViewById(R.id.bbs_audio_point);
        }
    }

    /**
     * Strips commas and compares integers, e.g. price "1,000" against balance "500": 500 < 1000,
     * so PointCheckActivity opens with point "500" and out_point "1000", and false is returned. An
     * equal balance passes, and non-numeric or empty text throws NumberFormatException.
     */
    public boolean checkPoint(String vid_price, String user_point) {
        vid_price = vid_price.replaceAll(",", "");
        user_point = user_point.replaceAll(",", "");

        int out_point = Integer.parseInt(vid_price);
        int in_point = Integer.parseInt(user_point);

        boolean isConnected = true;

        if (in_point < out_point) {
            Intent intent = new Intent(mContext, PointCheckActivity.class);
            intent.putExtra("point", user_point);
            intent.putExtra("out_point", out_point + "");
            mContext.startActivity(intent);

            isConnected = false;
        } else {
            isConnected = true;
        }
        return isConnected;
    }

    /**
     * Sends the post's seq, owner id, name and price together with the viewer's id; handler acts
     * on the reply only when its what code is 100, the code passed here.
     */
    private void getViewYn(String seq, String user_id, String user_name, String audio_price) {
        String strURL = TopApplication.HOME_URL + "api/talk/getAudioViewYn.do";

        HashMap<String, String> hash = new HashMap<String, String>();
        hash.put("seq", seq);
        hash.put("user_id", user_id);
        hash.put("user_name", user_name);
        hash.put("audio_price", audio_price);
        hash.put("view_user_id", superApp.myUserId);

        Nao nao = new Nao(handler, strURL, mContext, 100);
        nao.execute(hash);
    }

    /**
     * Paid-listen confirmation: "yes" opens the player with view_type "V" rather than the view_yn
     * "Y" sent on the already-allowed path, and "no" only closes the dialog.
     */
    private void goView(String seq, String user_id, String user_name, String audio_price) {

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("10초음성 듣기");
        builder.setMessage(audio_price + "포인트가 소모 됩니다.\n24시간 동안 다시 듣기가 가능합니다.");
        builder.setPositiveButton("예",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();

                        Intent intent = new Intent(mContext, AudioViewActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("seq", seq);
                        intent.putExtra("user_id", user_id);
                        intent.putExtra("user_name", user_name);
                        intent.putExtra("user_sex", superApp.searchSex);
                        intent.putExtra("view_type", "V");

                        mContext.startActivity(intent);

                    }
                });

        builder.setNegativeButton("아니오",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        // Back press and outside touches cannot dismiss it, so the user must pick one of the two
        // buttons.
        builder.setCancelable(false);

        AlertDialog alert = builder.create();
        alert.show();

    }

}
