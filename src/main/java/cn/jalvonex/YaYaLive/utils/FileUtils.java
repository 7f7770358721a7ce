/*
 * Compresses a bitmap to JPEG at quality 85 into a byte array, optionally recycling the bitmap
 * once compression is done.
 */
package cn.jalvonex.YaYaLive.utils;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * 文件和图片工具
 */
public class FileUtils {

    /**
     * 图片压缩成 JPEG 字节数组（用作分享缩略图，微信要求不超过32K）
     *
     * @param needRecycle 压缩后是否回收 bmp
     */
    public static byte[] bmpToByteArray2(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // The quality is fixed, so the output size depends only on the image content; a caller
        // with a size limit has to check the array length.
        bmp.compress(Bitmap.CompressFormat.JPEG, 85, output);
        if (needRecycle) {
            // Runs after compress has finished; with needRecycle true, the caller must not use bmp
            // again.
            bmp.recycle();
        }
        return output.toByteArray();
    }
}
