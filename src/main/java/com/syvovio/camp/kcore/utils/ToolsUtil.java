package com.syvovio.camp.kcore.utils;

import com.syvovio.camp.product.task.utils.ToolUtils;

/**
 * 通用工具：showToast与任务模块的ToolUtils为同一实现
 */
public class ToolsUtil extends ToolUtils {
}
