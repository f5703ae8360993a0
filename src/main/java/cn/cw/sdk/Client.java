/*
 * Holds the device and client parameters handed to SDKManager.init, which passes them to the
 * native initSDK. The constructor takes the IMEI and platform and reads brand, model and OS
 * release from android.os.Build. It sets the defaults loginFrom 1, clientType 0, kickType 1 and
 * appId 0. Any of these can be overridden with the setters before init is called.
 */
package cn.cw.sdk;

import android.os.Build;

public class Client {
    private int platform;   //平台终端
    private int loginFrom;  //登陆类型
    private int clientType; //客户端类型
    private int kickType;   //踢人类型
    private String brand;   //手机品牌
    private String model;   //手机型号
    private String version; //系统版本
    private String imei;    //当前设备IMEI
    private int appId;

    public Client(String imei, int platform){
        this.platform = platform;
        this.loginFrom = 1;
        this.clientType = 0;
        this.kickType = 1;
        // The Build values are read once, when the object is constructed. The setters can replace
        // them afterwards.
        this.brand = Build.BRAND;
        this.model = Build.MODEL;
        this.version = Build.VERSION.RELEASE;
        this.imei = imei;
        this.appId = 0;
    }

    public int getPlatform(){
        return this.platform;
    }

    public int getLoginFrom(){
        return this.loginFrom;
    }

    public int getKickType(){
        return this.kickType;
    }

    public String getImei(){
        return this.imei;
    }

    public String getBrand(){
        return this.brand;
    }

    public String getModel(){
        return this.model;
    }

    public String getVersion(){
        return this.version;
    }

    public int getAppId(){
        return this.appId;
    }

    public void setPlatform(int platform){
        this.platform = platform;
    }

    public void setLoginFrom(int from){
        this.loginFrom = from;
    }

    public int getClientType(){
        return this.clientType;
    }

    public void setClientType(int clientType){
        this.clientType = clientType;
    }

    public void setKickType(int kickType){
        this.kickType = kickType;
    }

    public void setImei(String imei){
        this.imei = imei;
    }

    public void setBrand(String brand){
        this.brand = brand;
    }

    public void setModel(String model){
        this.model = model;
    }

    public void setVersion(String version){
        this.version = version;
    }

    public void setAppId(int appId){
        this.appId = appId;
    }

}
