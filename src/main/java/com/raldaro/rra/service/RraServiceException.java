package com.raldaro.rra.service;

/**
 * Failure of an RRA service request: an error code and a message.
 */
public class RraServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int errorCode;

	public RraServiceException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}
}
