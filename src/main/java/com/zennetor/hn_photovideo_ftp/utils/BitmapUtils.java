package com.zennetor.hn_photovideo_ftp.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

public class BitmapUtils {

    /**
     * 按比例缩小读取图片，长边约为 size；读不出时返回 null
     */
    public static Bitmap createImageThumbnailScale(String path, int size) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int max = Math.max(options.outWidth, options.outHeight);
        if (max <= 0) {
            Log.d("BitmapUtils", "createImageThumbnailScale: can't read " + path);
            return null;
        }
        int sample = 1;
        while (max / (sample * 2) >= size) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }
}
