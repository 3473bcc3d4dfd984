/*
 * Static wrappers that pass date formatting and string-to-int conversion straight to CommonUtils.
 */
package com.velronia.xeams.bean;

import app.common.CommonUtils;

public class DataFormatter {

	public static String formatDateOnly(long dt)
	{
		return CommonUtils.formatDateOnly(dt);
	}
	
	public static int strToInt(String val)
	{
		return CommonUtils.strToInt(val);
	}
}
