/*
 * Stand-in for the WeChat (Tencent) open SDK, which no package registry serves. Not the vendor's
 * code: written from this app's callers, with only the members they use.
 */
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {

    boolean registerApp(String appId);

    boolean isWXAppInstalled();

    boolean sendReq(BaseReq req);
}
