/*
 * Holds a single version string, as an instance field.
 */
package com.syvovio.camp.product.meeting.utils;

public class Cst {

	/* 版本号 */
	public final String version = "V1.0000";

}
