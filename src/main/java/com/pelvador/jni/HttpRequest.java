/*
 * Sends a GET request on a new thread and returns at once; the response body is read in 4096-byte
 * chunks and discarded, and any exception is only printed.
 */
package com.pelvador.jni;

import java.io.InputStream;
import java.net.URL;

/**
 * 发送监控日志的https请求
 *
 */
public class HttpRequest {
	/**
	 * @brief 在单独的线程中发送GET请求，立即返回，响应内容被丢弃
	 * @param url 请求地址
	 */
	public static void httpGetAsyncRequest(final String url)
	{
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					InputStream in = new URL(url).openStream();
					byte[] buf = new byte[4096];
					while (in.read(buf) != -1) {
					}
					in.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
}
