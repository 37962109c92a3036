/*
 * Holds the flag that the PelvadorLiveApi static block checks before it loads its native
 * libraries.
 */
package com.pelvador.jni;

/**
 * 用于设置一些功能是否启用
 *
 */
public class PelvadorLiveConfig {
	static boolean canLoadNativeSo = true;

	/**
	 * 设置SO文件是否加载,如果设置了到了so的静态加载工作,而在代码中不加载SO,则必须在执行任何VHALL其它功能支持之前
	 * 加载此接口
	 */
	public static void setSOInApkOutLoad() {
		canLoadNativeSo = false;
	}
}
