/*
 * Shows a fixed list of withdrawal requests, each a HashMap with bank details, the requested
 * points, the request date and a status flag. The list passed to the constructor is read directly
 * by onBindViewHolder and getItemCount. Each row shows the bank account, the amount and whether
 * the payout is marked done.
 */
package com.mibevo.camandchat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mibevo.camandchat.R;
import com.mibevo.camandchat.TopApplication;
import com.mibevo.camandchat.util.Util;

import java.util.ArrayList;
import java.util.HashMap;

public class MoneyAdapter extends RecyclerView.Adapter<MoneyAdapter.ViewHolder> {

    private static final String DEBUG_TAG = "##MoneyAdapter";

    Context             mContext;
    /**
     * Held by reference. If the caller changes it, the caller must notify the adapter, or the
     * counts and rows fall out of sync.
     */
    ArrayList<HashMap>  bankList;
    TopApplication      superApp   = null;

    public MoneyAdapter(Context mContext, ArrayList<HashMap> bankList) {
        this.mContext	        = mContext;
        this.bankList		    = bankList;
        this.superApp		    = (TopApplication) this.mContext.getApplicationContext();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        View view;
        TextView bank_tv_title;
        TextView bank_tv_date;

        public ViewHolder(View view) {
            super(view);
            this.view			    = view;
            bank_tv_title		    = view.findViewById(R.id.bank_tv_title);
            bank_tv_date	    	= view.findViewById(R.id.bank_tv_date);
        }
    }

    @Override
    public MoneyAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view				= LayoutInflater.from(parent.getContext()).inflate(R.layout.money_list_item, parent, false);
        MoneyAdapter.ViewHolder holder 	= new MoneyAdapter.ViewHolder(view);
        
        return holder;
    }

    @Override
    public void onBindViewHolder(MoneyAdapter.ViewHolder holder, int position) {
        final HashMap   item            = bankList.get(position);
        final String    bank_name	    = Util.trim(item.get("bank"));
        final String    account_name    = Util.trim(item.get("bank_name"));
        final String    account_number  = Util.trim(item.get("bank_num"));
        final String    req_date	    = "" + item.get("reg_date");
        final String    end_date        = "" + item.get("end_date");
        final String    out_point       = "" + item.get("out_point");
        final String    inPoint         = "" + item.get("stat");
        // Only stat "Y" reads as deposit completed; any other value, including a missing one,
        // reads as pending.
        String          strInPoint      = "Y".equals(inPoint) ? "입금 완료" : "입금 대기중";

        // out_point must be an integer string, otherwise parseInt throws NumberFormatException
        // during binding.
        final int exchPoint = Integer.parseInt(out_point);

        // The same number is shown as both the point amount and the won amount. For example, 5000
        // shows "5000별 (5000원)".
        holder.bank_tv_title.setText(bank_name + "("+account_name+"-"+account_number+")"+"\n환급신청 금액 : " + exchPoint + "별 ("+exchPoint+"원)");
        holder.bank_tv_date.setText("신청일 : " + req_date+", " + strInPoint + "\n실 입금은 수수료등을 뺀 금액을 입금하여 드립니다. 약관 참조");
    }

    @Override
    public int getItemCount() {
        return bankList.size();
    }
}
