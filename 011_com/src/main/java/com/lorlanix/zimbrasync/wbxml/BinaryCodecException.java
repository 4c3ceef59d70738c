/*
 * Checked exception offering the empty, message and cause constructors of Exception.
 */
package com.lorlanix.zimbrasync.wbxml;

   public class BinaryCodecException extends Exception {

		public BinaryCodecException() {
		}
		public BinaryCodecException(String s) {
			super(s);
		}
		
		public BinaryCodecException(Throwable t) {
			super(t);
		}
		
	}
