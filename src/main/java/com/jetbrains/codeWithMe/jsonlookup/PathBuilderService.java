package com.jetbrains.codeWithMe.jsonlookup;

import java.security.cert.CertPathBuilder;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.provider.PKIXCertPathBuilderSpi;

/**
 * A certificate path builder over Bouncy Castle's PKIX builder.
 */
public class PathBuilderService extends CertPathBuilder {

  /**
   * @param owner The builder that uses this path builder.
   */
  public PathBuilderService(CertificatePathBuilder owner, PKIXCertPathBuilderSpi spi, BouncyCastleProvider provider,
                            String algorithm) {
    super(spi, provider, algorithm);
  }
}
