package com.syvovio.camp.product.approval.utils;

/**
 * 网络状态工具：与kcore的NetWorkUtil为同一实现
 */
public class NetWorkUtil extends com.syvovio.camp.kcore.utils.NetWorkUtil {
}
