/*
 * Mutable holder of two per-device flags: whether traffic is encrypted, and isAtt.
 */
package com.zk.adms.encrypt.filter;

public class SimpleDeviceInfo {

	/**
	 * Boxed, so it stays null until set, and unboxing an unset value throws NullPointerException.
	 */
	private Boolean encrypt;

	private Boolean isAtt;


	public Boolean getEncrypt() {
		return encrypt;
	}

	public void setEncrypt(Boolean encrypt) {
		this.encrypt = encrypt;
	}
	public Boolean getIsAtt() {
		return isAtt;
	}

	public void setIsAtt(Boolean isAtt) {
		this.isAtt = isAtt;
	}
}
