/*
 * Plain holder for one hardware-decoded video frame, with its buffer, size, dimensions, timestamp
 * and format.
 */
package com.pelvador.jni;

public class VideoInfo{
	public int width;
	public int height;
	public int size;
	public long ts;
	public byte[] data;
	public int mediaFormat;
}
