/*
 * Signs a parameter map by sorting the names, joining each name with its value, appending a fixed
 * key and hashing the result with MD5 as lowercase hex. LiveActivity signs its push-URL parameters
 * this way.
 */
package cn.jalvonex.YaYaLive.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * MD5 和乐视云接口签名
 */
public class GetSign {

    /**
     * 乐视云 secretkey（占位，发布前替换）
     */
    private static final String SECRET_KEY = "YOUR_LECLOUD_SECRET_KEY";

    /**
     * 乐视云签名：参数名升序排列，依次拼接 参数名+参数值，最后拼上 secretkey，取 MD5（小写十六进制）
     */
    public static String getSign(HashMap<String, String> map) {
        List<String> keys = new ArrayList<String>(map.keySet());
        // Uses natural String order, which is case-sensitive. LiveActivity's keys come out as
        // activityId, method, timestamp, userid, ver.
        Collections.sort(keys);
        StringBuilder sb = new StringBuilder();
        for (String key : keys) {
            String value = map.get(key);
            // A null value adds only its name; for example, {b=null, a=1} gives "a1b" before the
            // key is appended.
            sb.append(key).append(value == null ? "" : value);
        }
        sb.append(SECRET_KEY);
        return getMD5(sb.toString());
    }

    /**
     * UTF-8 字节的 MD5，小写十六进制
     */
    public static String getMD5(String info) {
        StringBuilder sb = new StringBuilder();
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] bDigest = md.digest(info.getBytes("UTF-8"));
            for (byte b : bDigest) {
                // %02x keeps leading zeros and prints negative bytes as unsigned, so -1 becomes
                // "ff", each byte gives two characters and the digest gives 32.
                sb.append(String.format("%02x", b));//10进制转16进制
            }
        } catch (NoSuchAlgorithmException e) {
            // Either exception is thrown before the loop runs, so an empty string is returned.
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }
}
