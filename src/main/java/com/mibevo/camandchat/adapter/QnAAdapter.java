/*
 * Renders question-and-answer history as chat-style rows for a list view. Each row shows the
 * user's question bubble with its date and, when an answer exists, an answer block with a fixed
 * call-center avatar and a fixed answerer label. getView inflates qna_row again for every position
 * instead of reusing convertView, so visibility set for one row never leaks into another. The same
 * list is passed to ArrayAdapter, which uses it for the item count.
 */
package com.mibevo.camandchat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.mibevo.camandchat.R;
import com.mibevo.camandchat.TopApplication;
import com.mibevo.camandchat.util.Util;

import java.util.ArrayList;
import java.util.HashMap;

import me.himanshusoni.chatmessageview.ChatMessageView;

public class QnAAdapter extends ArrayAdapter {
    private static final String DEBUG_TAG = "##QnAAdapter";
    private Context mContext = null;
    /**
     * Same list object handed to the superclass, so positions here line up with the ArrayAdapter
     * count.
     */
    private ArrayList<HashMap> items;
    private TopApplication superApp;

    public QnAAdapter(Context context, int resourceId, ArrayList items) {
        super(context, resourceId, items);
        mContext = context;
        superApp = (TopApplication)mContext.getApplicationContext();

        this.items = items;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh inflate on every call means each row starts from the layout's default
        // visibilities.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.qna_row, null);
        HashMap noticeInfo = this.items.get(position);


        // A null entry returns the freshly inflated row with no text filled in.
        if (noticeInfo != null) {
            //받은 질문 정보
            String question = Util.trim(noticeInfo.get("question"));
            String answer = Util.trim(noticeInfo.get("answer"));
            String readYn = Util.trim(noticeInfo.get("read_yn"));
            String questionDate = Util.trim(noticeInfo.get("question_date"));
            String answerDate = Util.trim(noticeInfo.get("answer_date"));

            //내 질문
            final TextView txt_qna_msg_my = (TextView) v.findViewById(R.id.txt_qna_msg_my);
            final TextView qna_time_my = (TextView) v.findViewById(R.id.qna_time_my);
            txt_qna_msg_my.setText(question);
            qna_time_my.setText(questionDate);

            //답변
            final TextView txt_qna_msg_you = (TextView) v.findViewById(R.id.txt_qna_msg_you);
            final TextView qna_time_you = (TextView) v.findViewById(R.id.qna_time_you);
            final TextView qna_name_you = (TextView) v.findViewById(R.id.qna_name_you);
            final ImageView image_qna_you = (ImageView) v.findViewById(R.id.image_qna_you);

            //답변이 있을때
            if( !"".equals(answer)) {
                final LinearLayout qna_answer = (LinearLayout) v.findViewById(R.id.qna_answer);
                qna_answer.setVisibility(View.VISIBLE);

                //CIRCLE 형식으로 프로파일 표시
                RequestOptions options = new RequestOptions();
                options.placeholder(R.drawable.call_center) ;

                Glide.with(mContext).load(R.drawable.call_center)
                        .apply(options.fitCenter()
                                .circleCrop())
                        .into(image_qna_you);

                qna_time_you.setText(answerDate);
                // The answerer label is a fixed string, not a field of the entry.
                qna_name_you.setText("관리자");
                txt_qna_msg_you.setText(answer);
            }

            //질문이 없을때
            if("".equals(question)){
                final ChatMessageView qna_question = (ChatMessageView) v.findViewById(R.id.qna_question);
                qna_question.setVisibility(View.GONE);
            } else
            {
                final ChatMessageView qna_question = (ChatMessageView) v.findViewById(R.id.qna_question);
                qna_question.setVisibility(View.VISIBLE);

            }

        }
        return v;
    }

}
