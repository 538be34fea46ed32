/*
 * Shows WebView fullscreen content, such as video, by adding the view that WebView hands over to
 * the window's decor view at full size and setting the fullscreen window flag. onHideCustomView
 * removes the view and clears the flag. Both methods use mCustomView to tell whether a fullscreen
 * view is currently shown.
 */
package com.mibevo.camandchat.util;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

/**
 * WebView 동영상 전체화면 지원 (onShowCustomView / onHideCustomView)
 */
public class FullscreenableChromeClient extends WebChromeClient {
    private final Activity mActivity;
    private View mCustomView;
    private CustomViewCallback mCustomViewCallback;

    public FullscreenableChromeClient(Activity activity) {
        this.mActivity = activity;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // A second show request while one view is up is declined at once by telling WebView its
        // view is already hidden.
        if (mCustomView != null) {
            callback.onCustomViewHidden();
            return;
        }
        mCustomView = view;
        mCustomViewCallback = callback;
        ((FrameLayout) mActivity.getWindow().getDecorView()).addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void onHideCustomView() {
        if (mCustomView == null) {
            return;
        }
        ((FrameLayout) mActivity.getWindow().getDecorView()).removeView(mCustomView);
        mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Cleared so the next show request is accepted; the stored callback then tells WebView the
        // custom view is gone.
        mCustomView = null;
        mCustomViewCallback.onCustomViewHidden();
    }
}
