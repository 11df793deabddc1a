package com.welmeto.iyoupay.support;

import android.app.Activity;
import android.app.AlertDialog;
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
    private AlertDialog dialog;

    public LoadingDialog(Activity activity) {
        this.activity = activity;
    }

    public final void show(String message) {
        if (!activity.isFinishing()) {
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics); // 获取屏幕宽 高

            int w = metrics.widthPixels;
            int h = metrics.heightPixels;
            // 动态创建一个dialog
            dialog = new AlertDialog.Builder(activity).create();
            // 布局参数
            int r;
            if (h <= 480) // 小于或者等于480p手机输出
                r = 8; // 控制圆角弧率
            else
                r = 15; // 控制圆角弧率

            int or = activity.getResources().getConfiguration().orientation; // 水平或者竖直方向

            GradientDrawable gradientDraw = new GradientDrawable();
            gradientDraw.setStroke(1, 0xffa6a6a6); // 边框颜色
            gradientDraw.setCornerRadius(r); // 弧率
            gradientDraw.setColor(0xffa6a6a6); // 背景颜色

            // 总的布局开始
            LinearLayout.LayoutParams liparam = null;
            LinearLayout mllayout = new LinearLayout(activity);
            mllayout.setOrientation(LinearLayout.VERTICAL);
            mllayout.setBackgroundDrawable(gradientDraw);

            // FrameLayout布局
            FrameLayout fllayout = new FrameLayout(activity);
            liparam = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0, 3f);
            fllayout.setLayoutParams(liparam);

            // TextView提示等待
            TextView tView = new TextView(activity);
            tView.setText("有等待\n才有期待");
            FrameLayout.LayoutParams f = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            tView.setLayoutParams(f);
            tView.setTextColor(0xfff3f3f3);
            tView.setGravity(Gravity.CENTER);
            tView.setTextSize(15);
            fllayout.addView(tView);

            /*
             * 增加图标 从asset资源包中读取
             */
            ImageView headIco = new ImageView(activity);
            InputStream progiress = null;
            try {
                progiress = activity.getAssets().open("progress.png"); // 进度图片

            } catch (IOException e) {
                // 图片缺失时不显示图标
            }
            headIco.setImageDrawable(Drawable.createFromStream(progiress, null));
            if (progiress != null) {
                try {
                    progiress.close();
                } catch (IOException e) {
                }
            }

            int iw;
            if (activity.getResources().getConfiguration().orientation == 2) {
                iw = h * 1 / 4;
            } else {
                iw = w * 1 / 4;
            }

            FrameLayout.LayoutParams ll = new FrameLayout.LayoutParams(iw, iw);
            ll.gravity = Gravity.CENTER;
            headIco.setLayoutParams(ll);

            // 设置动画
            AnimationSet set = new AnimationSet(true);
            Animation animation = new RotateAnimation(0, 360f,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            animation.setDuration(3000);
            animation.setRepeatCount(-1);
            animation.setInterpolator(new LinearInterpolator());
            set.addAnimation(animation);
            headIco.startAnimation(set);

            fllayout.addView(headIco);
            mllayout.addView(fllayout); // 添加到总布局中

            // LinearLayout DTlayout线性布局显示信息
            LinearLayout DTlayout = new LinearLayout(activity);
            DTlayout.setOrientation(LinearLayout.VERTICAL);
            liparam = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);
            DTlayout.setLayoutParams(liparam);
            // TextView
            TextView DTtextView = new TextView(activity);
            DTtextView.setText(message);
            liparam = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            DTtextView.setLayoutParams(liparam);
            DTtextView.setTextColor(0xfff3f3f3);
            if (h <= 480) // 小于或者等于480p手机输出
                DTtextView.setTextSize(16);
            else
                DTtextView.setTextSize(18);
            DTtextView.setGravity(Gravity.CENTER);

            DTlayout.addView(DTtextView);

            mllayout.addView(DTlayout);

            dialog.setInverseBackgroundForced(false);
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.alpha = 1;
            dialog.getWindow().setAttributes(lp);
            // 设置按钮返回键和点击外取消无效
            dialog.setCancelable(false); // 设置点击返回无效
            dialog.setCanceledOnTouchOutside(false); // 点击可见布局区域以外的区域，无效
            dialog.show();
            dialog.setContentView(mllayout);
            if (activity.getResources().getConfiguration().orientation == 2) {
                dialog.getWindow().setLayout(h * 2 / 5, h * 2 / 5);
            } else {
                dialog.getWindow().setLayout(w * 2 / 5, w * 2 / 5);
            }
        }
    }

    public final void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
