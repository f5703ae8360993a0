/*
 * Boxed Integer codes for web-side notifications: 1 to 6 report changes, and 10 to 13 cover exit
 * and third-party binding or login states.
 */
package cn.cw.app.constant;

public interface WebNotify {

    Integer WEB_NOTIFY_USER_CHANGE = 1;

    Integer WEB_NOTIFY_PHONE_CHANGE = 2;

    Integer WEB_NOTIFY_PWD_CHANGE = 3;

    Integer WEB_NOTIFY_RECIPE_CHANGE = 4;

    Integer WEB_NOTIFY_READ_CHANGE = 5;

    Integer WEB_NOTIFY_COUNT_CHANGE = 6;

    Integer WEB_NOTIFY_USER_EXIT = 10;

    Integer WEB_THIRD_BIND_PHONE = 11;

    Integer WEB_THIRD_LOGINING = 12;

    Integer WEB_THIRD_FAILED = 13;
}
