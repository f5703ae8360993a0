/*
 * Reports progress as total and current counts, then a finishing URL or failure message.
 */
package cn.cw.app.constant;

public interface DownCallback {
    void onFinish(String url);

    void onFail(String msg);

    void onProgress(long total, long current);
}
