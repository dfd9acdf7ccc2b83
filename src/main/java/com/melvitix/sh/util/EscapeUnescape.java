package com.melvitix.sh.util;

/**
 * 与 JavaScript 的 escape/unescape 对应的编码
 */
public class EscapeUnescape {

	/** 同 JS escape：字母数字和 @*_+-./ 不变，其余单字节字符为 %XX，其他为 %uXXXX；null 返回 null */
	public static String escape(String src) {
		if (src == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(src.length() * 6);
		for (int i = 0; i < src.length(); i++) {
			char c = src.charAt(i);
			if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || "@*_+-./".indexOf(c) >= 0) {
				sb.append(c);
			} else if (c < 256) {
				sb.append(String.format("%%%02X", (int) c));
			} else {
				sb.append(String.format("%%u%04X", (int) c));
			}
		}
		return sb.toString();
	}
}
