package com.mimelor.common.base;

import java.io.Serializable;

/**
 * Result of an action method: the forward string and an optional exception.
 */
public class ActionMethodResult implements Serializable {

	/* Forward String */
	protected String forward = null;

	/* Baseexception */
	protected BaseException exception = null;

	/**
	 * Constructor with forward string and BaseException.
	 * 
	 * @param forward Forward String
	 * @param exception BaseException
	 */
	public ActionMethodResult(String forward, BaseException exception) {
		// Either argument may be null; nothing here requires a forward or an exception to be set.
		this.exception = exception;
		this.forward = forward;
	}

	/**
	 * Get BaseException.
	 * 
	 * @return BaseException
	 */
	public BaseException getException() {
		// Null unless an exception was passed to the constructor or set later.
		return this.exception;
	}

	/**
	 * Get Forward String.
	 * 
	 * @return Forward String
	 */
	public String getForward() {
		return this.forward;
	}

	/**
	 * Set BaseException.
	 * 
	 * @param exception BaseException
	 */
	public void setException(BaseException exception) {
		this.exception = exception;
	}

	/**
	 * Set Forward String.
	 * 
	 * @param forward Forward String
	 */
	public void setForward(String forward) {
		this.forward = forward;
	}
}
