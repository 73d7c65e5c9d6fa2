package com.welteren.gcd10000.core.global;

import android.os.Environment;

/**
 * Engine settings. The application sets the buffer sizes from the device's memory class before
 * P2PNewDev is loaded; the defaults are the low-memory values.
 */
public class ConstantsCore {

	/** Size of one PPCS read buffer, in bytes. */
	public static long lMaxMemory = 100 * 1024;

	/** Size of the frame assembly buffer, in bytes. */
	public static long lMaxVideoBuff = 640 * 1024L;

	/** H.265 decoder handle per video slot, -1 when none. */
	public static int[] m_nInitH265DecoderMore = new int[16];

	/** H.264 decoder init result per video slot. */
	public static int[] m_nInitH264DecoderMore = new int[16];

	/** Snapshot folder, the same as Constants.SCREENSHOT_DIR that the device list reads. */
	public static final String SCREENSHOT_DIR = Environment.getExternalStorageDirectory() + "/screenshot/welteren/";
}
