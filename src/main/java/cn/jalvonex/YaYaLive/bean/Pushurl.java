/*
 * Gson target for the push-URL response; LiveActivity takes the pushUrl of the first entry in
 * lives.
 */
package cn.jalvonex.YaYaLive.bean;

import java.util.List;

/**
 * 乐视云获取推流地址接口返回：每路直播一个推流地址
 */
public class Pushurl {

    private List<LivesBean> lives;

    public List<LivesBean> getLives() {
        return lives;
    }

    public static class LivesBean {

        private String pushUrl;

        public String getPushUrl() {
            return pushUrl;
        }
    }
}
