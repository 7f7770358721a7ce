/*
 * Stand-in for the Sina Weibo share SDK, which no package registry serves. Not the vendor's code:
 * written from this app's callers, with only the members they use.
 */
package com.sina.weibo.sdk.api.share;

import com.sina.weibo.sdk.api.WeiboMessage;

public class SendMessageToWeiboRequest {

    public String transaction;
    public WeiboMessage message;
}
