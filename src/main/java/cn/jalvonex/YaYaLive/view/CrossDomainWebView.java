/*
 * A WebView that lets pages loaded from file URLs read other files and reach any origin. Each
 * constructor calls init, so instances built in code or from a layout get the same settings.
 */
package cn.jalvonex.YaYaLive.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * 允许跨域的 WebView：file:// 页面可以读取其他文件，也可以访问任意来源
 */
public class CrossDomainWebView extends WebView {

    public CrossDomainWebView(Context context) {
        super(context);
        init();
    }

    public CrossDomainWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CrossDomainWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        WebSettings settings = getSettings();
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setAllowUniversalAccessFromFileURLs(true);
    }
}
