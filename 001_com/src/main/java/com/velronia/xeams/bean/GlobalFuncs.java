package com.velronia.xeams.bean;

import app.common.CommonUtils;

/** Use Functions defined in this class for XEAMS related functions. */
public class GlobalFuncs extends CommonUtils {
}
