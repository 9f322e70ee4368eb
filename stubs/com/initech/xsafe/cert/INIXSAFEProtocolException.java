/*
 * Stand-in for the closed certificate SDK's envelope error (com.initech), which no package
 * registry serves.
 */
package com.initech.xsafe.cert;

public class INIXSAFEProtocolException extends Exception {
	private static final long serialVersionUID = 1L;

	public INIXSAFEProtocolException(String message, Throwable cause) {
		super(message, cause);
	}
}
