package gui;

/************************************************************************************************
 * A list of the different types of requests allowed to the HQ Servlet.
 ***********************************************************************************************/
public enum RequestAction {

	/**
	 * Each code is sent as a decimal number in the request's action attribute, so the server sees
	 * codes, not names.
	 */
	LOGIN(0),
	VERSION(1),
	NOTIFY_PERFORMING_UPDATE(2),
	GET_MD5_CHECKSUM(3),
	SAVE(50),
	REMOVE(51),
	GET_SAVES(52),
	GET_FILE(53),
	ACTIVATE(300),
	DEACTIVATE(301),

	;
	private final int code;

	RequestAction(final int code) {

		this.code = code;

	}

	public final int getCode() {

		return this.code;

	}

}
