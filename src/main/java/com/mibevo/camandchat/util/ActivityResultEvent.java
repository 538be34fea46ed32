/*
 * Immutable holder that carries the request code, result code and result Intent of one activity
 * result as a single object; the constructor sets all three fields and the getters only read them.
 */
package com.mibevo.camandchat.util;

import android.content.Intent;

/**
 * onActivityResult 결과를 Fragment 에 전달하는 이벤트
 */
public class ActivityResultEvent {
    private final int requestCode;
    private final int resultCode;
    private final Intent data;

    public ActivityResultEvent(int requestCode, int resultCode, Intent data) {
        this.requestCode = requestCode;
        this.resultCode = resultCode;
        this.data = data;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public int getResultCode() {
        return resultCode;
    }

    public Intent getData() {
        return data;
    }
}
