/*
 * Stand-in for the WeChat (Tencent) open SDK, which no package registry serves. Not the vendor's
 * code: written from this app's callers, with only the members they use.
 */
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage {

    public String title;
    public String description;
    public byte[] thumbData;
    public IMediaObject mediaObject;

    public WXMediaMessage(IMediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }

    /** What a message carries, such as a web page. */
    public interface IMediaObject {
    }
}
