// Stands in for the TUTK IOTC SDK's io-control message definitions used by the app (time zone
// 928/929, month record map 8197/8198). Layout here: little-endian fields in the order listed.
package com.tutk.IOTC;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AVIOCTRLDEFs {

	/** Reply: [0..3] GMT offset. The request carries no fields. */
	public static class SMsgAVIoctrlTimeZone {
		public int nGMTDiff;

		public SMsgAVIoctrlTimeZone(byte[] data) {
			if (data != null && data.length >= 4)
				nGMTDiff = le(data).getInt(0);
		}

		public static byte[] parseContent() {
			return new byte[4];
		}
	}

	/** Request: [0..3] channel, [4..5] year, [6..7] month (0-based). */
	public static class SMsgAVIoctrlGetMonthRecordReq {
		public static byte[] parseContent(int channel, short year, short month) {
			return le(new byte[8]).putInt(channel).putShort(year).putShort(month).array();
		}
	}

	/** Reply: the request's 8 bytes, then [8..11] day bits (bit d-1 = day d has recordings). */
	public static class SMsgAVIoctrlGetMonthRecordResp {
		public int month_record_info;

		public SMsgAVIoctrlGetMonthRecordResp(byte[] data) {
			if (data != null && data.length >= 12)
				month_record_info = le(data).getInt(8);
		}
	}

	private static ByteBuffer le(byte[] b) {
		return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
	}
}
