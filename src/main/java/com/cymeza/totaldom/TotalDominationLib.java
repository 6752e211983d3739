/*
 * Declares the native frame-step and size setup calls, loading the native library when the class
 * is first used.
 */
package com.cymeza.totaldom;

public class TotalDominationLib {
	static {
		System.loadLibrary("geo");
	}

	public static native void step();
	public static native void init(int width, int height);
}
