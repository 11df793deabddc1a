/*
 * Builds and shows a modal loading box entirely in code, with no layout file. It is a rounded grey
 * panel: the upper three quarters show a fixed wait text with a spinning icon from the assets on
 * top of it, and the lower quarter shows the caller's message. All sizes come from the screen
 * metrics and the orientation. show creates a new dialog on every call, and dismiss closes and
 * forgets it, so the two are used as a pair.
 */
package com.welmeto.iyoupay.support;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

public final class LoadingDialog {
    private Activity activity;
    /**
     * Holds the dialog from the most recent show; it is null before the first show and after
     * dismiss.
     */
    private AlertDialog dialog;

    public LoadingDialog(Activity activity) {
        this.activity = activity;
    }

    public final void show(String message) {
        // Nothing is built when the activity is finishing, and the field keeps its earlier value.
        if (!activity.isFinishing()) {
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics); // 获取屏幕宽 高

            int w = metrics.widthPixels;
            int h = metrics.heightPixels;
            // 动态创建一个dialog
            dialog = new AlertDialog.Builder(activity).create();
            // 布局参数
            int radius;
            // Screen height in pixels picks the corner radius: 8 px at or below 480, otherwise 15;
            // the same test later picks the message text size.
            if (h <= 480) // 小于或者等于480p手机输出
                radius = 8; // 控制圆角弧率
            else
                radius = 15; // 控制圆角弧率

            GradientDrawable gradientDraw = new GradientDrawable();
            gradientDraw.setStroke(1, 0xffa6a6a6); // 边框颜色
            gradientDraw.setCornerRadius(radius); // 弧率
            gradientDraw.setColor(0xffa6a6a6); // 背景颜色

            // 总的布局开始
            LinearLayout.LayoutParams liparam = null;
            LinearLayout mllayout = new LinearLayout(activity);
            mllayout.setOrientation(LinearLayout.VERTICAL);
            mllayout.setBackgroundDrawable(gradientDraw);

            // FrameLayout布局
            FrameLayout fllayout = new FrameLayout(activity);
            // Weight 3 with zero height gives this frame three quarters of the panel height,
            // against weight 1 for the message area.
            liparam = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0, 3f);
            fllayout.setLayoutParams(liparam);

            // TextView提示等待
            TextView tView = new TextView(activity);
            tView.setText("有等待\n才有期待");
            FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            tView.setLayoutParams(textParams);
            tView.setTextColor(0xfff3f3f3);
            tView.setGravity(Gravity.CENTER);
            tView.setTextSize(15);
            // The text is added before the icon, so in the FrameLayout the icon draws over it, and
            // both are centred.
            fllayout.addView(tView);

            /*
             * 增加图标 从asset资源包中读取
             */
            ImageView headIco = new ImageView(activity);
            InputStream progress = null;
            try {
                progress = activity.getAssets().open("progress.png"); // 进度图片

            } catch (IOException e) {
                // 图片缺失时不显示图标
            }
            headIco.setImageDrawable(Drawable.createFromStream(progress, null));
            // The stream is only needed while the drawable is decoded, so it is closed right
            // after. A failed open leaves it null, which skips the close.
            if (progress != null) {
                try {
                    progress.close();
                } catch (IOException e) {
                }
            }

            int iconSize;
            // The icon side is a quarter of the height in landscape and a quarter of the width in
            // portrait; e.g. a 720-px-wide portrait screen gives 180 px.
            if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                iconSize = h / 4;
            } else {
                iconSize = w / 4;
            }

            FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(iconSize, iconSize);
            iconParams.gravity = Gravity.CENTER;
            headIco.setLayoutParams(iconParams);

            // 设置动画
            AnimationSet set = new AnimationSet(true);
            // One full turn about the icon's own centre every 3000 ms, repeating forever at a
            // constant speed because of the linear interpolator.
            Animation animation = new RotateAnimation(0, 360f,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            animation.setDuration(3000);
            animation.setRepeatCount(Animation.INFINITE);
            animation.setInterpolator(new LinearInterpolator());
            set.addAnimation(animation);
            headIco.startAnimation(set);

            fllayout.addView(headIco);
            mllayout.addView(fllayout); // 添加到总布局中

            // LinearLayout messageLayout线性布局显示信息
            LinearLayout messageLayout = new LinearLayout(activity);
            messageLayout.setOrientation(LinearLayout.VERTICAL);
            liparam = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);
            messageLayout.setLayoutParams(liparam);
            // TextView
            TextView messageView = new TextView(activity);
            messageView.setText(message);
            liparam = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            messageView.setLayoutParams(liparam);
            messageView.setTextColor(0xfff3f3f3);
            if (h <= 480) // 小于或者等于480p手机输出
                messageView.setTextSize(16);
            else
                messageView.setTextSize(18);
            messageView.setGravity(Gravity.CENTER);

            messageLayout.addView(messageView);

            mllayout.addView(messageLayout);

            dialog.setInverseBackgroundForced(false);
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.alpha = 1;
            dialog.getWindow().setAttributes(lp);
            // 设置按钮返回键和点击外取消无效
            dialog.setCancelable(false); // 设置点击返回无效
            dialog.setCanceledOnTouchOutside(false); // 点击可见布局区域以外的区域，无效
            // show() has to come before setContentView and setLayout, because AlertDialog sets up
            // its own content on first show and would replace a view set earlier.
            dialog.show();
            dialog.setContentView(mllayout);
            // The window is a square, two fifths of the same dimension used for the icon; the
            // 720-px portrait example gives 288 by 288, whose weight-3 frame is 216 high and holds
            // the 180-px icon.
            if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                dialog.getWindow().setLayout(h * 2 / 5, h * 2 / 5);
            } else {
                dialog.getWindow().setLayout(w * 2 / 5, w * 2 / 5);
            }
        }
    }

    public final void dismiss() {
        // The null check and the reset make a second call, or a call before any show, do nothing.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
