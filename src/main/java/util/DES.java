/*
 * Wraps a native library through an int handle that nativeInit creates from a key. getInstance
 * caches one instance per key, and release frees the handle.
 */
package util;

import java.util.HashMap;

public class DES {
	static {
		System.loadLibrary("Des");
	}

	private native int nativeInit(byte[] key);

	private native void nativeEnc(int handle, byte[] data, int offset, int len);

	private native void nativeDec(int handle, byte[] data, int offset, int len);

	private native void nativeCancel(int handle);

	private native void nativeDestory(int handle);

	private int nativeHandle = 0;
	/**
	 * The keys are the key bytes in decimal, each followed by a comma; e.g. {1, -2} gives "1,-2,".
	 */
	private static HashMap instances;

	public static DES getInstance(byte[] key) {
		StringBuffer sb = new StringBuffer();
		for (byte b : key) {
			sb.append(String.valueOf(b)).append(',');
		}

		if (instances == null)
			instances = new HashMap();

		DES des = null;
		if (instances.containsKey(sb.toString())) {
			des = (DES) instances.get(sb.toString());
			// A cached instance whose handle was released gets a new handle for the same key.
			if (des.nativeHandle == 0) {
				des.nativeHandle = des.nativeInit(key);
			}
		} else {
			des = new DES();
			des.nativeHandle = des.nativeInit(key);
			instances.put(sb.toString(), des);
		}

		return des;
	}

	/**
	 * Unlike encrypt and decrypt this is not synchronized, so another thread can call it while
	 * they hold the lock.
	 */
	public void cancel() {
		if (nativeHandle == 0)
			throw new RuntimeException("not init yet!");

		nativeCancel(nativeHandle);
	}

	/**
	 * The method works in place on data from offset for len bytes.
	 */
	public synchronized void encrypt(byte[] data, int offset, int len) {
		if (nativeHandle == 0)
			throw new RuntimeException("not init yet!");

		nativeEnc(nativeHandle, data, offset, len);
	}

	public synchronized void decrypt(byte[] data, int offset, int len) {
		if (nativeHandle == 0)
			throw new RuntimeException("not init yet!");

		nativeDec(nativeHandle, data, offset, len);
	}

	public synchronized void release() {
		if (nativeHandle != 0) {
			nativeDestory(nativeHandle);
			nativeHandle = 0;
		}
	}
}
