package com.mibevo.camandchat.util;

import android.content.Context;

/**
 * <b>DLog</b>
 * <p>Debug Log</p>
 */
public class DLog {
    /**
     * 경고, 심각한, 예외처리시 필요한 곳에서만 사용
     *
     * @param tag Log tag
     * @param msg Log Message
     */
    public static final void e(String tag, String msg) {
    }

    /**
     * 경고, 심각한, 예외처리시 필요한 곳에서만 사용
     *
     * @param context Context
     * @param msg     Log Message
     */
    public static final void e(Context context, String msg) {
    }

    /**
     * 경고, 안심, 실패시 사용(get, set 등)
     *
     * @param tag Log tag
     * @param msg Log Message
     */
    public static final void w(String tag, String msg) {
    }

    /**
     * 경고, 안심, 실패시 사용(get, set 등)
     *
     * @param context Context
     * @param msg     Log Message
     */
    public static final void w(Context context, String msg) {
    }

    /**
     * 모든, 제한적 로그 출력, 안심시 사용
     *
     * @param tag Log tag
     * @param msg Log Message
     */
    public static final void i(String tag, String msg) {
    }

    /**
     * 모든, 제한적 로그 출력, 안심시 사용
     *
     * @param context Context
     * @param msg     Log Message
     */
    public static final void i(Context context, String msg) {
    }

    /**
     * 디버깅용
     *
     * @param tag Log tag
     * @param msg Log Message
     */
    public static final void d(String tag, String msg) {
    }

    /**
     * 디버깅용
     *
     * @param context Context
     * @param msg     Log Message
     */
    public static final void d(Context context, String msg) {
    }

    /**
     * 모든 로그 출력(디버깅, 특정 이벤트 추적시 사용하고 커밋하기 전에 지울것)
     *
     * @param tag Log tag
     * @param msg Log Message
     */
    public static final void v(String tag, String msg) {
    }

    /**
     * 모든 로그 출력(디버깅, 특정 이벤트 추적시 사용하고 커밋하기 전에 지울것)
     *
     * @param context Context
     * @param msg     Log Message
     */
    public static final void v(Context context, String msg) {
    }
}
