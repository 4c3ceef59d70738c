/*
 * Checked exception that TLSAuthUtil raises, always with a message, when signing, certificate
 * lookup or verification fails.
 */
package com.lorlanix.cs.license;

class TLSException extends Exception {

  private static final long serialVersionUID = 1L;

  protected TLSException(String msg) {
    super(msg);
  }

  protected TLSException(String msg, Throwable e) {
    super(msg, e);
  }
}
