/*
 * Holds a URL string and an integer count through plain getters and setters, with no checks; the
 * count starts at 0.
 */
package cn.jalvonex.YaYaLive.bean;

public class MeetingDiscussBean {
    String url;
    int disCount;

    public int getDisCount() {
        return disCount;
    }

    public void setDisCount(int disCount) {
        this.disCount = disCount;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
