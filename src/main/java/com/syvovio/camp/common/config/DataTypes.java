package com.syvovio.camp.common.config;

/**
 * 数据类型类型
 */
public interface DataTypes {
    /**
     * 提示信息
     */
    public static final String information = "information";
    /**
     * 报表信息
     */
    public static final String reportform = "reportform";
    /**
     * 分级分域旧版
     */
    public static final String downSectionV1 = "downSection";
    /**
     * 公告
     */
    public static final String downclassifiedsection = "downclassifiedsection";
    /***
     * 上报
     */
    public static final String upsectionV1 = "upsection";
    /***
     * 提报
     */
    public static final String upclassifiedsection = "upclassifiedsection";
    
}
