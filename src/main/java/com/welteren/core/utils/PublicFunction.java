package com.welteren.core.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Byte, file and dialog helpers. Multi-byte values are little-endian, the order the engine writes
 * its headers in (Utils.intToByteArrayLittle).
 */
public class PublicFunction {

	/**
	 * Four bytes from off, lowest first.
	 */
	public static int byteToInt(byte[] data, int off) {
		return (data[off] & 0xff) | ((data[off + 1] & 0xff) << 8) | ((data[off + 2] & 0xff) << 16)
				| ((data[off + 3] & 0xff) << 24);
	}

	public static int byteToInt(byte[] data) {
		return byteToInt(data, 0);
	}

	/**
	 * Bytes begin..end (inclusive), data[begin] lowest: A3 01 00 FF over 0..3 gives 0xFF0001A3.
	 */
	public static int getLong(byte[] data, int begin, int end) {
		int value = 0;
		for (int i = end; i >= begin; i--) {
			value = (value << 8) | (data[i] & 0xff);
		}
		return value;
	}

	public static byte[] subByte(byte[] data, int off, int len) {
		byte[] out = new byte[len];
		System.arraycopy(data, off, out, 0, len);
		return out;
	}

	public static void createPath(String path) {
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
	}

	/**
	 * Writes the bitmap as a JPEG to dir/name and tells the media scanner. False when it could not
	 * be written.
	 */
	public static boolean saveImageToGallery(Context context, Bitmap bitmap, String dir, String name) {
		createPath(dir);
		File file = new File(dir, name);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
				return false;
			}
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
		return true;
	}

	public static int dip2px(Context context, float dipValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dipValue * scale + 0.5f);
	}

	/**
	 * A dialog with up to two buttons; a null text leaves that button out. Both buttons go to
	 * listener (which = BUTTON_NEGATIVE or BUTTON_POSITIVE).
	 */
	public static void showDialog(String title, String message, String negativeText, String positiveText,
			Context context, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		if (negativeText != null) {
			builder.setNegativeButton(negativeText, listener);
		}
		if (positiveText != null) {
			builder.setPositiveButton(positiveText, listener);
		}
		builder.show();
	}
}
