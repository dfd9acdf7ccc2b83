/*
 * Groups string constants in nested classes: Sys and User hold key names, DataBase holds file
 * names, FilePath builds folder paths and ApiKey holds key strings. FilePath values are computed
 * once, when that class is first loaded, and never refreshed. BASE_PATH uses external storage if
 * its state equals MEDIA_MOUNTED and the data directory otherwise, then adds /A_TouchC2015. For
 * example, with external storage at /storage/emulated/0, MAIL_PATH is
 * /storage/emulated/0/A_TouchC2015/download/mail. DB_PATH and WEBVIEW_PATH sit under the files
 * directory of BaseApplication.getInstance(), so that instance must exist before FilePath is first
 * used.
 */
package com.syvovio.camp.common.config;

import android.os.Environment;

import com.syvovio.camp.common.base.BaseApplication;

/**
 * 通用常量
 */
public class Constant {
    /**
     * 共享存储文件名
     */
    public static final String SHARED_PREFERENCE_NAME = "TouchC_Mobile_Shared";

    /**
     * 存储字段
     */
    public static final class Sys {
        /**
         * APPID
         */
        public static final String APP_ID = "APP_ID";
        /**
         * APP是否第一次启动
         */
        public static final String IS_FIRST_USE = "IS_FIRST_USE";

        /**
         * APP定位当前城市
         */
        public static final String LOCAL_CITY = "LOCAL_CITY";
        /**
         * 站内信接收消息开关
         */
        public static final String MESSAGE_ISOPEN = "MESSAGE_ISOPEN";

        /**
         * APP插件最后一次的版本编号
         */
        public static final String PLUGIN_VERSION_CODE = "PLUGIN_VERSION_CODE";
        /**
         * APP插件最后一次的版本名称
         */
        public static final String PLUGIN_VERSION_NAME = "PLUGIN_VERSION_NAME";
        /**
         * APP插件当前版本编码
         */
        public static final String PLUGIN_CUR_VERSION_CODE = "PLUGIN_CUR_VERSION_CODE";
        /**
         * APP插件当前版本名称
         */
        public static final String PLUGIN_CUR_VERSION_NAME = "PLUGIN_CUR_VERSION_NAME";
        /**
         * 欢迎页面背景图
         */
        public static final String WELCOME_AD_IMG = "WELCOME_AD_IMG";
        /**
         * These two differ in separator style: the first value keeps underscores, the second uses
         * hyphens. A lookup must use the exact string, not the field name.
         */
        public static final String X_CH_TouchC_AppId = "X_CH_TouchC_AppId";
        public static final String X_CH_TouchC_OS = "X-CH-TouchC-OS";
    }

    /**
     * User信息
     */
    public static final class User {
        /**
         * 令牌
         */
        public static final String X_CH_TouchC_Token = "X-CH-TouchC-Token";
        /**
         * Uses underscores, unlike the hyphenated token key above, so the two are distinct names.
         */
        public static final String X_CH_TouchC_Token_VerifyCode = "X_CH_TouchC_Token_VerifyCode";

        /**
         * Holds the same string as CLOUD_USER_PHONENUMBER, so both constants name one and the same
         * stored entry.
         */
        public static final String CLOUD_ACCOUNT_NAME = "CLOUD_USER_PHONENUMBER";
        /**
         * 云邮账号
         */
        public static final String CLOUD_USER_PHONENUMBER = "CLOUD_USER_PHONENUMBER";
        /**
         * 云邮ID
         */
        public static final String CLOUD_USER_ID = "CLOUD_USER_ID";
        /**
         * 云邮密码
         */
        public static final String CLOUD_USER_PASSWORD = "CLOUD_USER_PASSWORD";
        /**
         * 云邮昵称
         */
        public static final String CLOUD_USER_NICKNAME = "CLOUD_USER_NICKNAME";
        /**
         * 云邮头像地址
         */
        public static final String CLOUD_USER_HEADURL = "CLOUD_USER_HEADURL";
        /**
         * 云邮地址
         */
        public static final String CLOUD_USER_ADRESS = "CLOUD_USER_ADRESS";
        /**
         * 云邮令牌
         */
        public static final String CLOUD_USER_TOKEN = "CLOUD_USER_TOKEN";
        /**
         * 云邮邮箱
         */
        public static final String CLOUD_USER_EMAIL = "CLOUD_USER_EMAIL";



        /**
         * 用户登录锁打开模式
         */
        public static final String LOGIN_LOCK_KEY = "LOGIN_LOCK_KEY";
        /**
         * Like most entries here, the value is the field name itself, so the name can be read back
         * from the stored key.
         */
        public static final String LOGIN_WAY = "LOGIN_WAY";

        public static final String LOGIN_ISLOCK = "LOGIN_ISLOCK";

        /**
         * Email账号密码
         */
        public static final String OA_USER_PASSWORD = "OA_USER_PASSWORD";
        /**
         * This group of password keys has distinct values, so each one names a separate entry.
         */
        public static final String USER_EMAIL_PASSWORD = "USER_EMAIL_PASSWORD";
        public static final String USER_FCA_PASSWORD = "USER_FCA_PASSWORD";
        public static final String USER_EIAP_PASSWORD = "USER_EIAP_PASSWORD";
        public static final String USER_SPM_PASSWORD = "USER_SPM_PASSWORD";

        /**
         * Email账号
         */
        public static final String USER_EMAIL = "USER_EMAIL";
        /**
         * Each value in this block is the same as its field name.
         */
        public static final String USER_ADRESS = "USER_ADRESS";
        public static final String USER_BANK = "USER_BANK";
        public static final String USER_CARD = "USER_CARD";
        public static final String USER_ICNUM = "USER_ICNUM";
        public static final String USER_PLANS = "USER_PLANS";
        public static final String USER_IDENTITY = "USER_IDENTITY";
        public static final String USER_DEPTID = "USER_DEPTID";
        public static final String USER_DEPTNAME = "USER_DEPTNAME";

        /**
         * USER_NAME and USER_ID are separate from SPM_USER_ID and the FCA_ keys below, so each
         * account kind keeps its own entries.
         */
        public static final String USER_NAME = "USER_NAME";
        public static final String USER_ID = "USER_ID";

        public static final String SPM_USER_ID = "SPM_USER_ID";



        /**
         * FCA账号邮箱
         */
        public static final String FCA_USER_EMAIL = "FCA_USER_EMAIL";
        /**
         * FCA account fields have FCA_USER_ as their prefix, which keeps them apart from the plain
         * USER_ entries above.
         */
        public static final String FCA_USER_NAME = "FCA_USER_NAME";
        public static final String FCA_USER_ORGANIZATIONNAME = "FCA_USER_ORGANIZATIONNAME";
        public static final String FCA_USER_EMPLOYEE_CODE = "FCA_USER_EMPLOYEE_CODE";
        public static final String FCA_USER_PHONENUMBER = "FCA_USER_PHONENUMBER";
        public static final String FCA_USER_ID = "FCA_USER_ID";
        public static final String FCA_USER_TOKEN = "FCA_USER_TOKEN";



        /**
         * ITouch账号密码
         */
        public static final String USER_PASSWORD = "USER_PASSWORD";
        /**
         * ITouch账号
         */
        public static final String USER_PHONENUMBER = "USER_PHONENUMBER";
        /**
         * 群组ID
         */
        public static final String GROUP_ID = "GROUP_ID";
        /**
         * 群组名称
         */
        public static final String GROUP_NAME = "GROUP_NAME";

        /**
         * 群组名称缓存时间
         */
        public static final String GROUPNAME_SAVE_TIME = "GROUPNAME_SAVE_TIME";
        /**
         * 组织机构缓存时间
         */
        public static final String UnitContact_Save_Time = "UnitContact_Save_Time";
    }

    /**
     * 数据库常量
     */
    public static final class DataBase {
        /**
         * 消息中心数据库
         */
        public static final String MessageCentre = "MsgCentre.CHDB";
        /**
         * 主数据库
         */
        public static final String TouchC = "TouchCV3.CHDB";
        /**
         * 企业通讯录数据库
         */
        public static final String PhoneBook = "PhoneBookV4.CHDB";
        /**
         * 文件管理数据库
         */
        public static final String FileManager = "FileManagerV4.CHDB";
        /**
         * 审批数据库
         */
        public static final String Approval = "ApprovalV3.CHDB";
        /**
         * 文件共享数据库
         */
        public static final String FCA = "FCAV3.CHDB";
    }

    /**
     * 文件路径
     */
    public static final class FilePath {

        /**
         * 存储总目录
         */
        public static final String BASE_PATH = (Environment.getExternalStorageState()
                .equals(Environment.MEDIA_MOUNTED) ? Environment
                .getExternalStorageDirectory().getAbsolutePath() : Environment
                .getDataDirectory().getAbsolutePath()) + "/A_TouchC2015";

        /** 数据库存储路径 */
        public static final String DB_PATH = BaseApplication.getInstance().getFilesDir()
                .getAbsolutePath() + "/DataBase";
        /** 轻应用WebView缓存 */
        public static final String WEBVIEW_PATH = BaseApplication.getInstance().getFilesDir()
                .getAbsolutePath() + "/LightApp";

        /**
         * 下载保存目录
         */
        public static final String DOWNLOAD_PATH = BASE_PATH + "/download";
        /**
         * 临时文件路径
         */
        public static final String TEMP_PATH = BASE_PATH + "/temp";

        /** 邮件附件下载存储路径 */
        public static final String MAIL_PATH = DOWNLOAD_PATH + "/mail";
        /** 审批附件下载存储路径 */
        public static final String APPROVAL_PATH = DOWNLOAD_PATH + "/approval";
        /** 消息中心附件下载存储路径 */
        public static final String MESSAGE_PATH = DOWNLOAD_PATH + "/message";
        /** 分级分域公告下载附件存储路径 */
        public static final String REPORT_PATH = DOWNLOAD_PATH + "/report";
        /** 日程共享新闻字典附件下载路径 */
        public static final String NEWS_PATH = DOWNLOAD_PATH + "/news";

    }

    /**
     * Api Keys
     */
    public static final class ApiKey {
        /**
         * Mail API Key
         */
        public static final String MAIL = "YOUR_MAIL_API_KEY";
        /**
         * EIAP API Key
         */
        public static final String EIAP = "YOUR_EIAP_API_KEY";
    }

    /**
     * Declared on Constant itself rather than in a nested class, so it is reached as
     * Constant.BLOWFISH_PASSWORD_KEY.
     */
    public static final String BLOWFISH_PASSWORD_KEY = "YOUR_BLOWFISH_PASSWORD_KEY";
}
