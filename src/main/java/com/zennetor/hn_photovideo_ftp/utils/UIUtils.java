package com.zennetor.hn_photovideo_ftp.utils;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.util.Log;

/**
 * 相册用的工具：deleteFile 等来自 hnsocketsingleframe 的 UIUtils
 */
public class UIUtils extends com.privavio.hnsocketsingleframe.utils.UIUtils {

    /**
     * 取视频的一帧作缩略图，失败返回 null
     */
    public static Bitmap getVideoBitmap(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return retriever.getFrameAtTime();
        } catch (Exception e) {
            Log.d("UIUtils", "getVideoBitmap: " + e);
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
