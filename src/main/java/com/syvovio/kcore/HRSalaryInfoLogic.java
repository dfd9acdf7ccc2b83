/*
 * Converts an encoded salary string back to a number. Each letter of the integer part goes through
 * one table to a digit, the result is divided by the pay month, and a leading slice of the
 * employee number is subtracted. Each digit of the difference then goes through a second table,
 * and the input's fractional part is appended unchanged. Both static tables are filled once when
 * the class loads and are only read by the conversion method.
 */
package com.syvovio.kcore;

import java.util.HashMap;
import java.util.Map;

/**
  *<p>文件名: HRSalaryInfoLogic.java</p>
  *<p>Description: 薪资明细查询的逻辑处理类</p>
*/
public class HRSalaryInfoLogic {
	
	/**
	 * Digit table for the last step. It has only the keys 0 to 9, so a minus sign in a negative
	 * difference has no entry and ends in the fallback.
	 */
	private static Map<String , String> NumMapping  = new  HashMap<String,String>();
	/**
	 * Letter table for the first step. A character not in it makes get return null, replace then
	 * throws, and the call drops to the catch fallback.
	 */
	private static Map<String , String> AlphabetMapping  = new  HashMap<String,String>();
	static{
		NumMapping.put("0", "0");
		NumMapping.put("1", "8");
		NumMapping.put("2", "4");
		NumMapping.put("3", "2");
		NumMapping.put("4", "9");
		NumMapping.put("5", "5");
		NumMapping.put("6", "7");
		NumMapping.put("7", "1");
		NumMapping.put("8", "6");
		NumMapping.put("9", "3");
		
		AlphabetMapping.put("R", "0");
		AlphabetMapping.put("M", "1");
		AlphabetMapping.put("B", "2");
		AlphabetMapping.put("X", "3");
		AlphabetMapping.put("O", "4");
		AlphabetMapping.put("N", "5");
		AlphabetMapping.put("E", "6");
		AlphabetMapping.put("Y", "7");
		AlphabetMapping.put("Z", "8");
		AlphabetMapping.put("H", "9");
	}
	
	/** 
	* 薪资解密函数
	* @param src  待解密的字符串
	* @param userId  员工工号
	* @param validNubMonth  发薪月份
	* @return  解密后的金额，解密失败时按原字符串解析
	*/
	public static double Decryption(String src , String userId  ,int validNubMonth){
		try {
			// Only the text before the first dot is decoded; the fraction is reattached at the
			// end.
			String TransString = src.split("\\.")[0];
			String TransInterger = "";
			double doubleReturn = 0 ;
			String tempWord = "";
			// 1、将字母转换成数字
			for(int i=0 ; i<TransString.length() ;i++){
				tempWord = TransString.substring(i, i+1);
				TransInterger = TransInterger+tempWord.replace(tempWord, AlphabetMapping.get(tempWord));
			}
			// Integer division drops the remainder, e.g. 1000 / 11 gives 90. A month of 0 throws
			// and takes the fallback.
			TransInterger = (int) (Integer.parseInt(TransInterger) / validNubMonth) +"";
			// 2、再除以月份，减去该员工工号的相应前几位
			int userTempNub = Integer.parseInt(TransInterger) ;
			int totalStaffNub = 0 ;
			// The userId slice has as many digits as the quotient, or one fewer if the quotient is
			// smaller. E.g. quotient 150 with userId 20088638: 150 < 200, so 20 is subtracted,
			// giving 130.
			if(Integer.parseInt(TransInterger) >= Integer.parseInt(userId.substring(0, TransInterger.length())))
				totalStaffNub = Integer.parseInt(userId.substring(0, TransInterger.length())) ;
			else 
				totalStaffNub = Integer.parseInt(userId.substring(0, TransInterger.length()-1)) ;
				
			int resultTempNub = userTempNub - totalStaffNub ;
			String sddTesss = resultTempNub+"";
			TransInterger = "";
			// 3、按映射表将数字转换成数字
			for(int i=0 ; i<sddTesss.length() ;i++){
				tempWord = sddTesss.substring(i, i+1);
				TransInterger = TransInterger+tempWord.replace(tempWord, NumMapping.get(tempWord));
			}
			
			// src must contain a dot, or the second split element is missing and the call falls
			// into the catch.
			doubleReturn = Double.parseDouble(TransInterger + (IsNullOrEmpty(src.split("\\.")[1]) ? "" : ("." + src.split("\\.")[1])));
			return doubleReturn;
		} catch (Exception e) {
			// Any failure above returns src parsed as a plain number; if that parse fails too, the
			// exception reaches the caller.
			return Double.parseDouble(src);
		}
	}
	private static boolean IsNullOrEmpty(String str){
		return (str==null || str.equals(""));
	}
	
	public static void main(String[] args) {
		System.out.println(Decryption("MMRRZZ.00", "20088638",  11));
		System.out.println(Decryption("OHNZZ.00", "20088638",  11));
	}
}
