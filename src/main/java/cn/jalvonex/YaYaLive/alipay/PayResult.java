/*
 * Splits a semicolon-joined payment result before each known key and takes, for each part, the
 * text between "key={" and the last "}". It keeps resultStatus, memo and result, and only
 * resultStatus has a getter.
 */
package cn.jalvonex.YaYaLive.alipay;

import android.text.TextUtils;

/**
 * 支付宝支付结果，格式为 resultStatus={9000};memo={...};result={...}，每项取大括号里的内容。
 * 9000 支付成功，8000 支付结果确认中，其他值为支付失败
 */
public class PayResult {

    private String resultStatus;
    private String memo;
    private String result;

    public PayResult(String rawResult) {
        // Null or empty input leaves all three fields null.
        if (TextUtils.isEmpty(rawResult)) {
            return;
        }
        // 只在下一项的 "键={" 前面的分号处拆开，值里面的分号不受影响
        String[] resultParams = rawResult.split(";(?=(resultStatus|memo|result)=\\{)");
        // For example, "resultStatus={9000};memo={a;b};result={x}" splits into three parts, and
        // memo keeps "a;b".
        for (String resultParam : resultParams) {
            if (resultParam.startsWith("resultStatus={")) {
                resultStatus = getValue(resultParam, "resultStatus");
            } else if (resultParam.startsWith("memo={")) {
                memo = getValue(resultParam, "memo");
            } else if (resultParam.startsWith("result={")) {
                result = getValue(resultParam, "result");
            }
        }
    }

    /**
     * 取 key={...} 大括号里的内容（到最后一个右括号为止）
     */
    private String getValue(String content, String key) {
        String prefix = key + "={";
        int end = content.lastIndexOf("}");
        // With no "}" after the prefix, lastIndexOf gives -1 and the rest of the string is
        // returned; for example, "memo={abc" gives "abc".
        if (end < prefix.length()) {
            return content.substring(prefix.length());
        }
        return content.substring(prefix.length(), end);
    }

    public String getResultStatus() {
        return resultStatus;
    }
}
