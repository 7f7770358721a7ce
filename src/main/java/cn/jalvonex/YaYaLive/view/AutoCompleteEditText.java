/*
 * An EditText subclass that passes the three standard view constructors to the parent and adds no
 * behaviour. The two-argument constructor is the one used by layout inflation.
 */
package cn.jalvonex.YaYaLive.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * 登录页的账号输入框
 */
public class AutoCompleteEditText extends EditText {

    public AutoCompleteEditText(Context context) {
        super(context);
    }

    public AutoCompleteEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoCompleteEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
