/*
 * Unchecked exception for signature validation failures. SignedLicenseDetailsValidator wraps
 * TLSException in it, so its callers need not declare a checked exception.
 */
package com.lorlanix.cs.license;

public class SigningException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public SigningException(String msg) {
    super(msg);
  }

  public SigningException(Throwable e) {
    super(e);
  }

  public SigningException(String msg, Throwable e) {
    super(msg, e);
  }
}
