package cn.cw.app.constant;

public interface Config {
    String APP_ID = "YOUR_APP_ID";
    String APP_KEY = "YOUR_APP_KEY";
    String WX_APP_ID = "YOUR_WX_APP_ID";
    String WX_APP_KEY = "";
    /**
     * Boxed Integer, so it cannot serve as a switch case label.
     */
    Integer PLATFORM_ID = 8;
    Integer APP_NUM = 12;
    /**
     * HTTP API server; points at the backend stand-in on this machine.
     */
    String API_SERVER = "http://127.0.0.1:8090";
}
