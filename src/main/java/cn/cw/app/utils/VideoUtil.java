/*
 * Gets a thumbnail from a video file path; getFrameAtTime() with no time lets the retriever pick
 * the frame. The retriever is released on every path, and any failure yields null.
 */
package cn.cw.app.utils;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

/**
 * 视频工具类
 */
public class VideoUtil {

    /**
     * 取视频第一帧作为缩略图，失败返回null
     */
    public static Bitmap getVideoThumb(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return retriever.getFrameAtTime();
        } catch (RuntimeException e) {
            K2Log.e("VideoUtil", "获取视频缩略图失败：" + e.getMessage(), e);
            return null;
        } finally {
            // Errors from release are ignored, so they cannot replace the frame or the null.
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}
