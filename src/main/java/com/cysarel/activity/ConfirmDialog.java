/*
 * Builds in code a dialog that asks whether to close an ad and give up its reward, with every size
 * scaled from the screen's short side. The constructor fixes the sizes, onCreate makes the window
 * square and builds the view tree through init, and changeOrientation rotates that tree
 * afterwards. The close label dismisses the dialog and then notifies the listener from
 * setConfirmListener; the continue label only dismisses. Text is Chinese or English depending on
 * the locale.
 */
package com.cysarel.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Locale;

/**
 * 广告关闭确认弹窗
 */

class ConfirmDialog extends AlertDialog {

    /**
     * Orientation codes for changeOrientation; any value other than the three rotated ones is
     * treated like PORTRAIT.
     */
    static final int PORTRAIT = 0;
    static final int LANDSCAPE_LEFT = 1;
    static final int LANDSCAPE_RIGHT = 2;
    static final int UPSIDE_DOWN = 3;

    /**
     * Multiplied by the screen short side to give a pixel text size, e.g. 1080 × 0.05 = 54 px for
     * the message and both labels.
     */
    private static final float TEXT_RATIO = 0.05f; // 文字大小比例
    private static final float PANEL_RATIO = 0.84f; // 弹窗大小比例
    private static final int LIGHT_COLOR = 0xff16419c; // 轻色调

    private int mScreenShortSide; // 屏幕短边
    private int mDialogSide; // 弹窗边长
    private int mPanelShortSide; // 卡片短边
    private FrameLayout mContentView; // 内容布局
    private OnConfirmClickListener mListener; // 回调

    ConfirmDialog(@NonNull Context context) {
        super(context);
        // Takes the smaller of width and height so sizes do not depend on the current orientation;
        // 1080×1920 and 1920×1080 both give 1080, and a dialog side of 907.
        mScreenShortSide = getContext().getResources().getDisplayMetrics().widthPixels;
        if (mScreenShortSide > getContext().getResources().getDisplayMetrics().heightPixels) {
            mScreenShortSide = getContext().getResources().getDisplayMetrics().heightPixels;
        }
        mDialogSide = (int) (mScreenShortSide * PANEL_RATIO);
        // The white panel is wider than tall: with a 907 side it is 907 × 482, since 482.5 is
        // truncated.
        mPanelShortSide = (int) (mDialogSide * 0.532);
        // Touches outside the window do not dismiss it.
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getWindow() != null) {
            // Copies the current window attributes and overrides only width and height, making the
            // window a square of mDialogSide so the panel still fits when rotated by 90 or 270
            // degrees (907 × 482 turned becomes 482 × 907).
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(getWindow().getAttributes());
            layoutParams.width = mDialogSide;
            layoutParams.height = mDialogSide;
            getWindow().setAttributes(layoutParams);
        }
        // init must run before setContentView because it is what creates mContentView.
        init();
        setContentView(mContentView);
    }

    // 弹窗旋转
    void changeOrientation(int orientation) {
        // Before onCreate has built the view tree the call is ignored, so an orientation passed
        // earlier is not kept.
        if (mContentView == null) {
            return;
        }
        if (orientation == UPSIDE_DOWN) {
            mContentView.setRotation(180.0f);
        } else if (orientation == LANDSCAPE_LEFT) {
            mContentView.setRotation(90.0f);
        } else if (orientation == LANDSCAPE_RIGHT) {
            mContentView.setRotation(270.0f);
        } else {
            mContentView.setRotation(0.0f);
        }
    }

    private void init() {
        // 内容布局
        mContentView = new FrameLayout(getContext());
        FrameLayout.LayoutParams contentParams =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        contentParams.gravity = Gravity.CENTER;
        mContentView.setLayoutParams(contentParams);
        mContentView.setBackgroundColor(Color.TRANSPARENT);

        // 弹窗布局
        FrameLayout dialogView = new FrameLayout(getContext());
        dialogView.setBackgroundColor(Color.WHITE);
        FrameLayout.LayoutParams dialogParams = new FrameLayout.LayoutParams(mDialogSide, mPanelShortSide);
        dialogParams.gravity = Gravity.CENTER;
        dialogView.setLayoutParams(dialogParams);

        // 标题
        TextView titleView = new TextView(getContext());
        titleView.setText(getTitleText());
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        titleView.setBackgroundColor(LIGHT_COLOR);
        FrameLayout.LayoutParams titleParams =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (mPanelShortSide * 0.2));
        titleView.setGravity(Gravity.CENTER);
        titleView.setLayoutParams(titleParams);

        // 内容
        TextView messageView = new TextView(getContext());
        messageView.setText(getMessageText());
        messageView.setTextColor(Color.BLACK);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mScreenShortSide * TEXT_RATIO);
        messageView.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams messageParams =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        messageParams.gravity = Gravity.CENTER;
        messageView.setLayoutParams(messageParams);

        // 确定
        TextView positiveView = new TextView(getContext());
        positiveView.setText(getPositiveText());
        positiveView.setTextColor(0xffd1d1d1);
        positiveView.setGravity(Gravity.CENTER);
        positiveView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mScreenShortSide * TEXT_RATIO);
        FrameLayout.LayoutParams positiveParams =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        positiveParams.bottomMargin = (int) (mPanelShortSide * 0.1);
        positiveParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
        // Left margin is 0.6 of the panel height for Chinese and 0.4 otherwise, e.g. 289 or 192 px
        // for a 482 px panel; the continue label mirrors it from the right edge.
        positiveParams.leftMargin = isZH() ? (int) (mPanelShortSide * 0.6) : (int) (mPanelShortSide * 0.4);
        positiveView.setLayoutParams(positiveParams);
        positiveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses before notifying, so the listener runs with the dialog already
                // closing; with no listener set the click only closes the dialog.
                dismiss();
                if (mListener != null) {
                    mListener.onPositiveClicked();
                }
            }
        });

        // 取消
        TextView negativeView = new TextView(getContext());
        negativeView.setText(getNegativeText());
        negativeView.setTextColor(LIGHT_COLOR);
        negativeView.setGravity(Gravity.CENTER);
        negativeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mScreenShortSide * TEXT_RATIO);
        FrameLayout.LayoutParams negativeParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        negativeParams.bottomMargin = (int) (mPanelShortSide * 0.1);
        negativeParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        negativeParams.rightMargin = isZH() ? (int) (mPanelShortSide * 0.6) : (int) (mPanelShortSide * 0.4);
        negativeView.setLayoutParams(negativeParams);
        negativeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only dismisses; the listener has no negative callback, so the caller is not told
                // of this choice.
                dismiss();
            }
        });

        dialogView.addView(titleView);
        dialogView.addView(messageView);
        dialogView.addView(positiveView);
        dialogView.addView(negativeView);

        mContentView.addView(dialogView);
    }

    /**
     * The click handler reads mListener when clicked, so this can be called before or after
     * showing; null turns the callback off.
     */
    void setConfirmListener(OnConfirmClickListener listener) {
        mListener = listener;
    }

    private String getMessageText() {
        return isZH() ? "跳过广告将失去奖励，是否跳过？" : "Closing ad will lose reward, still close?";
    }

    private String getPositiveText() {
        return isZH() ? "跳过" : "Close";
    }

    private String getNegativeText() {
        return isZH() ? "取消" : "Continue";
    }

    private String getTitleText() {
        return isZH() ? "注意" : "Note";
    }

    /**
     * A null locale or empty language gives false, so English strings are the fallback; any
     * language code containing zh counts as Chinese.
     */
    private boolean isZH() {
        Locale locale = getContext().getResources().getConfiguration().locale;
        return locale != null && !TextUtils.isEmpty(locale.getLanguage())
                && locale.getLanguage().contains("zh");
    }

    interface OnConfirmClickListener {

        void onPositiveClicked();
    }
}
