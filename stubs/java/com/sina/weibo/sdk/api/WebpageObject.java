/*
 * Stand-in for the Sina Weibo share SDK, which no package registry serves. Not the vendor's code:
 * written from this app's callers, with only the members they use.
 */
package com.sina.weibo.sdk.api;

public class WebpageObject {

    public String identify;
    public String title;
    public String description;
    public byte[] thumbData;
    public String actionUrl;
    public String defaultText;
}
