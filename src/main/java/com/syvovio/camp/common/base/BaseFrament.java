package com.syvovio.camp.common.base;

/**
 * 审批模块使用的Fragment基类名，与BaseFragment相同
 */
public class BaseFrament extends BaseFragment {
}
