/*
 * Looks up Android resource ids by type and name at runtime, using reflection on the app's
 * generated R inner classes, so no compile-time R constants are needed. A single lazily created
 * instance offers one getter per resource type. Each getter passes a type name to the same lookup,
 * which returns 0 on any failure.
 */
package com.melvitix.sh.util;

import android.content.Context;

import java.lang.reflect.Field;

public class RUtil
{
	private static RUtil rUtil;

	public static RUtil getInstance()
	{
		if (rUtil == null)
		{
			rUtil = new RUtil();
			return rUtil;
		} else
		{
			return rUtil;
		}
	}
	public int getLayoutId(Context context,String name){
		return getResourceId(context,"layout",name);
	}
	public int getDrawableId(Context context,String name){
		return getResourceId(context,"drawable",name);
	}
	public int getId(Context context,String name){
		return getResourceId(context,"id",name);
	}
	public int getRawId(Context context,String name){
		return getResourceId(context, "raw", name);
	}
	public int getAnimId(Context context,String Name){
		return getResourceId(context, "anim", Name);
	}
	public int getColorId(Context context,String Name){
		return getResourceId(context, "color", Name);
	}
	public int getAttrId(Context context,String Name){
		return getResourceId(context, "attr", Name);
	}
	public int getMenuId(Context context,String Name){
		return getResourceId(context, "menu", Name);
	}
	public int getStringId(Context context,String Name){
		return getResourceId(context, "string", Name);
	}
	
	public int getStyleId(Context context,String Name){
		
		return getResourceId(context, "style", Name);
	}
	public int getDimenId(Context context,String Name){
		return getResourceId(context, "dimen", Name);
	}
	
	// Looks up <package>.R$<xmlFile>.<xmlName> by reflection; returns 0 if not found.
	private int getResourceId(Context context,String xmlFile,String xmlName){
		Field localField;
		int result=0;
		Class localClass;
		try {
			// For example, package com.example with type layout loads com.example.R$layout. The R
			// class therefore has to live under the package name that context reports.
			localClass = Class.forName(context.getPackageName()+".R$"+xmlFile);
			localField = localClass.getField(xmlName);
			// R fields are static, so the argument to get is ignored; the boxed value is converted
			// to an int through its string form.
			result = Integer.parseInt(localField.get(localField.getName()).toString());
		} catch (ClassNotFoundException e) {
		} catch (SecurityException e) {
		} catch (NoSuchFieldException e) {
		} catch (NumberFormatException e) {
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		}
		// Callers get 0 both when the name is missing and when the lookup fails, and cannot tell
		// the two apart.
		return result;
	}
}
