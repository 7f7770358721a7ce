/*
 * Keeps the most recent share settings in static fields, which last as long as the process;
 * setSharedSettings writes them.
 */
package cn.jalvonex.YaYaLive.utils;

/**
 * 其他工具
 */
public class Utils {

    /*最近一次分享的设置*/
    private static int sharedAccountId;
    private static int sharedType;//1 微信，2 微博
    private static int sharedState;
    private static int sharedAccountType;

    /**
     * 保存最近一次分享的设置
     */
    public static void setSharedSettings(int accountId, int type, int state, int accountType) {
        // All four fields are overwritten together, so they always come from the same call.
        sharedAccountId = accountId;
        sharedType = type;
        sharedState = state;
        sharedAccountType = accountType;
    }
}
