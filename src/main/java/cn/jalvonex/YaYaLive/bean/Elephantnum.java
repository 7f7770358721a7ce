/*
 * Gson target for a credit response: a status string plus a list whose entries each carry an
 * integer gzhcredit. Only the list has a getter.
 */
package cn.jalvonex.YaYaLive.bean;

import java.util.List;

/**
 * 象数接口返回：status 和象数（gzhcredit）
 */
public class Elephantnum {

    private String status;
    private List<ContentBean> content;

    public List<ContentBean> getContent() {
        return content;
    }

    public static class ContentBean {

        private int gzhcredit;

        public int getGzhcredit() {
            return gzhcredit;
        }
    }
}
