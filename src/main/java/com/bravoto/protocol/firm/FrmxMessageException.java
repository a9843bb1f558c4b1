/*
 * Checked error raised when message arguments or received frame fields are out of range.
 */
package com.bravoto.protocol.firm;

public class FrmxMessageException extends Exception {

	public FrmxMessageException() {
	}

	public FrmxMessageException(String msg) {
		super(msg);
	}
}
