/*
 * Holds a status string and a list of meeting entries. Each entry carries an activity id, a live
 * title, a maximum number, a state code, a meeting id, start and end times, and a forbid_talk
 * value, all stored through plain getters and setters with no checks.
 */
package cn.jalvonex.YaYaLive.bean;

import java.util.List;

public class MeetingInfo {

    private String status;
    /**
     * This stays null until setContent is called, because nothing here creates an empty list.
     */
    private List<ContentBean> content;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public List<ContentBean> getContent() {
        return content;
    }

    public void setContent(List<ContentBean> content) {
        this.content = content;
    }

    /**
     * Being static, an entry can be made without an outer MeetingInfo instance.
     */
    public static class ContentBean {

        private String activity_id;
        private String live_title;
        /**
         * This is kept as a String while state and meeting_id are ints, and nothing here converts
         * it.
         */
        private String max_number;
        /**
         * An int that is never set reads as 0, so 0 cannot be told apart from a missing value;
         * this also applies to meeting_id.
         */
        private int state;
        /**
         * Start and end times are raw strings, and this class neither parses nor checks their
         * format.
         */
        private String live_start_time;
        private int meeting_id;
        private String live_end_time;
        private String forbid_talk;


        public String getActivity_id() {
            return activity_id;
        }

        public void setActivity_id(String activity_id) {
            this.activity_id = activity_id;
        }

        public String getLive_title() {
            return live_title;
        }

        public void setLive_title(String live_title) {
            this.live_title = live_title;
        }

        public String getMax_number() {
            return max_number;
        }

        public void setMax_number(String max_number) {
            this.max_number = max_number;
        }

        public int getState() {
            return state;
        }

        public void setState(int state) {
            this.state = state;
        }

        public String getLive_start_time() {
            return live_start_time;
        }

        public void setLive_start_time(String live_start_time) {
            this.live_start_time = live_start_time;
        }

        public int getMeeting_id() {
            return meeting_id;
        }

        public void setMeeting_id(int meeting_id) {
            this.meeting_id = meeting_id;
        }

        public String getLive_end_time() {
            return live_end_time;
        }

        public void setLive_end_time(String live_end_time) {
            this.live_end_time = live_end_time;
        }

        public String getForbid_talk() {
            return forbid_talk;
        }

        public void setForbid_talk(String forbid_talk) {
            this.forbid_talk = forbid_talk;
        }
    }
}
