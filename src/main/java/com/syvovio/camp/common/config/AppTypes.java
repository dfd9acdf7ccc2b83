package com.syvovio.camp.common.config;

/**
 * 应用类型
 */
public interface AppTypes {
    /**
     * 原生App
     */
    public static final String NATIVE = "NATIVE";
    /**
     * Web App
     */
    public static final String WEB = "WEB";
    /**
     * 移动轻应用
     */
    public static final String LIGHT = "LIGHT";
    /**
     * 桌面插件
     */
    public static final String PLUGIN = "PLUGIN";
    /**
     * 占位应用
     */
    public static final String EMPTY = "EMPTY";

}
