package cn.cw.app.domain;

/**
 * Immutable value holder: every field is final and set only in the constructor.
 */
public class WiFiConfig {
    private final String ssid;
    private final String pwd;
    private final String model;
    private final int type;

    /**
     * Instantiates a new Wi fi config.
     *
     * @param ssid  the ssid
     * @param pwd   the pwd
     * @param model the model
     * @param type  the type
     */
    public WiFiConfig(String ssid, String pwd, String model, int type) {
        // No validation: null or empty strings and any type value are kept as given.
        this.ssid = ssid;
        this.pwd = pwd;
        this.model = model;
        this.type = type;
    }

    /**
     * Gets ssid.
     *
     * @return the ssid
     */
    public String getSsid() {
        return ssid;
    }

    /**
     * Gets pwd.
     *
     * @return the pwd
     */
    public String getPwd() {
        return pwd;
    }

    public String getModel() {
        return model;
    }

    /**
     * Gets type.
     *
     * @return the type
     */
    public int getType() {
        return type;
    }
}
