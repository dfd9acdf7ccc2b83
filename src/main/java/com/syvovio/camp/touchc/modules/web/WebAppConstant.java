/*
 * Re-exposes the pay library's Constant under a web-module name, unchanged.
 */
package com.syvovio.camp.touchc.modules.web;

import com.syvovio.pay.net.Constant;

public class WebAppConstant extends Constant {

}
