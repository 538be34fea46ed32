package com.mibevo.camandchat.dialog;

import android.app.Dialog;
import android.content.Context;

import com.mibevo.camandchat.R;

/**
 * 대기 중 표시 다이얼로그 (제목 없는 투명 창에 진행 원)
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context, R.style.NewDialog);
        setContentView(R.layout.progress_circle);
    }
}
