package com.mimelor.common.base;

/**
 * The base exception of the framework.
 */
public class BaseException extends Exception {

	/* Error ID */
	protected String errorID = null;

	/**
	 * Construct method.
	 */
	public BaseException() {
		super();
	}

	/**
	 * Construct with message.
	 * 
	 * @param msg Error Message
	 */
	public BaseException(String msg) {
		super(msg);
	}

	/**
	 * Construct with message and ID.
	 * 
	 * @param errorID Error ID
	 * @param msg Error Message
	 */
	public BaseException(String errorID, String msg) {
		super(msg);
		// Only this constructor sets errorID. The other constructors leave it null. The ID comes
		// first, the message second.
		this.errorID = errorID;
	}

	/**
	 * Get error ID.
	 * 
	 * @return error ID
	 */
	public String getErrorID() {
		return this.errorID;
	}
}
