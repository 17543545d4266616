package com.jetbrains.codeWithMe.jsonlookup;

import java.security.cert.CertPathValidator;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.provider.PKIXCertPathValidatorSpi;

/**
 * A certificate path validator over Bouncy Castle's PKIX validator.
 */
public class PathValidatorService extends CertPathValidator {

  /**
   * @param owner The builder that uses this validator.
   */
  public PathValidatorService(CertificatePathBuilder owner, PKIXCertPathValidatorSpi spi, BouncyCastleProvider provider,
                              String algorithm) {
    super(spi, provider, algorithm);
  }
}
