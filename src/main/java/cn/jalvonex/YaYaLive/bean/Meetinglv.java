/*
 * Gson target for the meeting list; field names must equal the JSON keys because no renaming
 * annotations are used. Meeting_being_fm reads status separately with JSONObject and uses this
 * class only to walk content and filter by state.
 */
package cn.jalvonex.YaYaLive.bean;

import java.util.List;

/**
 * 会议列表接口返回：status 和会议列表；state 1 为即将开始，2 为正在进行，3 为已结束
 */
public class Meetinglv {

    private String status;
    private List<ContentBean> content;

    public List<ContentBean> getContent() {
        return content;
    }

    public static class ContentBean {

        private String meetingname;
        private int meetingid;
        private String livestarttime;
        private String liveendtime;
        /**
         * Left at 0 when the key is absent, which the ongoing-meeting filter (state 2) does not
         * match.
         */
        private int state;

        public String getMeetingname() {
            return meetingname;
        }

        public int getMeetingid() {
            return meetingid;
        }

        public String getLivestarttime() {
            return livestarttime;
        }

        public String getLiveendtime() {
            return liveendtime;
        }

        public int getState() {
            return state;
        }
    }
}
