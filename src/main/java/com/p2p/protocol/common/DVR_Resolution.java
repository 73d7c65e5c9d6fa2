/*
 * Lists capability constants for a recorder as single-bit int masks, so several can be combined
 * with | and tested with &.
 */
package com.p2p.protocol.common;

public class DVR_Resolution {
	/**
	 * A plain count of stream types, 2, not a bit flag.
	 */
	public final static int DVR_MAX_STREAM_TYPE = (2);

	public final static int DVR_CAP_NORMAL_H264 = (0x01);
	public final static int DVR_CAP_ADVANCED_H264 = (0x01 << 1);
	/**
	 * CIF reuses 0x02 and QCIF below reuses 0x01, the same bits as the two H264 flags, so a codec
	 * flag and a resolution flag can only be told apart when held in separate values.
	 */
	public final static int DVR_CAP_RESOLUTION_CIF = (0x01 << 1);
	public final static int DVR_CAP_RESOLUTION_QCIF = (0x01);
	public final static int DVR_CAP_RESOLUTION_2CIF = (0x01 << 2);
	public final static int DVR_CAP_RESOLUTION_D1 = (0x01 << 3);
	public final static int DVR_CAP_RESOLUTION_4CIF_SIM = (0x01 << 4);
	public final static int DVR_CAP_RESOLUTION_2CIF_SIM = (0x01 << 5);
	public final static int DVR_CAP_RESOLUTION_QVGA = (0x01 << 6);
	public final static int DVR_CAP_RESOLUTION_VGA = (0x01 << 7);
	public final static int DVR_CAP_RESOLUTION_SVGA = (0x01 << 8);
	public final static int DVR_CAP_RESOLUTION_XVGA = (0x01 << 9);
	public final static int DVR_CAP_RESOLUTION_HD720 = (0x01 << 10);
	public final static int DVR_CAP_RESOLUTION_QuadVGA = (0x01 << 11);
	public final static int DVR_CAP_RESOLUTION_SXGA = (0x01 << 12);
	public final static int DVR_CAP_RESOLUTION_UXGA = (0x01 << 13);
	public final static int DVR_CAP_RESOLUTION_HD1080 = (0x01 << 14);
	public final static int DVR_CAP_RESOLUTION_SD1 = (0x01 << 15);
	public final static int DVR_CAP_RESOLUTION_QXGA = (0x01 << 16);
	public final static int DVR_CAP_RESOLUTION_CR_640x360 = (0x01 << 17);
}
