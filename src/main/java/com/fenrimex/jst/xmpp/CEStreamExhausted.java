/*
 * IOException subtype with no message, built through the no-argument parent constructor.
 */
package com.fenrimex.jst.xmpp;

import java.io.IOException;

public class CEStreamExhausted extends IOException {
	public CEStreamExhausted() {
		super();
	}
}
