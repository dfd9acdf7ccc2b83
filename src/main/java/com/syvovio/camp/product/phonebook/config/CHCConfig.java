/*
 * Holds app-wide settings as static state: the SharedPreferences file name, screen size in pixels,
 * a refresh flag, and the key names used in that preferences file. StartActivity fills the screen
 * fields at startup and writes the user keys in its onCreate.
 */
package com.syvovio.camp.product.phonebook.config;

/**
 * 全局配置信息
 */
public final class CHCConfig {
    /**
     * 配置文件的文件名
     */
    public static final String SHARED_PREFERENCE_NAME = "TouchC_Mobile_Contacts_Shared";

    /**
     * 手机屏幕参数
     */
    public static final class PhoneParameters {
        /**
         * 手机屏幕宽度
         */
        public static int screen_width = 0;
        /**
         * 手机屏幕高度
         */
        public static int screen_height = 0;
    }

    /**
     * 是否需要刷新数据
     */
    public static final class RefreshData {
        /**
         * 数据是否刷新，true更新数据，false不更新数据
         */
        public static boolean isRefresh = false;

        /**
         * Instance method that writes the static flag, so every caller shares one value whichever
         * instance it goes through.
         */
        public void setIsRefresh(boolean tag) {
            isRefresh = tag;
        }
    }

    /**
     * Key names in the SHARED_PREFERENCE_NAME file; StartActivity writes ISLOGIN, USERID, USERNAME
     * and USERDEPTID under them.
     */
    public static final class sys {
        public static final String ISLOGIN = "ISLOGIN";
        public static final String USERID = "USERID";
        public static final String PROXY = "PROXY";
        public static final String TOKEN = "TOKEN";
        public static final String USERPASSWORD = "USERPASSWORD";
        public static final String USERNAME = "USERNAME";
        public static final String USEREMAIL = "USEREMAIL";
        public static final String USEREPHONENUMBER = "USEREPHONENUMBER";
        public static final String USERDEPTID = "USERDEPTID";
    }
}
