/*
 * Gson target for the login response. status is parsed but has no getter; each content entry
 * exposes gzhuserid as an int and sessionid as a string.
 */
package cn.jalvonex.YaYaLive.bean;

import java.util.List;

/**
 * 登录接口返回：status 和用户信息列表（gzhuserid、sessionid）
 */
public class Login {

    private String status;
    private List<ContentBean> content;

    public List<ContentBean> getContent() {
        return content;
    }

    public static class ContentBean {

        private int gzhuserid;
        private String sessionid;

        public int getGzhuserid() {
            return gzhuserid;
        }

        public String getSessionid() {
            return sessionid;
        }
    }
}
