package com.welteren.gcd10000.core.global;

/**
 * Singleton created at start next to DecodeVideoManage; the buffer sizes it stands for are in
 * ConstantsCore.
 */
public class VideoMemoryManage {

	private static VideoMemoryManage manager = null;

	private VideoMemoryManage() {
	}

	public static synchronized VideoMemoryManage getInstance() {
		if (manager == null) {
			manager = new VideoMemoryManage();
		}
		return manager;
	}
}
