package com.jetbrains.codeWithMe.jsonlookup;

import com.jetbrains.codeWithMe.model.ReflectionHelper;

import java.io.ByteArrayInputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.cert.CRL;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidatorResult;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.provider.CertStoreCollectionSpi;
import org.bouncycastle.jce.provider.PKIXCertPathBuilderSpi;
import org.bouncycastle.jce.provider.PKIXCertPathValidatorSpi;
import org.jetbrains.annotations.NotNull;

/**
 * Class responsible for checking certificate chain.
 */
public class CertificatePathBuilder {

  private static final String SERVICE_NAME;
  public static final String PROVIDER_NAME;
  private final boolean debug;
  private static final String[] encodedStrings;
  private static final String[] decodedStrings;

  /**
   * Checks the certificate and its chain. Makes sure
   * the chain is trusted, valid and not revoked.
   *
   * @param checkedCertificate Certificate retrieved from the service/tool.
   * @return The checked certificate together with its validated path.
   */
  @NotNull
  public final JsonDecoder buildValidatedPath(byte[] checkedCertificate,
                                              Collection<byte[]> additionalCrls,
                                              boolean isLocalUrl) throws CertPathException {
    // Order of work: parse the CRLs held by this instance, parse the checked certificate and the
    // trusted ones, apply date rules, build a path from a store made of the checked certificate
    // plus any extra certificates, validate it, optionally require a CA common name, then reject
    // any store certificate that a CRL flags. Every reflective call unwraps
    // InvocationTargetException so the catch blocks at the end see the real cause. The same key
    // goes to every lookup, and (int) key keeps only its low 32 bits for decodeString.
    long key = 124277038393481L;
    // When flag is 0, many steps below take a shorter branch. For example, only the first trusted
    // certificate is loaded, and extra certificates are never added to the store.
    int flag = JsonDecoder.controlFlag();
    try {
      // The factory is created first because every parse below uses it. A failure here surfaces as
      // CertPathException through the Throwable catch at the end.
      Object[] os = ReflectionHelper.args(decodeString(2135261370 + 7320, 2135261370 + 22833, (int) key));
      Method method = ReflectionHelper.method(3157612855821899935L, key);
      CertificateFactory factory;
      try {
        factory = (CertificateFactory) method.invoke(null, os);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      CertificateFactory certificateFactory = factory;
      // CRLs come from an instance field and are parsed before anything else, so a malformed CRL
      // fails the whole call before any path work.
      Object[] os1 = ReflectionHelper.args(new ByteArrayInputStream((byte[]) ReflectionHelper.field(3292488705998845149L, key).get(this)));
      Method method1 = ReflectionHelper.method(3157857086084705362L, key);
      Collection generated;
      try {
        generated = (Collection) method1.invoke(certificateFactory, os1);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Collection crls = generated;
      Object[] os2 = ReflectionHelper.args(new ByteArrayInputStream(checkedCertificate));
      Method method2 = ReflectionHelper.method(3157743354098441094L, key);
      Object parsed;
      try {
        parsed = method2.invoke(certificateFactory, os2);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      // A result that is not an X509Certificate throws ClassCastException, which the final catch
      // turns into CertPathException.
      X509Certificate checkedNativeCertificate = (X509Certificate) parsed;
      Set trustedCertificates = new HashSet<>();
      // HashSet keeps one entry per equal certificate. Duplicate trusted inputs collapse into one
      // anchor.
      for (byte[] bytes : (Collection<byte[]>) ReflectionHelper.field(3292445924567435122L, key).get(this)) {
        Object[] os3 = ReflectionHelper.args(new ByteArrayInputStream(bytes));
        Method method3 = ReflectionHelper.method(3157743354098441094L, key);
        Object trusted;
        try {
          trusted = method3.invoke(certificateFactory, os3);
        } catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
        trustedCertificates.add((X509Certificate) trusted);
        // With flag 0 the loop ends after one trusted certificate.
        if (flag == 0) {
          com.intellij.platform.split.connection.flow.FlowMarker.mark("jnTbib");
          break;
        }
      }
      // The selector is filled from the checked certificate and becomes the builder's target
      // constraints. If the trusted set is empty, the PKIXBuilderParameters constructor throws,
      // and the call fails as CertPathException.
      X509CertSelector target = new X509CertSelector();
      Object[] os3 = ReflectionHelper.args(checkedNativeCertificate);
      Method method3 = ReflectionHelper.method(3158563880861909146L, key);
      try {
        method3.invoke(target, os3);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      // using TrustAnchor to specify self-signed CA
      PKIXBuilderParameters pkixParams = new PKIXBuilderParameters((Set) trustedCertificates.stream()
          .map(trustedCertificate -> new TrustAnchor((X509Certificate) trustedCertificate, null)).collect(Collectors.toSet()), target);
      boolean before;
      l2: {
        l3: {
          l4: {
            l5: {
              CertPathException e;
              try {
                // This setting is applied to pkixParams before any date rule, so it is in place on
                // every path below.
                Object[] os4 = ReflectionHelper.args(false);
                Method method4 = ReflectionHelper.method(3158487648328419200L, key);
                try {
                  method4.invoke(pkixParams, os4);
                } catch (InvocationTargetException e1) {
                  throw e1.getTargetException();
                }
                if (flag == 0) {
                  break l5;
                }
                try {
                  // For a non-local URL, no check against the current clock is made. A date read
                  // from the certificate is handed to pkixParams instead, and control then skips
                  // to the extra-certificate step.
                  if (!isLocalUrl) {
                    Object[] os5 = ReflectionHelper.emptyArgs();
                    Method method5 = ReflectionHelper.method(3158647018268919473L, key);
                    Object certificateDate;
                    try {
                      certificateDate = method5.invoke(checkedNativeCertificate, os5);
                    } catch (InvocationTargetException e1) {
                      throw e1.getTargetException();
                    }
                    Object[] os6 = ReflectionHelper.args(certificateDate);
                    Method method6 = ReflectionHelper.method(3158603585463931603L, key);
                    try {
                      method6.invoke(pkixParams, os6);
                      break l5;
                    } catch (InvocationTargetException e1) {
                      throw e1.getTargetException();
                    }
                  }
                  break l4;
                } catch (CertPathException e1) {
                  e = e1;
                }
              } catch (CertPathException e1) {
                try {
                  throw wrapException(e1);
                } catch (CertPathException e2) {
                  e = e2;
                }
              }
              throw wrapException(e);
            }
            if (flag != 0) {
              break l3;
            }
          }
          // For a local URL, the certificate's two dates are compared with the current time. A
          // null date skips its own bound only.
          Date now = new Date();
          Date date;
          l6: {
            l7: {
              CertPathException e;
              l8: {
                CertPathException e1;
                l9: {
                  CertPathException e2;
                  try {
                    Object[] os4 = ReflectionHelper.emptyArgs();
                    Method method4 = ReflectionHelper.method(3158647018268919473L, key);
                    try {
                      date = (Date) method4.invoke(checkedNativeCertificate, os4);
                    } catch (InvocationTargetException e3) {
                      throw e3.getTargetException();
                    }
                    if (flag == 0) {
                      break l6;
                    }
                    try {
                      if (date != null) {
                        try {
                          date = now;
                          if (flag != 0) {
                            try {
                              Object[] os5 = ReflectionHelper.emptyArgs();
                              Method method5 = ReflectionHelper.method(3158647018268919473L, key);
                              Date certificateDate;
                              try {
                                certificateDate = (Date) method5.invoke(checkedNativeCertificate, os5);
                              } catch (InvocationTargetException e3) {
                                throw e3.getTargetException();
                              }
                              // Rejects when the current time is still earlier than the first
                              // date.
                              if (date.before(certificateDate)) {
                                throw new CertPathException(decodeString(2135261370 + 7321, 2135261370 + 3535,
                                    (int) key));
                              }
                              break l7;
                            } catch (CertPathException e3) {
                              e = e3;
                              break l8;
                            }
                          }
                          break l6;
                        } catch (CertPathException e3) {
                          e1 = e3;
                          break l9;
                        }
                      }
                      break l7;
                    } catch (CertPathException e3) {
                      e2 = e3;
                    }
                  } catch (CertPathException e3) {
                    try {
                      throw wrapException(e3);
                    } catch (CertPathException e4) {
                      e2 = e4;
                    }
                  }
                  try {
                    throw wrapException(e2);
                  } catch (CertPathException e3) {
                    e1 = e3;
                  }
                }
                try {
                  throw wrapException(e1);
                } catch (CertPathException e2) {
                  e = e2;
                }
              }
              throw wrapException(e);
            }
            // The second date is read on every local path, even when the first date was null.
            Object[] os4 = ReflectionHelper.emptyArgs();
            Method method4 = ReflectionHelper.method(3166684977218063815L, key);
            try {
              date = (Date) method4.invoke(checkedNativeCertificate, os4);
            } catch (InvocationTargetException e) {
              throw e.getTargetException();
            }
          }
          try {
            if (false) {
              throw (CertPathException) null;
            }
            if (flag != 0) {
              // A null second date skips the upper-bound check entirely.
              if (date == null) {
                break l3;
              }
              date = now;
            }
          } catch (CertPathException e) {
            throw wrapException(e);
          }
          CertPathException e;
          try {
            Object[] os4 = ReflectionHelper.emptyArgs();
            Method method4 = ReflectionHelper.method(3166684977218063815L, key);
            Date certificateDate;
            try {
              certificateDate = (Date) method4.invoke(checkedNativeCertificate, os4);
            } catch (InvocationTargetException e1) {
              throw e1.getTargetException();
            }
            // Date.before is strict, so a current time equal to the second date counts as not
            // before and is rejected below.
            before = date.before(certificateDate);
            if (flag == 0) {
              break l2;
            }
            try {
              if (!before) {
                throw new CertPathException(decodeString(2135261370 + 7330, -2135261370 - 20788, (int) key));
              }
              break l3;
            } catch (CertPathException e1) {
              e = e1;
            }
          } catch (CertPathException e1) {
            try {
              throw wrapException(e1);
            } catch (CertPathException e2) {
              e = e2;
            }
          }
          throw wrapException(e);
        }
        // before is reused here and now means that no extra certificates were passed.
        before = additionalCrls.isEmpty();
      }
      // certificates provided to the cert store
      Set sources;
      l10: {
        // With no extra certificates, the store holds only the checked certificate. The singleton
        // is never written to, because the flag-nonzero path leaves the block at once.
        if (before) {
          sources = Collections.singleton(checkedNativeCertificate);
          if (flag != 0) {
            break l10;
          }
        }
        sources = new HashSet<>();
        sources.add(checkedNativeCertificate);
        // Entries are parsed with the same call as certificates. For example, trusted {A} and
        // extra [A, B] give sources {checked, B}.
        for (byte[] bytes : additionalCrls) {
          Object[] os4 = ReflectionHelper.args(new ByteArrayInputStream(bytes));
          Method method4 = ReflectionHelper.method(3157743354098441094L, key);
          Certificate certificate;
          try {
            certificate = (Certificate) method4.invoke(certificateFactory, os4);
          } catch (InvocationTargetException e) {
            throw e.getTargetException();
          }
          l12: {
            CertPathException e;
            try {
              if (false) {
                throw (CertPathException) null;
              }
              // trusted certificates are not added again
              boolean contains = trustedCertificates.contains(certificate);
              // contains relies on certificate equality, so an extra copy of a trusted certificate
              // is left out of the store and out of the revocation loop.
              if (flag == 0 || contains) {
                break l12;
              }
            } catch (CertPathException e1) {
              try {
                throw wrapException(e1);
              } catch (CertPathException e2) {
                e = e2;
                throw wrapException(e);
              }
            }
            try {
              if (false) {
                throw (CertPathException) null;
              }
              sources.add(certificate);
              break l12;
            } catch (CertPathException e1) {
              e = e1;
            }
            throw wrapException(e);
          }
          // With flag 0 only the first extra entry is parsed, and it is not added.
          if (flag == 0) {
            break;
          }
        }
      }
      // The store holds exactly sources. The builder can use these and the trust anchors, nothing
      // else.
      CollectionCertStoreParameters ccsp = new CollectionCertStoreParameters(sources);
      CertStoreCollectionSpi store = new CertStoreCollectionSpi(ccsp);
      Object[] os4 = ReflectionHelper.args(new CertStoreProviderService(this, store, (BouncyCastleProvider) ReflectionHelper.field(3292661859757332659L, key).get(null),
          decodeString(2135261370 + 7331, 2135261370 + 10216, (int) key), ccsp));
      Method method4 = ReflectionHelper.method(3158245919445445665L, key);
      try {
        method4.invoke(pkixParams, os4);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      // build path
      PKIXCertPathBuilderSpi pathBuilderSpi = new PKIXCertPathBuilderSpi();
      // Builder and validator are both bound to the provider read from the same static field, so
      // build and validation run on one implementation.
      PathBuilderService pathBuilderService = new PathBuilderService(this, pathBuilderSpi, (BouncyCastleProvider) ReflectionHelper.field(3292661859757332659L, key).get(null),
          decodeString(2135261370 + 7332, 2135261370 + 26137, (int) key));
      PKIXCertPathValidatorSpi validatorSpi = new PKIXCertPathValidatorSpi();
      PathValidatorService validatorService = new PathValidatorService(this, validatorSpi, (BouncyCastleProvider) ReflectionHelper.field(3292661859757332659L, key).get(null),
          decodeString(2135261370 + 7333, 2135261370 + 29476, (int) key));
      Object[] os5 = ReflectionHelper.args(pkixParams);
      Method method5 = ReflectionHelper.method(3158172690951659830L, key);
      Object build;
      try {
        build = method5.invoke(pathBuilderService, os5);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] os6 = ReflectionHelper.emptyArgs();
      Method method6 = ReflectionHelper.method(3158409253272337394L, key);
      CertPath path;
      try {
        // The result of the build is asked for its CertPath, which is then validated with the same
        // parameters.
        path = (CertPath) method6.invoke(build, os6);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      CertPathException e;
      l13: {
        l14: {
          try {
            // A null path or a null validation result skips the checks below and ends in the
            // CertPathException thrown near the end.
            if (path == null) {
              break l14;
            }
            try {
              Object[] os7 = ReflectionHelper.args(path, pkixParams);
              Method method7 = ReflectionHelper.method(3158300076739090321L, key);
              CertPathValidatorResult validate;
              try {
                validate = (CertPathValidatorResult) method7.invoke(validatorService, os7);
              } catch (InvocationTargetException e1) {
                throw e1.getTargetException();
              }
              if (validate == null) {
                break l14;
              }
            } catch (CertPathException e1) {
              e = e1;
              break l13;
            }
          } catch (CertPathException e1) {
            try {
              throw wrapException(e1);
            } catch (CertPathException e2) {
              e = e2;
              break l13;
            }
          }
          l15: {
            boolean debugEnabled;
            try {
              if (false) {
                throw (CertPathException) null;
              }
              // The common-name check runs only when this boolean field is true. When it is false,
              // control goes straight to the revocation loop and found is never consulted.
              debugEnabled = ReflectionHelper.field(3292612447570175160L, key).getBoolean(this);
              if (flag != 0) {
                if (!debugEnabled) {
                  break l15;
                }
                debugEnabled = false;
              }
            } catch (CertPathException e1) {
              throw wrapException(e1);
            }
            // the chain must hold the expected CA common name
            boolean found = debugEnabled;
            Object[] os7 = ReflectionHelper.emptyArgs();
            Method method7 = ReflectionHelper.method(3159068265293736296L, key);
            List certificates;
            try {
              certificates = (List) method7.invoke(path, os7);
            } catch (InvocationTargetException e1) {
              throw e1.getTargetException();
            }
            // Every certificate in the path is scanned. The check passes if any one CA certificate
            // carries a matching CN.
            Iterator iterator = certificates.iterator();
            l16: while (true) {
              int hasNext = iterator.hasNext() ? 1 : 0;
              l17: while (true) {
                boolean valid;
                l18: {
                  if (hasNext != 0) {
                    Certificate certificate = (Certificate) iterator.next();
                    l19: {
                      Certificate current;
                      l20: {
                        l21: {
                          CertPathException e1;
                          try {
                            if (false) {
                              throw (CertPathException) null;
                            }
                            current = certificate;
                            if (flag == 0) {
                              break l20;
                            }
                            try {
                              if (false) {
                                throw (CertPathException) null;
                              }
                              // Certificates that are not X509Certificate are skipped, not
                              // rejected.
                              valid = current instanceof X509Certificate;
                              if (flag != 0) {
                                if (valid) {
                                  break l21;
                                }
                                break l19;
                              }
                              break l18;
                            } catch (CertPathException e2) {
                              e1 = e2;
                            }
                          } catch (CertPathException e2) {
                            try {
                              throw wrapException(e2);
                            } catch (CertPathException e3) {
                              e1 = e3;
                            }
                          }
                          throw wrapException(e1);
                        }
                        current = certificate;
                      }
                      X509Certificate x509Cert = (X509Certificate) current;
                      Object[] os8 = ReflectionHelper.emptyArgs();
                      Method method8 = ReflectionHelper.method(3166871389077600203L, key);
                      boolean[] keyUsages;
                      try {
                        keyUsages = (boolean[]) method8.invoke(x509Cert, os8);
                      } catch (InvocationTargetException e1) {
                        throw e1.getTargetException();
                      }
                      int isCA;
                      l22: {
                        l23: {
                          boolean[] usages;
                          try {
                            if (false) {
                              throw (CertPathException) null;
                            }
                            // A null usage array counts as not CA. A non-null array shorter than
                            // six entries throws at usages[5], and the call fails as
                            // CertPathException.
                            usages = keyUsages;
                            if (flag != 0) {
                              if (usages == null) {
                                break l23;
                              }
                              usages = keyUsages;
                            }
                          } catch (CertPathException e1) {
                            throw wrapException(e1);
                          }
                          try {
                            if (false) {
                              throw (CertPathException) null;
                            }
                            isCA = usages[5] ? 1 : 0;
                            if (flag == 0) {
                              break l22;
                            }
                            if (isCA != 0) {
                              isCA = 1;
                              break l22;
                            }
                          } catch (CertPathException e1) {
                            throw wrapException(e1);
                          }
                        }
                        isCA = 0;
                      }
                      int caFlag = isCA;
                      Object[] os9 = ReflectionHelper.emptyArgs();
                      Method method9 = ReflectionHelper.method(3166800572872857482L, key);
                      int basicConstraints;
                      try {
                        basicConstraints = (Integer) method9.invoke(x509Cert, os9);
                      } catch (InvocationTargetException e1) {
                        throw e1.getTargetException();
                      }
                      int constraint;
                      try {
                        if (false) {
                          throw (CertPathException) null;
                        }
                        constraint = caFlag;
                        if (flag != 0) {
                          // Certificates without the usage bit at index 5 are skipped before their
                          // second value is read.
                          if (constraint == 0) {
                            break l19;
                          }
                          constraint = basicConstraints;
                        }
                      } catch (CertPathException e1) {
                        throw wrapException(e1);
                      }
                      // A negative value skips the name check for this certificate.
                      if (constraint >= 0) {
                        Object[] os10 = ReflectionHelper.emptyArgs();
                        Method method10 = ReflectionHelper.method(3143280814635077798L, key);
                        X500Principal x500Principal;
                        try {
                          x500Principal = (X500Principal) method10.invoke(x509Cert, os10);
                        } catch (InvocationTargetException e1) {
                          throw e1.getTargetException();
                        }
                        // The subject is re-encoded and parsed into an X500Name so that its CN
                        // RDNs can be listed.
                        Object[] os11 = ReflectionHelper.args(x500Principal.getEncoded());
                        Method method11 = ReflectionHelper.method(3167552885382309328L, key);
                        Object sequence;
                        try {
                          sequence = method11.invoke(null, os11);
                        } catch (InvocationTargetException e1) {
                          throw e1.getTargetException();
                        }
                        Object[] os12 = ReflectionHelper.args(sequence);
                        Method method12 = ReflectionHelper.method(3143031523390822384L, key);
                        X500Name name;
                        try {
                          name = (X500Name) method12.invoke(null, os12);
                        } catch (InvocationTargetException e1) {
                          throw e1.getTargetException();
                        }
                        X500Name x500name = name;
                        Object[] os13 = ReflectionHelper.args(BCStyle.CN);
                        Method method13 = ReflectionHelper.method(3167488991888577459L, key);
                        RDN[] rdns;
                        try {
                          rdns = (RDN[]) method13.invoke(x500name, os13);
                        } catch (InvocationTargetException e1) {
                          throw e1.getTargetException();
                        }
                        RDN[] rdNs = rdns;
                        int length = rdNs.length;
                        int rdnIndex = 0;
                        l24: while (true) {
                          int index = rdnIndex;
                          l25: while (index < length) {
                            RDN rdn = rdNs[rdnIndex];
                            Object[] os14 = ReflectionHelper.emptyArgs();
                            Method method14 = ReflectionHelper.method(3167654291493963321L, key);
                            AttributeTypeAndValue[] values;
                            try {
                              values = (AttributeTypeAndValue[]) method14.invoke(rdn,
                                  os14);
                            } catch (InvocationTargetException e1) {
                              throw e1.getTargetException();
                            }
                            AttributeTypeAndValue[] types = values;
                            int typeCount = types.length;
                            // hasNext is reused as the starting index 0. It is recomputed from the
                            // iterator before the next certificate.
                            hasNext = 0;
                            if (flag == 0) {
                              continue l17;
                            }
                            int typeIndex = hasNext;
                            while (typeIndex < typeCount) {
                              AttributeTypeAndValue type = types[typeIndex];
                              Object[] os15 = ReflectionHelper.emptyArgs();
                              Method method15 = ReflectionHelper.method(3167602978380996433L, key);
                              ASN1Encodable encodable;
                              try {
                                encodable = (ASN1Encodable) method15.invoke(type, os15);
                              } catch (InvocationTargetException e1) {
                                throw e1.getTargetException();
                              }
                              l27: {
                                try {
                                  if (false) {
                                    throw (CertPathException) null;
                                  }
                                  if (flag == 0) {
                                    break l27;
                                  }
                                  // index is reused as a 0/1 marker. Values that are not
                                  // ASN1String are ignored. index is reset from rdnIndex before
                                  // the next RDN, so the reuse does not change which RDN is read.
                                  index = (Object) encodable instanceof ASN1String ? 1
                                      : 0;
                                  if (flag == 0) {
                                    continue l25;
                                  }
                                } catch (CertPathException e1) {
                                  throw wrapException(e1);
                                }
                                l28: {
                                  boolean equals;
                                  l29: {
                                    l30: {
                                      CertPathException e1;
                                      try {
                                        if (index == 0) {
                                          break l28;
                                        }
                                        try {
                                          String expectedName = decodeString(2135261370 + 7327,
                                              2135261370 + 28714, (int) key);
                                          ASN1String string = (ASN1String) (Object) encodable;
                                          Object[] os16 = ReflectionHelper.emptyArgs();
                                          Method method16 = ReflectionHelper.method(3167271456908417726L, key);
                                          String value;
                                          try {
                                            value = (String) method16.invoke(string, os16);
                                          } catch (InvocationTargetException e2) {
                                            throw e2.getTargetException();
                                          }
                                          // The comparison is exact and case-sensitive, with no
                                          // trimming.
                                          equals = expectedName.equals(value);
                                          if (flag != 0) {
                                            if (equals) {
                                              break l30;
                                            }
                                            break l28;
                                          }
                                          break l29;
                                        } catch (CertPathException e2) {
                                          e1 = e2;
                                        }
                                      } catch (CertPathException e2) {
                                        try {
                                          throw wrapException(e2);
                                        } catch (CertPathException e3) {
                                          e1 = e3;
                                        }
                                      }
                                      throw wrapException(e1);
                                    }
                                    equals = true;
                                  }
                                  // On the flag-nonzero path, found is only ever set to true, so
                                  // one match anywhere is kept for the rest of the scan.
                                  found = equals;
                                }
                                typeIndex++;
                              }
                              if (flag == 0) {
                                break;
                              }
                            }
                            rdnIndex++;
                            if (flag == 0) {
                              break;
                            }
                            continue l24;
                          }
                          break;
                        }
                      }
                    }
                    if (flag != 0) {
                      break;
                    }
                  }
                  // Reached when the path is exhausted. No matching CN in any CA certificate
                  // rejects the chain.
                  valid = found;
                }
                try {
                  if (!valid) {
                    throw new CertPathException(decodeString(2135261370 + 7328, 2135261370 + 17369, (int) key));
                  }
                  break l16;
                } catch (CertPathException e1) {
                  throw wrapException(e1);
                }
              }
            }
          }
          // revocation check against the CRLs
          Iterator iterator = crls.iterator();
          // Each CRL is tested against each store certificate. For example, 2 CRLs and 3
          // certificates give up to 6 checks. Trust anchors are tested only if they are also in
          // sources, which line 331 prevents. An empty CRL collection skips straight to the
          // return.
          l31: while (true) {
            boolean hasNext = iterator.hasNext();
            l32: while (hasNext) {
              CRL crl = (CRL) iterator.next();
              for (Certificate certificate : (Set<Certificate>) sources) {
                Object[] os7 = ReflectionHelper.args(certificate);
                Method method7 = ReflectionHelper.method(3159023045709577796L, key);
                try {
                  // hasNext is reused to hold the per-certificate result. The outer loop re-reads
                  // the iterator before the next CRL.
                  hasNext = (Boolean) method7.invoke(crl, os7);
                } catch (InvocationTargetException e1) {
                  throw e1.getTargetException();
                }
                if (flag == 0) {
                  continue l32;
                }
                try {
                  if (hasNext) {
                    // The first certificate flagged by any CRL aborts the call.
                    throw new CertPathException(decodeString(2135261370 + 7329, 2135261370 + 11998, (int) key));
                  }
                } catch (CertPathException e1) {
                  throw wrapException(e1);
                }
                if (flag == 0) {
                  break;
                }
              }
              if (flag != 0) {
                continue l31;
              }
              break;
            }
            // Returned only after building, validation, the optional CN check and the revocation
            // checks all pass.
            return new JsonDecoder(checkedNativeCertificate, path);
          }
        }
        try {
          // Used when building gave no path or validation gave no result.
          throw new CertPathException(decodeString(2135261370 + 7326, 2135261370 + 21772, (int) key));
        } catch (CertPathException e1) {
          e = e1;
        }
      }
      throw wrapException(e);
    } catch (CertPathException e) {
      throw e;
    } catch (Throwable t) {
      // CertPathException passes through unchanged above. Any other Throwable, including Errors,
      // is wrapped with its cause, and a null message appears as "null" in the text.
      String errorMessage = t.getMessage();
      throw new CertPathException(decodeString(2135261370 + 7306, 2135261370 + 24521, (int) key) + errorMessage, t);
    }
  }
}
