/*
 * String key constants, each beginning with sp_, for a catalog and user-related entries.
 */
package cn.cw.app.constant;

public interface Constant {
    String SP_CATALOG = "sp_catalog";

    String USER_NAME = "sp_username";

    String USER_PWD = "sp_password";

    String USER_ID = "sp_uid";

    String USER_GUIDE = "sp_is_guide";
}
