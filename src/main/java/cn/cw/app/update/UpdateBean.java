/*
 * Pairs the installed version, set through setters, with the server version read from JSON, and
 * decides whether an update is needed. By default it compares version codes and downloads in the
 * app. When checkBy is CHECK_BY_VERSION_NAME it compares the dotted names instead.
 */
package cn.cw.app.update;

import org.json.JSONObject;

/**
 * 版本信息：本地版本、服务器版本，以及下载和检查方式
 */
public class UpdateBean {
    private int localCode;
    private String localName;
    private int serverCode;
    private String serverName;
    private String url;
    private String content;
    private int downBy = UpdateService.DOWNLOAD_BY_APP;
    private int checkBy = UpdateService.CHECK_BY_VERSION_CODE;
    private boolean showNotification;

    /**
     * 读取服务器返回的版本信息：versionCode、versionName、url、content
     */
    public void init(JSONObject data) {
        // A null response leaves serverCode at 0, so a code check then reports no update for any
        // non-negative local code.
        if (data == null) {
            return;
        }
        // optInt and optString give 0 and an empty string for missing keys instead of throwing.
        serverCode = data.optInt("versionCode");
        serverName = data.optString("versionName");
        url = data.optString("url");
        content = data.optString("content");
    }

    /**
     * 服务器版本是否比本地新
     */
    public boolean needUpdate() {
        if (checkBy == UpdateService.CHECK_BY_VERSION_NAME) {
            return compareName(serverName, localName) > 0;
        }
        return serverCode > localCode;
    }

    /**
     * 按点分隔逐段比较数字，如1.10比1.9新
     */
    private static int compareName(String a, String b) {
        // An empty or null server name always counts as older, so no update. A server name with an
        // empty local name counts as newer.
        if (a == null || a.isEmpty()) {
            return -1;
        }
        if (b == null || b.isEmpty()) {
            return 1;
        }
        String[] as = a.split("\\.");
        String[] bs = b.split("\\.");
        // A missing segment counts as 0, so 1.2 equals 1.2.0. Trace for 1.10 against 1.9: the
        // first segments are 1 and 1, then 10 > 9 gives 1.
        for (int i = 0; i < Math.max(as.length, bs.length); i++) {
            int x = i < as.length ? number(as[i]) : 0;
            int y = i < bs.length ? number(bs[i]) : 0;
            if (x != y) {
                return Integer.compare(x, y);
            }
        }
        return 0;
    }

    private static int number(String part) {
        // Non-digits inside a segment are dropped: "3beta" reads as 3 and "rc" as 0.
        String digits = part.replaceAll("\\D", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    public void setLocalCode(int localCode) {
        this.localCode = localCode;
    }

    public String getLocalName() {
        return localName;
    }

    public void setLocalName(String localName) {
        this.localName = localName;
    }

    public String getServerName() {
        return serverName;
    }

    public String getUrl() {
        return url;
    }

    public String getContent() {
        return content;
    }

    public int getDownBy() {
        return downBy;
    }

    public void setDownBy(int downBy) {
        this.downBy = downBy;
    }

    public void setCheckBy(int checkBy) {
        this.checkBy = checkBy;
    }

    public boolean isShowNotification() {
        return showNotification;
    }

    public void setShowNotification(boolean showNotification) {
        this.showNotification = showNotification;
    }
}
