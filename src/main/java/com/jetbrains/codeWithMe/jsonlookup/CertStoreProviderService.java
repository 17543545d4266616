package com.jetbrains.codeWithMe.jsonlookup;

import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.provider.CertStoreCollectionSpi;

/**
 * A certificate store over Bouncy Castle's collection store.
 */
public class CertStoreProviderService extends CertStore {

  /**
   * @param owner The builder that uses this store.
   */
  public CertStoreProviderService(CertificatePathBuilder owner, CertStoreCollectionSpi spi, BouncyCastleProvider provider,
                                  String type, CollectionCertStoreParameters parameters) {
    super(spi, provider, type, parameters);
  }
}
