/*
 * Stand-in for the WeChat (Tencent) open SDK, which no package registry serves. Not the vendor's
 * code: written from this app's callers, with only the members they use.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelbase.BaseReq;

/**
 * The API it makes reports WeChat as installed and sends nothing anywhere: it only keeps the last
 * request, which tests read with {@link #lastRequest()}.
 */
public final class WXAPIFactory {

    private static volatile BaseReq lastRequest;

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return true;
            }

            @Override
            public boolean isWXAppInstalled() {
                return true;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                lastRequest = req;
                return true;
            }
        };
    }

    /** The last request any stand-in API was sent, or null. */
    public static BaseReq lastRequest() {
        return lastRequest;
    }
}
