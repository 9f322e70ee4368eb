/*
 * Stand-in for the closed certificate SDK's error (com.initech), which no package registry serves.
 */
package com.initech.xsafe.cert;

public class INIXSAFEException extends Exception {
	private static final long serialVersionUID = 1L;

	private final String mErrorCode;

	public INIXSAFEException(String errorCode, String errorMessage) {
		super(errorMessage);
		mErrorCode = errorCode;
	}

	public String getErrorCode() {
		return mErrorCode;
	}

	public String getErrorMessage() {
		return getMessage();
	}
}
