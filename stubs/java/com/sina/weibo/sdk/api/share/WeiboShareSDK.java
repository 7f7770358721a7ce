/*
 * Stand-in for the Sina Weibo share SDK, which no package registry serves. Not the vendor's code:
 * written from this app's callers, with only the members they use.
 */
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;

/**
 * The API it makes reports no Weibo client installed, so nothing is ever sent.
 */
public final class WeiboShareSDK {

    private WeiboShareSDK() {
    }

    public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
        return new IWeiboShareAPI() {
            @Override
            public boolean registerApp() {
                return true;
            }

            @Override
            public boolean isWeiboAppInstalled() {
                return false;
            }

            @Override
            public boolean sendRequest(Activity activity, SendMessageToWeiboRequest request) {
                return false;
            }
        };
    }
}
