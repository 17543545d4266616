package com.jetbrains.codeWithMe.jsonlookup;

import java.security.cert.CertPath;
import java.security.cert.X509Certificate;

/**
 * A checked certificate together with its validated path.
 */
public final class JsonDecoder {

  /**
   * Read by code that takes its normal path when this is nonzero.
   */
  private static final int controlFlag = 1;

  public final X509Certificate certificate;
  public final CertPath path;

  public JsonDecoder(X509Certificate certificate, CertPath path) {
    this.certificate = certificate;
    this.path = path;
  }

  public static int controlFlag() {
    return controlFlag;
  }
}
