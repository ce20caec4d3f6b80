/*
 * A checked exception carrying a push cloud or GCM message, such as the error code from a
 * REGISTRATION answer.
 */
package com.solroro.aps;

public class PushServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	public PushServiceException(String message) {
		super(message);
	}
}
