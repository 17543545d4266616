package com.jetbrains.codeWithMe.jsonlookup;

/**
 * Thrown when a certificate path cannot be built or validated.
 */
public class CertPathException extends Exception {

  public CertPathException(String message) {
    super(message);
  }

  public CertPathException(String message, Throwable cause) {
    super(message, cause);
  }
}
