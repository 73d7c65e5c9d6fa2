package com.welteren.gcd10000.entity;

/**
 * The t_file_info row: a file kept for a device.
 */
public class FileVO {

	private String did;
	private String path;

	public FileVO() {
	}

	public FileVO(String did, String path) {
		this.did = did;
		this.path = path;
	}
}
