/*
 * Checked exception raised when a property chain is null or has no node at the requested level.
 */
package com.velvevo.s.fw.property;

	public class XPropertyNotFoundException extends Exception {
	public XPropertyNotFoundException() {
		super();
	}
	public XPropertyNotFoundException(String s) {
		super(s);
	}
		
	}
