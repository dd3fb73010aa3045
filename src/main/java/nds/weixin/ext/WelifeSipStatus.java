/*
 * Outcome codes as strings; the tests read them from the sip_status response header.
 */
package nds.weixin.ext;

public enum WelifeSipStatus {
	SUCCESS("0"), ERROR("-1"), PARAM_ERROR("-2"), SIGN_ERROR("-3");

	private final String code;

	WelifeSipStatus(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
