/*
 * Shows a title-less Dialog from layout_share_dialog with two share buttons and a cancel button.
 * Each share button dismisses the dialog and then runs its Runnable, which may be null. Width and
 * gravity are set after show(), so the dialog spans the screen width at the bottom.
 */
package cn.jalvonex.YaYaLive.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import cn.jalvonex.YaYaLive.R;

/**
 * 分享对话框：微信朋友圈 / 微信好友 / 取消，从屏幕底部弹出
 */
public class ShareDialog {

    /**
     * 点击某个分享方式后先关闭对话框，再执行对应的分享
     */
    public static void showShareDialog(Activity activity, final Runnable weixinFriendCircleRun, final Runnable weixinFriendRun) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Inflated with a null parent, so the root's XML layout parameters are dropped; the window
        // size is set explicitly further down.
        View view = LayoutInflater.from(activity).inflate(R.layout.layout_share_dialog, null, false);
        dialog.setContentView(view);

        //微信朋友圈
        view.findViewById(R.id.share_wx_moments).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses before running the action, so the share starts with the dialog already
                // gone; a null Runnable just closes the dialog.
                dialog.dismiss();
                if (weixinFriendCircleRun != null) {
                    weixinFriendCircleRun.run();
                }
            }
        });
        //微信好友
        view.findViewById(R.id.share_wx_friend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (weixinFriendRun != null) {
                    weixinFriendRun.run();
                }
            }
        });
        //取消
        view.findViewById(R.id.share_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
        //显示后再设置宽度和位置，铺满屏幕宽度，贴在底部
        Window window = dialog.getWindow();
        // getWindow() can return null, and in that case the dialog keeps its default size and
        // position.
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            // MATCH_PARENT width and WRAP_CONTENT height; for example, on a 1080 px wide screen
            // the dialog is 1080 px wide and as tall as its content.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
