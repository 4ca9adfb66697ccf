/*
 * IOException subtype that only passes a caller-supplied message to its parent.
 */
package com.fenrimex.jst.xmpp;

import java.io.IOException;

public class CEFormatException extends IOException {
	public CEFormatException(String info) {
		super(info);
	}
}
