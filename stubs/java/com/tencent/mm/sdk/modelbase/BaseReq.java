/*
 * Stand-in for the WeChat (Tencent) open SDK, which no package registry serves. Not the vendor's
 * code: written from this app's callers, with only the members they use.
 */
package com.tencent.mm.sdk.modelbase;

/**
 * A request sent to WeChat.
 */
public abstract class BaseReq {

    public String transaction;
}
