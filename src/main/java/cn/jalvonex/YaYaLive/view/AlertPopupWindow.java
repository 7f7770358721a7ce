/*
 * Shows a centered alert popup with a message and either a cancel and a confirm button or a single
 * confirm button, depending on which constructor builds it. Each constructor inflates one of two
 * layouts, fills the text views (a null string becomes empty text) and registers this object as
 * the click handler for the container and the text views. onClick routes by view id: tapping the
 * background container dismisses the popup, while a button calls its stored listener and then
 * dismisses it. Listeners can be replaced later through the setters, and show displays the popup
 * after construction.
 */
package cn.jalvonex.YaYaLive.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.jalvonex.YaYaLive.R;

public class AlertPopupWindow extends PopupWindow implements View.OnClickListener{

    /**
     * Views ending in 2 come only from the single-button layout; each instance fills either this
     * set or that one, and the other stays null.
     */
    private LinearLayout alert_popup_container;
    private LinearLayout alert_popup_container2;

    private TextView tv_content;
    private TextView tv_cancel;
    private TextView tv_confirm;
    private TextView tv_content2;
    private TextView tv_confirm2;

    private Context context;

    /**
     * Stays null after the single-button constructor unless setAlertCancelListener is called;
     * onClick skips the cancel action while it is null.
     */
    private onAlertCancelListener cancelListener;

    private onAlertConfirmListener confirmListener;

    /**
     * Centers the popup over the window holding parent with no offset; the content view must
     * already be set, which every constructor does.
     */
    public void show(View parent){
        showAtLocation(parent, Gravity.CENTER,0,0);
    }

    /**
     * Two-button popup sized to match the parent in both directions, so the container covers the
     * screen and catches taps around the dialog.
     */
    public AlertPopupWindow(Context context, String contentName, String cancelName, onAlertCancelListener cancelListener,
                            String confirmName, onAlertConfirmListener confirmListener){
        this.context = context;

        View contentView = LayoutInflater.from(context).inflate(R.layout.layout_alert_popup,null,false);
        setContentView(contentView);
        setOutsideTouchable(true);
        setFocusable(true);
        setTouchable(true);
        setHeight(LinearLayout.LayoutParams.MATCH_PARENT);
        setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
        // A non-null background lets the outside-touch and dismiss behaviour take effect on older
        // Android releases.
        setBackgroundDrawable(new ColorDrawable());

        alert_popup_container = (LinearLayout) contentView.findViewById(R.id.alert_popup_container);
        tv_content = (TextView) contentView.findViewById(R.id.popup_tv_content);
        tv_cancel = (TextView) contentView.findViewById(R.id.popup_tv_cancel);
        tv_confirm = (TextView) contentView.findViewById(R.id.popup_tv_confirm);
        if(contentName != null){
            tv_content.setText(contentName);
        }else{
            tv_content.setText("");
        }
        if(cancelName != null){
            tv_cancel.setText(cancelName);
        }else{
            tv_cancel.setText("");
        }
        if(confirmName != null){
            tv_confirm.setText(confirmName);
        }else{
            tv_confirm.setText("");
        }

        // The message view gets a listener even though onClick does nothing for it, so a tap on
        // the message is consumed there and does not reach the container, which would dismiss.
        alert_popup_container.setOnClickListener(this);
        tv_content.setOnClickListener(this);
        tv_cancel.setOnClickListener(this);
        tv_confirm.setOnClickListener(this);

        this.cancelListener = cancelListener;
        this.confirmListener = confirmListener;
    }

    /**
     * Same as the first constructor, but the caller supplies width and height, either pixel sizes
     * or layout constants such as MATCH_PARENT.
     */
    public AlertPopupWindow(Context context,int width, int height,String contentName, String cancelName, onAlertCancelListener cancelListener,
                            String confirmName, onAlertConfirmListener confirmListener){
        this.context = context;

        View contentView = LayoutInflater.from(context).inflate(R.layout.layout_alert_popup,null,false);
        setContentView(contentView);
        setOutsideTouchable(true);
        setFocusable(true);
        setTouchable(true);
        setHeight(height);
        setWidth(width);
        setBackgroundDrawable(new ColorDrawable());

        alert_popup_container = (LinearLayout) contentView.findViewById(R.id.alert_popup_container);
        tv_content = (TextView) contentView.findViewById(R.id.popup_tv_content);
        tv_cancel = (TextView) contentView.findViewById(R.id.popup_tv_cancel);
        tv_confirm = (TextView) contentView.findViewById(R.id.popup_tv_confirm);
        if(contentName != null){
            tv_content.setText(contentName);
        }else{
            tv_content.setText("");
        }
        if(cancelName != null){
            tv_cancel.setText(cancelName);
        }else{
            tv_cancel.setText("");
        }
        if(confirmName != null){
            tv_confirm.setText(confirmName);
        }else{
            tv_confirm.setText("");
        }

        alert_popup_container.setOnClickListener(this);
        tv_content.setOnClickListener(this);
        tv_cancel.setOnClickListener(this);
        tv_confirm.setOnClickListener(this);

        this.cancelListener = cancelListener;
        this.confirmListener = confirmListener;
    }

    /**
     * Single-button variant using the other layout; only the confirm listener is stored.
     */
    public AlertPopupWindow(Context context, String contentName, String confirmName, onAlertConfirmListener confirmListener){

        this.context = context;

        View contentView = LayoutInflater.from(context).inflate(R.layout.layout_alert_popup_one,null,false);
        setContentView(contentView);
        setOutsideTouchable(true);
        setFocusable(true);
        setTouchable(true);
        setHeight(LinearLayout.LayoutParams.MATCH_PARENT);
        setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
        setBackgroundDrawable(new ColorDrawable());

        alert_popup_container2 = (LinearLayout) contentView.findViewById(R.id.alert_popup_container2);
        tv_content2 = (TextView) contentView.findViewById(R.id.popup_tv_content2);
        tv_confirm2 = (TextView) contentView.findViewById(R.id.popup_tv_confirm2);
        if(contentName != null){
            tv_content2.setText(contentName);
        }else{
            tv_content2.setText("");
        }
        if(confirmName != null){
            tv_confirm2.setText(confirmName);
        }else{
            tv_confirm2.setText("");
        }

        alert_popup_container2.setOnClickListener(this);
        tv_content2.setOnClickListener(this);
        tv_confirm2.setOnClickListener(this);

        this.confirmListener = confirmListener;

    }


    @Override
    public void onClick(View v) {
        // Ids from both layouts share one switch, because only views from the inflated layout can
        // ever be clicked.
        switch (v.getId()){
            case R.id.alert_popup_container:
                dismiss();
                break;
            case R.id.popup_tv_content:

                break;
            case R.id.popup_tv_cancel:
                // With no listener the tap is ignored and the popup stays open; with one, the
                // callback runs before dismiss, so it sees the popup still showing.
                if(cancelListener != null){
                    cancelListener.cancel();
                    dismiss();
                }
                break;
            case R.id.popup_tv_confirm:
                if(confirmListener != null){
                    confirmListener.confirm();
                    dismiss();
                }
                break;
            case R.id.alert_popup_container2:
                dismiss();
                break;
            // Confirm button of the single-button layout, handled like the two-button confirm and
            // sharing the same confirmListener field.
            case R.id.popup_tv_confirm2:
                if(confirmListener != null){
                    confirmListener.confirm();
                    dismiss();
                }
                break;
        }
    }

    /**
     * Replaces the callback and takes effect on the next cancel tap; passing null makes the cancel
     * button do nothing.
     */
    public void setAlertCancelListener(onAlertCancelListener cancelListener){
        this.cancelListener = cancelListener;
    }

    /**
     * Replaces the callback used by the confirm buttons of both layouts.
     */
    public void setAlertConfirmListener(onAlertConfirmListener confirmListener){
        this.confirmListener = confirmListener;
    }

    /**
     * 取消菜单View的点击事件回调接口
     */
    public interface onAlertCancelListener{
        void cancel();
    }

    /**
     * 确定菜单View的点击事件回调接口
     */
    public interface onAlertConfirmListener{
        void confirm();
    }

}
