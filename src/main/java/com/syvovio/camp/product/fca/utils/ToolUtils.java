package com.syvovio.camp.product.fca.utils;

/**
 * 财务云请求工具：与审批模块的ToolUtils为同一实现（getParams、getLoginJsonParams、getHttpUtils）
 */
public class ToolUtils extends com.syvovio.camp.product.approval.utils.ToolUtils {
}
