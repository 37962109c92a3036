/*
 * Base class with four private long fields meant to hold native addresses, each set to -1 at
 * construction before any native object is bound.
 */
package com.pelvador.jni;

public abstract class JniObject {
	/**
	 * 存放当前Java对应的native对象地址 
	 */
	private long mNativeObject;
	/**
	 * 存放当前Java对应的Observer的native对象地址
	 */
	private long mNativeDelegateObject;
	
	private long mNativePushDelegateObject;
	
	private long mNativePlayDelegateObject;//用来区分是不是指向播放对象
	
	/**
	 * 构造函数初始化对象
	 */
	public JniObject()
	{
		//首先将地址初始化为-1
		mNativeObject  = -1;
		mNativeDelegateObject = -1;
		mNativePushDelegateObject = -1;
		mNativePlayDelegateObject = -1;
	}

}
