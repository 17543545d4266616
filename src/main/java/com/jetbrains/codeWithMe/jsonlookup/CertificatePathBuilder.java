/*
 * Parses a checked certificate, a set of trusted certificates and a buffer of joined CRLs with one
 * CertificateFactory, then looks for a PKIX path from the checked certificate to a trust anchor
 * and returns a JsonDecoder holding the parsed certificate and that CertPath. Bouncy Castle's PKIX
 * builder and validator SPIs and a collection cert store are wrapped in service objects and called
 * reflectively; most other library calls also go through methods and fields that ReflectionHelper
 * resolves from numeric ids plus one key. buildValidatedPath runs its steps in a fixed order:
 * parse, set up parameters and an optional date window, fill the cert store, build, validate, scan
 * common names, then test CRLs. Any failure ends as a CertPathException, and texts such as
 * messages and service names come from decodeString, which caches each decoded slot in a static
 * table.
 */
package com.jetbrains.codeWithMe.jsonlookup;

import com.jetbrains.codeWithMe.model.ReflectionHelper;

import java.io.ByteArrayOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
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

  /**
   * Static name strings are assigned only in the static initializer at the end of the class, as is
   * marker.
   */
  private static final String SERVICE_NAME;
  public static final String PROVIDER_NAME;
  /**
   * Set from the checkCommonName constructor argument and never changed afterwards, since the
   * field is final.
   */
  private final boolean debug;
  /**
   * The caller's collection object itself is stored here, not a copy of it; each element is one
   * encoded certificate.
   */
  private final Collection<byte[]> trustedCertificates;
  /**
   * Every CRL encoding, written back to back in iteration order and followed by the suffix that
   * concatenate appends, built once in the constructor.
   */
  private final byte[] crls;

  /**
   * @param trustedCertificates Encoded certificates that a path may end in.
   * @param crls Encoded CRLs, joined into one buffer.
   * @param checkCommonName Whether the path must hold the expected CA common name.
   * @param revocationEnabled Whether revocation is checked.
   */
  public CertificatePathBuilder(Collection<byte[]> trustedCertificates, Collection<byte[]> crls,
                                boolean checkCommonName, boolean revocationEnabled) {
    this.trustedCertificates = trustedCertificates;
    // The joining happens once, at construction. An empty collection still yields a buffer,
    // holding only the suffix; a null collection or a null element makes the loop in concatenate
    // throw NullPointerException before the object exists.
    this.crls = concatenate(crls);
    this.debug = checkCommonName;
    this.revocationEnabled = revocationEnabled;
  }

  /**
   * Checks the certificate and its chain. Makes sure
   * the chain is trusted, valid and not revoked.
   *
   * @param checkedCertificate Certificate retrieved from the service/tool.
   * @return The checked certificate together with its validated path.
   */
  @NotNull
  public final JsonDecoder buildValidatedPath(byte[] checkedCertificate,
                                              Collection<byte[]> additionalCertificates,
                                              boolean isLocalUrl) throws CertPathException {
    // The same key goes to every ReflectionHelper lookup in this method; cast to int it is also
    // the offset for each decodeString call, and that cast keeps only the low 32 bits of the long.
    long key = 124277038393481L;
    // flag comes from JsonDecoder and steers many branches below. Each test of flag == 0 takes a
    // shorter exit, for example parsing just the first trusted certificate, while a non-zero flag
    // follows the full route described in the other comments.
    int flag = JsonDecoder.controlFlag();
    try {
      // The single argument for the static factory call is a string taken from the decoded table.
      Object[] os = ReflectionHelper.args(decodeString(2135261370 + 7320, 2135261370 + 22833, (int) key));
      Method method = ReflectionHelper.method(3157612855821899935L, key);
      CertificateFactory certificateFactory;
      try {
        // The result of the static call is cast to CertificateFactory; a ClassCastException here,
        // like any other non-CertPathException failure, reaches the final catch and is wrapped
        // there.
        certificateFactory = (CertificateFactory) method.invoke(null, os);
      } catch (InvocationTargetException e) {
        // Unwrapping the InvocationTargetException lets the final catch see the real cause and its
        // message, and lets a CertPathException raised inside the call pass through unchanged.
        throw e.getTargetException();
      }
      // A byte-array field of this object, read reflectively, is fed to the factory as one stream.
      // The result is used as a collection whose elements the revocation loop casts to CRL.
      Object[] os1 = ReflectionHelper.args(new ByteArrayInputStream((byte[]) ReflectionHelper.field(3292488705998845149L, key).get(this)));
      Method method1 = ReflectionHelper.method(3157857086084705362L, key);
      Collection crls;
      try {
        crls = (Collection) method1.invoke(certificateFactory, os1);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] os2 = ReflectionHelper.args(new ByteArrayInputStream(checkedCertificate));
      Method method2 = ReflectionHelper.method(3157743354098441094L, key);
      Object parsed;
      try {
        // The same reflective factory method is used for the checked certificate, each trusted
        // certificate and each additional one, so all of them go through the same parser.
        parsed = method2.invoke(certificateFactory, os2);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      // A parse result that is not an X509Certificate throws ClassCastException here, which the
      // final catch turns into a CertPathException.
      X509Certificate checkedNativeCertificate = (X509Certificate) parsed;
      // This local set shadows the field of the same name and holds the parsed certificate
      // objects. It serves twice: as the source of trust anchors and as the filter that keeps
      // anchors out of the cert store.
      Set trustedCertificates = new HashSet<>();
      // The encoded trusted certificates come from a field read reflectively. Because
      // Certificate.equals compares encodings, two identical encodings end up as one element of
      // the set.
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
        // On the flag-zero route the loop records a marker and stops after the first trusted
        // certificate, so only that one becomes an anchor.
        if (flag == 0) {
          com.intellij.platform.split.connection.flow.FlowMarker.mark("jnTbib");
          break;
        }
      }
      // The selector, handed the checked certificate by a reflective call, becomes the target
      // constraint of the builder parameters. Each anchor is built with null name constraints. If
      // no trusted certificates were parsed, the anchor set is empty and the PKIXBuilderParameters
      // constructor throws InvalidAlgorithmParameterException, which the final catch wraps.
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
      // before ends up true only when additionalCertificates is empty, and it then selects the
      // one-certificate store. On the flag-zero route it instead holds the result of comparing the
      // certificate's two dates with each other.
      boolean before;
      l2: {
        l3: {
          l4: {
            l5: {
              // identity returns its argument unchanged, so every "throw identity(e)" in these
              // nested blocks rethrows the same CertPathException object, unchanged.
              CertPathException e;
              try {
                Object[] os4 = ReflectionHelper.args(false);
                Method method4 = ReflectionHelper.method(3158487648328419200L, key);
                try {
                  // A single false value is passed to the parameters object by a reflective call,
                  // before any date handling.
                  method4.invoke(pkixParams, os4);
                } catch (InvocationTargetException e1) {
                  throw e1.getTargetException();
                }
                // On the flag-zero route no date is given to the parameters, and the date steps
                // below compare only the certificate's own two dates, with no current time
                // involved.
                if (flag == 0) {
                  break l5;
                }
                try {
                  // For a non-local URL, the current time is handed to pkixParams, so the path is
                  // validated at it, and control then skips to the extra-certificate step.
                  if (!isLocalUrl) {
                    Object[] os6 = ReflectionHelper.args(new Date());
                    Method method6 = ReflectionHelper.method(3158603585463931603L, key);
                    try {
                      method6.invoke(pkixParams, os6);
                      break l5;
                    } catch (InvocationTargetException e1) {
                      throw e1.getTargetException();
                    }
                  }
                  // A local URL continues to the window check below instead, and the parameters
                  // then get no explicit date from this code.
                  break l4;
                } catch (CertPathException e1) {
                  e = e1;
                }
              } catch (CertPathException e1) {
                try {
                  throw identity(e1);
                } catch (CertPathException e2) {
                  e = e2;
                }
              }
              throw identity(e);
            }
            if (flag != 0) {
              break l3;
            }
          }
          // now is taken once, so the lower-bound and upper-bound comparisons both use the same
          // instant.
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
                      // The first certificate date, read through a no-argument reflective call,
                      // may be null.
                      date = (Date) method4.invoke(checkedNativeCertificate, os4);
                    } catch (InvocationTargetException e3) {
                      throw e3.getTargetException();
                    }
                    if (flag == 0) {
                      break l6;
                    }
                    try {
                      // A null first date skips the lower-bound test entirely, and control moves
                      // on to reading the second date.
                      if (date != null) {
                        try {
                          // From here date holds now, and the first date is read again into
                          // certificateDate for the comparison.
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
                              // now must not be earlier than the first date, and equal times pass
                              // because before is strict. For example, with a first date of 100
                              // ms, a now of 99 ms throws, while a now of 100 ms passes.
                              if (date.before(certificateDate)) {
                                throw new CertPathException(decodeString(2135261370 + 7321, 2135261370 + 3535,
                                    (int) key));
                              }
                              // Passing the lower bound leads, through l7's exit, to reading the
                              // second date into date.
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
                      throw identity(e3);
                    } catch (CertPathException e4) {
                      e2 = e4;
                    }
                  }
                  try {
                    throw identity(e2);
                  } catch (CertPathException e3) {
                    e1 = e3;
                  }
                }
                try {
                  throw identity(e1);
                } catch (CertPathException e2) {
                  e = e2;
                }
              }
              throw identity(e);
            }
            Object[] os4 = ReflectionHelper.emptyArgs();
            Method method4 = ReflectionHelper.method(3166684977218063815L, key);
            try {
              // The second certificate date comes from another no-argument reflective call and may
              // also be null.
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
              // A null second date skips the upper-bound test, and control goes straight to the
              // step that decides the store contents.
              if (date == null) {
                break l3;
              }
              date = now;
            }
          } catch (CertPathException e) {
            throw identity(e);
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
            // now must be strictly before the second date. For example, with a second date of 200
            // ms, a now of 199 ms passes, while a now of 200 ms makes before false and the next
            // check throws.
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
              throw identity(e1);
            } catch (CertPathException e2) {
              e = e2;
            }
          }
          throw identity(e);
        }
        // Every flag-non-zero route reaches this line once the date handling is done. before is
        // overwritten with whether extra certificates were supplied, so an empty collection limits
        // the store to the checked certificate.
        before = additionalCertificates.isEmpty();
      }
      // certificates provided to the cert store
      Set sources;
      l10: {
        if (before) {
          // Collections.singleton gives an immutable one-element set, which is enough because
          // nothing is added to it on this route.
          sources = Collections.singleton(checkedNativeCertificate);
          if (flag != 0) {
            break l10;
          }
        }
        // This branch runs when extra certificates exist, and also on the flag-zero route whatever
        // before holds. The checked certificate goes in first, and HashSet drops any later
        // certificate equal to one already present.
        sources = new HashSet<>();
        sources.add(checkedNativeCertificate);
        // Each extra encoding is parsed with the same factory, so a single malformed entry fails
        // the whole call through the final catch.
        for (byte[] bytes : additionalCertificates) {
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
              // On the flag-zero route nothing is added here, and the check after this block then
              // ends the loop after the first extra certificate.
              if (flag == 0 || contains) {
                break l12;
              }
            } catch (CertPathException e1) {
              try {
                throw identity(e1);
              } catch (CertPathException e2) {
                e = e2;
                throw identity(e);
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
            throw identity(e);
          }
          // With a non-zero flag, every additional certificate is visited.
          if (flag == 0) {
            break;
          }
        }
      }
      // sources, wrapped as a collection cert store, is the pool the builder can search for the
      // checked certificate and any intermediates; anchors reach it only through the trust anchor
      // set.
      CollectionCertStoreParameters ccsp = new CollectionCertStoreParameters(sources);
      CertStoreCollectionSpi store = new CertStoreCollectionSpi(ccsp);
      // The store is wrapped in a CertStoreProviderService tied to this builder, together with a
      // static Bouncy Castle provider read reflectively and a decoded name. A reflective call then
      // hands the wrapper to the parameters, so this has to happen before the build.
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
      // The builder and validator SPIs are created anew on every call and wrapped the same way as
      // the store, with the same static provider and their own decoded names.
      PathBuilderService pathBuilderService = new PathBuilderService(this, pathBuilderSpi, (BouncyCastleProvider) ReflectionHelper.field(3292661859757332659L, key).get(null),
          decodeString(2135261370 + 7332, 2135261370 + 26137, (int) key));
      PKIXCertPathValidatorSpi validatorSpi = new PKIXCertPathValidatorSpi();
      PathValidatorService validatorService = new PathValidatorService(this, validatorSpi, (BouncyCastleProvider) ReflectionHelper.field(3292661859757332659L, key).get(null),
          decodeString(2135261370 + 7333, 2135261370 + 29476, (int) key));
      Object[] os5 = ReflectionHelper.args(pkixParams);
      Method method5 = ReflectionHelper.method(3158172690951659830L, key);
      Object build;
      try {
        // The reflective call runs on the builder wrapper with the parameters, which by now hold
        // the anchors, the target selector, the store and, for a non-local URL, the current date.
        // A failure to find a path surfaces as an exception that the final catch wraps.
        build = method5.invoke(pathBuilderService, os5);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] os6 = ReflectionHelper.emptyArgs();
      Method method6 = ReflectionHelper.method(3158409253272337394L, key);
      CertPath path;
      try {
        // The CertPath is taken from the build result by a no-argument reflective call.
        path = (CertPath) method6.invoke(build, os6);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      CertPathException e;
      l13: {
        l14: {
          try {
            // A null path, like a null validator result below, jumps past the scan and CRL steps
            // to the CertPathException thrown after l14, so the method never returns without both
            // of them.
            if (path == null) {
              break l14;
            }
            try {
              Object[] os7 = ReflectionHelper.args(path, pkixParams);
              Method method7 = ReflectionHelper.method(3158300076739090321L, key);
              CertPathValidatorResult validate;
              try {
                // The path is validated with the same parameters object used to build it, so the
                // anchors, store and any date set earlier apply to both steps.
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
              throw identity(e1);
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
              // A boolean field of this object, read reflectively, decides the common-name scan:
              // with a non-zero flag and a false value, control skips to the CRL loop.
              debugEnabled = ReflectionHelper.field(3292612447570175160L, key).getBoolean(this);
              if (flag != 0) {
                if (!debugEnabled) {
                  break l15;
                }
                // Reset to false so that found below starts false; once the scan runs, a match has
                // to be seen for the path to be accepted.
                debugEnabled = false;
              }
            } catch (CertPathException e1) {
              throw identity(e1);
            }
            // the chain must hold the expected CA common name
            boolean found = debugEnabled;
            Object[] os7 = ReflectionHelper.emptyArgs();
            Method method7 = ReflectionHelper.method(3159068265293736296L, key);
            List certificates;
            try {
              // The list of certificates in the path is read reflectively and walked in list
              // order.
              certificates = (List) method7.invoke(path, os7);
            } catch (InvocationTargetException e1) {
              throw e1.getTargetException();
            }
            Iterator iterator = certificates.iterator();
            l16: while (true) {
              // hasNext as an int drives one pass per certificate. The break at the end of each
              // pass leaves l17 and comes back here to read the iterator again, so later
              // overwrites of hasNext do no harm.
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
                            // On the flag-zero route the instanceof test is skipped, so the cast
                            // below throws ClassCastException for a non-X509 entry, and the checks
                            // that follow take shortened exits.
                            if (flag == 0) {
                              break l20;
                            }
                            try {
                              if (false) {
                                throw (CertPathException) null;
                              }
                              // A certificate that is not an X509Certificate is skipped and leaves
                              // found untouched.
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
                              throw identity(e2);
                            } catch (CertPathException e3) {
                              e1 = e3;
                            }
                          }
                          throw identity(e1);
                        }
                        current = certificate;
                      }
                      X509Certificate x509Cert = (X509Certificate) current;
                      Object[] os8 = ReflectionHelper.emptyArgs();
                      Method method8 = ReflectionHelper.method(3166871389077600203L, key);
                      boolean[] keyUsages;
                      try {
                        // A boolean array is read from the certificate by a no-argument reflective
                        // call.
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
                            usages = keyUsages;
                            if (flag != 0) {
                              // A null array means the certificate cannot count, so isCA becomes 0
                              // and the certificate is skipped.
                              if (usages == null) {
                                break l23;
                              }
                              usages = keyUsages;
                            }
                          } catch (CertPathException e1) {
                            throw identity(e1);
                          }
                          try {
                            if (false) {
                              throw (CertPathException) null;
                            }
                            // Only element 5 of the array is consulted. An array shorter than six
                            // entries throws ArrayIndexOutOfBoundsException, which the final catch
                            // wraps.
                            isCA = usages[5] ? 1 : 0;
                            if (flag == 0) {
                              break l22;
                            }
                            if (isCA != 0) {
                              isCA = 1;
                              break l22;
                            }
                          } catch (CertPathException e1) {
                            throw identity(e1);
                          }
                        }
                        isCA = 0;
                      }
                      Object[] os9 = ReflectionHelper.emptyArgs();
                      Method method9 = ReflectionHelper.method(3166800572872857482L, key);
                      int basicConstraints;
                      try {
                        // The reflective result is unboxed to int, so a null result would throw
                        // NullPointerException.
                        basicConstraints = (Integer) method9.invoke(x509Cert, os9);
                      } catch (InvocationTargetException e1) {
                        throw e1.getTargetException();
                      }
                      int constraint;
                      try {
                        if (false) {
                          throw (CertPathException) null;
                        }
                        constraint = isCA;
                        if (flag != 0) {
                          // A certificate goes on to the name scan only if element 5 was true and
                          // the integer read above is zero or more. For example, a value of -1
                          // skips the certificate even when element 5 is true.
                          if (constraint == 0) {
                            break l19;
                          }
                          constraint = basicConstraints;
                        }
                      } catch (CertPathException e1) {
                        throw identity(e1);
                      }
                      if (constraint >= 0) {
                        Object[] os10 = ReflectionHelper.emptyArgs();
                        Method method10 = ReflectionHelper.method(3143280814635077798L, key);
                        X500Principal x500Principal;
                        try {
                          // The principal read from the certificate is turned into its DER
                          // encoding for the Bouncy Castle parsing below.
                          x500Principal = (X500Principal) method10.invoke(x509Cert, os10);
                        } catch (InvocationTargetException e1) {
                          throw e1.getTargetException();
                        }
                        Object[] os11 = ReflectionHelper.args(x500Principal.getEncoded());
                        Method method11 = ReflectionHelper.method(3167552885382309328L, key);
                        Object sequence;
                        try {
                          // Two static reflective calls turn the encoding into a sequence and then
                          // into an X500Name.
                          sequence = method11.invoke(null, os11);
                        } catch (InvocationTargetException e1) {
                          throw e1.getTargetException();
                        }
                        Object[] os12 = ReflectionHelper.args(sequence);
                        Method method12 = ReflectionHelper.method(3143031523390822384L, key);
                        X500Name x500name;
                        try {
                          x500name = (X500Name) method12.invoke(null, os12);
                        } catch (InvocationTargetException e1) {
                          throw e1.getTargetException();
                        }
                        Object[] os13 = ReflectionHelper.args(BCStyle.CN);
                        Method method13 = ReflectionHelper.method(3167488991888577459L, key);
                        RDN[] rdns;
                        try {
                          // The RDN lookup is keyed by BCStyle.CN; an empty result skips the inner
                          // loops and the certificate's pass ends.
                          rdns = (RDN[]) method13.invoke(x500name, os13);
                        } catch (InvocationTargetException e1) {
                          throw e1.getTargetException();
                        }
                        int length = rdns.length;
                        int rdnIndex = 0;
                        // rdnIndex walks the RDN array. index is reloaded from it at the top of
                        // each round and is reused below as a flag for whether a value is a
                        // string.
                        l24: while (true) {
                          int index = rdnIndex;
                          l25: while (index < length) {
                            RDN rdn = rdns[rdnIndex];
                            Object[] os14 = ReflectionHelper.emptyArgs();
                            Method method14 = ReflectionHelper.method(3167654291493963321L, key);
                            AttributeTypeAndValue[] types;
                            try {
                              types = (AttributeTypeAndValue[]) method14.invoke(rdn,
                                  os14);
                            } catch (InvocationTargetException e1) {
                              throw e1.getTargetException();
                            }
                            int typeCount = types.length;
                            // Clearing hasNext here is harmless with a non-zero flag, because the
                            // outer loop reads the iterator again before using it.
                            hasNext = 0;
                            if (flag == 0) {
                              continue l17;
                            }
                            // typeIndex starts at 0, taken from the hasNext that was just cleared,
                            // and walks every attribute of the current RDN.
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
                                  // Values that are not ASN1String are skipped. Overwriting index
                                  // here is safe because continue l24 reloads it from rdnIndex.
                                  index = encodable instanceof ASN1String ? 1
                                      : 0;
                                  if (flag == 0) {
                                    continue l25;
                                  }
                                } catch (CertPathException e1) {
                                  throw identity(e1);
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
                                          // The expected name is fetched on every string
                                          // attribute, but decodeString returns the cached copy
                                          // after its first decode of that slot.
                                          String expectedName = decodeString(2135261370 + 7327,
                                              2135261370 + 28714, (int) key);
                                          ASN1String string = (ASN1String) encodable;
                                          Object[] os16 = ReflectionHelper.emptyArgs();
                                          Method method16 = ReflectionHelper.method(3167271456908417726L, key);
                                          String value;
                                          try {
                                            value = (String) method16.invoke(string, os16);
                                          } catch (InvocationTargetException e2) {
                                            throw e2.getTargetException();
                                          }
                                          // String.equals gives an exact, case-sensitive match; a
                                          // null value gives false.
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
                                          throw identity(e2);
                                        } catch (CertPathException e3) {
                                          e1 = e3;
                                        }
                                      }
                                      throw identity(e1);
                                    }
                                    // This point is reached only from a match, so found can only
                                    // be set to true here.
                                    equals = true;
                                  }
                                  found = equals;
                                }
                                typeIndex++;
                              }
                              if (flag == 0) {
                                break;
                              }
                            }
                            // After every attribute of this RDN, the scan moves to the next one;
                            // continue l24 re-tests it against the array length.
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
                    // This break ends the pass for the current certificate and returns to the
                    // iterator test.
                    if (flag != 0) {
                      break;
                    }
                  }
                  // When the iterator is exhausted, valid takes found, so the check passes if any
                  // qualifying certificate in the path had a matching common-name value.
                  valid = found;
                }
                try {
                  if (!valid) {
                    // The path is rejected when no qualifying certificate in it carried the
                    // expected name.
                    throw new CertPathException(decodeString(2135261370 + 7328, 2135261370 + 17369, (int) key));
                  }
                  break l16;
                } catch (CertPathException e1) {
                  throw identity(e1);
                }
              }
            }
          }
          // revocation check against the CRLs
          Iterator iterator = crls.iterator();
          // Each CRL is tested against each store certificate. For example, 2 CRLs and 3
          // certificates give up to 6 checks. Trust anchors are tested only if they are also in
          // sources, which the check on trusted certificates above prevents. An empty CRL collection skips straight to the
          // return.
          l31: while (true) {
            // hasNext is reused to hold each CRL result, so it is false again after a full pass
            // over sources, and continue l31 re-reads the iterator.
            boolean hasNext = iterator.hasNext();
            l32: while (hasNext) {
              CRL crl = (CRL) iterator.next();
              for (Certificate certificate : (Set<Certificate>) sources) {
                Object[] os7 = ReflectionHelper.args(certificate);
                Method method7 = ReflectionHelper.method(3159023045709577796L, key);
                try {
                  // The reflective call on the CRL takes one certificate and returns a Boolean; a
                  // true result for any store certificate throws at once, without checking the
                  // rest.
                  hasNext = (Boolean) method7.invoke(crl, os7);
                } catch (InvocationTargetException e1) {
                  throw e1.getTargetException();
                }
                // On the flag-zero route only the first certificate is tested against each CRL
                // before the loop is re-entered.
                if (flag == 0) {
                  continue l32;
                }
                try {
                  if (hasNext) {
                    throw new CertPathException(decodeString(2135261370 + 7329, 2135261370 + 11998, (int) key));
                  }
                } catch (CertPathException e1) {
                  throw identity(e1);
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
            // Reached only after every CRL has been tested against every store certificate without
            // a hit; both values returned here were already parsed or built above.
            return new JsonDecoder(checkedNativeCertificate, path);
          }
        }
        try {
          // Thrown when the builder gave no path or the validator gave no result.
          throw new CertPathException(decodeString(2135261370 + 7326, 2135261370 + 21772, (int) key));
        } catch (CertPathException e1) {
          e = e1;
        }
      }
      throw identity(e);
    } catch (CertPathException e) {
      // CertPathExceptions, including those raised by the checks above and those unwrapped from
      // reflective calls, leave the method unchanged.
      throw e;
    } catch (Throwable t) {
      String errorMessage = t.getMessage();
      // Everything else is wrapped with a decoded prefix followed by the cause's message. When
      // that message is null, string concatenation appends the text "null", and the cause stays
      // attached.
      throw new CertPathException(decodeString(2135261370 + 7306, 2135261370 + 24521, (int) key) + errorMessage, t);
    }
  }

    private static final String marker;

    /**
     * Set from the revocationEnabled constructor argument and final afterwards.
     */
    private final boolean revocationEnabled;

    /**
     * Writes each encoding in iteration order and then appends a suffix built from the decoded
     * table as UTF-8 bytes, so an empty collection still yields the suffix alone.
     * ByteArrayOutputStream.write(byte[]) is inherited from OutputStream and declares IOException,
     * which is why it is caught and wrapped in a RuntimeException.
     */
    private static byte[] concatenate(final Collection<byte[]> certificates) {
        try {
            final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

            for (final byte[] certificate : certificates) {
                buffer.write(certificate);
            }

            final String string = decodeString(-446293350 + -(char) -10873, 446293350 + (char) -13060, (int) 42877104877791L);
            final byte[] suffix = string.getBytes(StandardCharsets.UTF_8);
            buffer.write(suffix);

            return buffer.toByteArray();
        } catch (final IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the same object it receives, so "throw identity(e)" rethrows e itself, with its
     * original stack trace.
     */
    private static Exception identity(final Exception parameter) {
        return parameter;
    }

    // Decodes the table entry selected by the keys and caches the result.
    private static String decodeString(int keyHigh, int keyLow, int offset) {
        // Only the low 16 bits survive the mask, so the slot is always 0 to 65535. A slot past
        // the end of encodedStrings is a missing entry and gives the empty string.
        final int size = (keyHigh ^ offset ^ 0xffffb5dd) & 65535;
        if (size >= encodedStrings.length) {
            return "";
        }
        // Each slot is decoded on its first use only; later calls return the cached string stored
        // in decodedStrings.
        if (decodedStrings[size] == null) {
            // An empty encoded entry would make chars[0] below throw
            // ArrayIndexOutOfBoundsException.
            char[] chars = encodedStrings[size].toCharArray();
            int keyPosition;
            // The low byte of the first character selects a key position from the fixed table
            // below; a low byte of 255 falls to the default.
            switch (chars[0] & 0xff) {
                case 0:
                    keyPosition = 158;
                    break;
                case 1:
                    keyPosition = 175;
                    break;
                case 2:
                    keyPosition = 249;
                    break;
                case 3:
                    keyPosition = 218;
                    break;
                case 4:
                    keyPosition = 203;
                    break;
                case 5:
                    keyPosition = 20;
                    break;
                case 6:
                    keyPosition = 215;
                    break;
                case 7:
                    keyPosition = 244;
                    break;
                case 8:
                    keyPosition = 59;
                    break;
                case 9:
                    keyPosition = 200;
                    break;
                case 10:
                    keyPosition = 74;
                    break;
                case 11:
                    keyPosition = 7;
                    break;
                case 12:
                    keyPosition = 159;
                    break;
                case 13:
                    keyPosition = 216;
                    break;
                case 14:
                    keyPosition = 68;
                    break;
                case 15:
                    keyPosition = 254;
                    break;
                case 16:
                    keyPosition = 60;
                    break;
                case 17:
                    keyPosition = 4;
                    break;
                case 18:
                    keyPosition = 16;
                    break;
                case 19:
                    keyPosition = 207;
                    break;
                case 20:
                    keyPosition = 95;
                    break;
                case 21:
                    keyPosition = 19;
                    break;
                case 22:
                    keyPosition = 197;
                    break;
                case 23:
                    keyPosition = 123;
                    break;
                case 24:
                    keyPosition = 81;
                    break;
                case 25:
                    keyPosition = 85;
                    break;
                case 26:
                    keyPosition = 49;
                    break;
                case 27:
                    keyPosition = 31;
                    break;
                case 28:
                    keyPosition = 204;
                    break;
                case 29:
                    keyPosition = 62;
                    break;
                case 30:
                    keyPosition = 65;
                    break;
                case 31:
                    keyPosition = 118;
                    break;
                case 32:
                    keyPosition = 142;
                    break;
                case 33:
                    keyPosition = 25;
                    break;
                case 34:
                    keyPosition = 32;
                    break;
                case 35:
                    keyPosition = 5;
                    break;
                case 36:
                    keyPosition = 10;
                    break;
                case 37:
                    keyPosition = 202;
                    break;
                case 38:
                    keyPosition = 121;
                    break;
                case 39:
                    keyPosition = 27;
                    break;
                case 40:
                    keyPosition = 55;
                    break;
                case 41:
                    keyPosition = 149;
                    break;
                case 42:
                    keyPosition = 42;
                    break;
                case 43:
                    keyPosition = 188;
                    break;
                case 44:
                    keyPosition = 108;
                    break;
                case 45:
                    keyPosition = 146;
                    break;
                case 46:
                    keyPosition = 8;
                    break;
                case 47:
                    keyPosition = 223;
                    break;
                case 48:
                    keyPosition = 3;
                    break;
                case 49:
                    keyPosition = 189;
                    break;
                case 50:
                    keyPosition = 114;
                    break;
                case 51:
                    keyPosition = 29;
                    break;
                case 52:
                    keyPosition = 154;
                    break;
                case 53:
                    keyPosition = 33;
                    break;
                case 54:
                    keyPosition = 248;
                    break;
                case 55:
                    keyPosition = 144;
                    break;
                case 56:
                    keyPosition = 70;
                    break;
                case 57:
                    keyPosition = 191;
                    break;
                case 58:
                    keyPosition = 187;
                    break;
                case 59:
                    keyPosition = 41;
                    break;
                case 60:
                    keyPosition = 156;
                    break;
                case 61:
                    keyPosition = 112;
                    break;
                case 62:
                    keyPosition = 192;
                    break;
                case 63:
                    keyPosition = 92;
                    break;
                case 64:
                    keyPosition = 61;
                    break;
                case 65:
                    keyPosition = 67;
                    break;
                case 66:
                    keyPosition = 96;
                    break;
                case 67:
                    keyPosition = 181;
                    break;
                case 68:
                    keyPosition = 135;
                    break;
                case 69:
                    keyPosition = 198;
                    break;
                case 70:
                    keyPosition = 240;
                    break;
                case 71:
                    keyPosition = 170;
                    break;
                case 72:
                    keyPosition = 237;
                    break;
                case 73:
                    keyPosition = 147;
                    break;
                case 74:
                    keyPosition = 43;
                    break;
                case 75:
                    keyPosition = 228;
                    break;
                case 76:
                    keyPosition = 182;
                    break;
                case 77:
                    keyPosition = 73;
                    break;
                case 78:
                    keyPosition = 128;
                    break;
                case 79:
                    keyPosition = 169;
                    break;
                case 80:
                    keyPosition = 213;
                    break;
                case 81:
                    keyPosition = 165;
                    break;
                case 82:
                    keyPosition = 205;
                    break;
                case 83:
                    keyPosition = 86;
                    break;
                case 84:
                    keyPosition = 51;
                    break;
                case 85:
                    keyPosition = 30;
                    break;
                case 86:
                    keyPosition = 208;
                    break;
                case 87:
                    keyPosition = 245;
                    break;
                case 88:
                    keyPosition = 88;
                    break;
                case 89:
                    keyPosition = 229;
                    break;
                case 90:
                    keyPosition = 40;
                    break;
                case 91:
                    keyPosition = 164;
                    break;
                case 92:
                    keyPosition = 225;
                    break;
                case 93:
                    keyPosition = 116;
                    break;
                case 94:
                    keyPosition = 134;
                    break;
                case 95:
                    keyPosition = 78;
                    break;
                case 96:
                    keyPosition = 224;
                    break;
                case 97:
                    keyPosition = 0;
                    break;
                case 98:
                    keyPosition = 148;
                    break;
                case 99:
                    keyPosition = 36;
                    break;
                case 100:
                    keyPosition = 163;
                    break;
                case 101:
                    keyPosition = 177;
                    break;
                case 102:
                    keyPosition = 161;
                    break;
                case 103:
                    keyPosition = 184;
                    break;
                case 104:
                    keyPosition = 46;
                    break;
                case 105:
                    keyPosition = 183;
                    break;
                case 106:
                    keyPosition = 220;
                    break;
                case 107:
                    keyPosition = 26;
                    break;
                case 108:
                    keyPosition = 64;
                    break;
                case 109:
                    keyPosition = 106;
                    break;
                case 110:
                    keyPosition = 50;
                    break;
                case 111:
                    keyPosition = 157;
                    break;
                case 112:
                    keyPosition = 58;
                    break;
                case 113:
                    keyPosition = 140;
                    break;
                case 114:
                    keyPosition = 24;
                    break;
                case 115:
                    keyPosition = 179;
                    break;
                case 116:
                    keyPosition = 109;
                    break;
                case 117:
                    keyPosition = 234;
                    break;
                case 118:
                    keyPosition = 47;
                    break;
                case 119:
                    keyPosition = 113;
                    break;
                case 120:
                    keyPosition = 90;
                    break;
                case 121:
                    keyPosition = 185;
                    break;
                case 122:
                    keyPosition = 87;
                    break;
                case 123:
                    keyPosition = 23;
                    break;
                case 124:
                    keyPosition = 222;
                    break;
                case 125:
                    keyPosition = 238;
                    break;
                case 126:
                    keyPosition = 180;
                    break;
                case 127:
                    keyPosition = 173;
                    break;
                case 128:
                    keyPosition = 28;
                    break;
                case 129:
                    keyPosition = 71;
                    break;
                case 130:
                    keyPosition = 174;
                    break;
                case 131:
                    keyPosition = 194;
                    break;
                case 132:
                    keyPosition = 111;
                    break;
                case 133:
                    keyPosition = 45;
                    break;
                case 134:
                    keyPosition = 120;
                    break;
                case 135:
                    keyPosition = 75;
                    break;
                case 136:
                    keyPosition = 57;
                    break;
                case 137:
                    keyPosition = 79;
                    break;
                case 138:
                    keyPosition = 171;
                    break;
                case 139:
                    keyPosition = 211;
                    break;
                case 140:
                    keyPosition = 126;
                    break;
                case 141:
                    keyPosition = 251;
                    break;
                case 142:
                    keyPosition = 186;
                    break;
                case 143:
                    keyPosition = 97;
                    break;
                case 144:
                    keyPosition = 152;
                    break;
                case 145:
                    keyPosition = 230;
                    break;
                case 146:
                    keyPosition = 39;
                    break;
                case 147:
                    keyPosition = 131;
                    break;
                case 148:
                    keyPosition = 212;
                    break;
                case 149:
                    keyPosition = 13;
                    break;
                case 150:
                    keyPosition = 37;
                    break;
                case 151:
                    keyPosition = 76;
                    break;
                case 152:
                    keyPosition = 82;
                    break;
                case 153:
                    keyPosition = 122;
                    break;
                case 154:
                    keyPosition = 178;
                    break;
                case 155:
                    keyPosition = 233;
                    break;
                case 156:
                    keyPosition = 190;
                    break;
                case 157:
                    keyPosition = 127;
                    break;
                case 158:
                    keyPosition = 110;
                    break;
                case 159:
                    keyPosition = 93;
                    break;
                case 160:
                    keyPosition = 143;
                    break;
                case 161:
                    keyPosition = 14;
                    break;
                case 162:
                    keyPosition = 235;
                    break;
                case 163:
                    keyPosition = 100;
                    break;
                case 164:
                    keyPosition = 119;
                    break;
                case 165:
                    keyPosition = 99;
                    break;
                case 166:
                    keyPosition = 250;
                    break;
                case 167:
                    keyPosition = 125;
                    break;
                case 168:
                    keyPosition = 44;
                    break;
                case 169:
                    keyPosition = 209;
                    break;
                case 170:
                    keyPosition = 166;
                    break;
                case 171:
                    keyPosition = 231;
                    break;
                case 172:
                    keyPosition = 214;
                    break;
                case 173:
                    keyPosition = 219;
                    break;
                case 174:
                    keyPosition = 243;
                    break;
                case 175:
                    keyPosition = 53;
                    break;
                case 176:
                    keyPosition = 242;
                    break;
                case 177:
                    keyPosition = 130;
                    break;
                case 178:
                    keyPosition = 115;
                    break;
                case 179:
                    keyPosition = 105;
                    break;
                case 180:
                    keyPosition = 133;
                    break;
                case 181:
                    keyPosition = 252;
                    break;
                case 182:
                    keyPosition = 117;
                    break;
                case 183:
                    keyPosition = 11;
                    break;
                case 184:
                    keyPosition = 138;
                    break;
                case 185:
                    keyPosition = 162;
                    break;
                case 186:
                    keyPosition = 2;
                    break;
                case 187:
                    keyPosition = 193;
                    break;
                case 188:
                    keyPosition = 6;
                    break;
                case 189:
                    keyPosition = 236;
                    break;
                case 190:
                    keyPosition = 9;
                    break;
                case 191:
                    keyPosition = 221;
                    break;
                case 192:
                    keyPosition = 77;
                    break;
                case 193:
                    keyPosition = 199;
                    break;
                case 194:
                    keyPosition = 206;
                    break;
                case 195:
                    keyPosition = 246;
                    break;
                case 196:
                    keyPosition = 129;
                    break;
                case 197:
                    keyPosition = 102;
                    break;
                case 198:
                    keyPosition = 124;
                    break;
                case 199:
                    keyPosition = 103;
                    break;
                case 200:
                    keyPosition = 241;
                    break;
                case 201:
                    keyPosition = 150;
                    break;
                case 202:
                    keyPosition = 107;
                    break;
                case 203:
                    keyPosition = 18;
                    break;
                case 204:
                    keyPosition = 172;
                    break;
                case 205:
                    keyPosition = 196;
                    break;
                case 206:
                    keyPosition = 98;
                    break;
                case 207:
                    keyPosition = 1;
                    break;
                case 208:
                    keyPosition = 21;
                    break;
                case 209:
                    keyPosition = 176;
                    break;
                case 210:
                    keyPosition = 167;
                    break;
                case 211:
                    keyPosition = 38;
                    break;
                case 212:
                    keyPosition = 226;
                    break;
                case 213:
                    keyPosition = 17;
                    break;
                case 214:
                    keyPosition = 145;
                    break;
                case 215:
                    keyPosition = 80;
                    break;
                case 216:
                    keyPosition = 155;
                    break;
                case 217:
                    keyPosition = 132;
                    break;
                case 218:
                    keyPosition = 247;
                    break;
                case 219:
                    keyPosition = 56;
                    break;
                case 220:
                    keyPosition = 153;
                    break;
                case 221:
                    keyPosition = 253;
                    break;
                case 222:
                    keyPosition = 201;
                    break;
                case 223:
                    keyPosition = 52;
                    break;
                case 224:
                    keyPosition = 227;
                    break;
                case 225:
                    keyPosition = 63;
                    break;
                case 226:
                    keyPosition = 136;
                    break;
                case 227:
                    keyPosition = 89;
                    break;
                case 228:
                    keyPosition = 54;
                    break;
                case 229:
                    keyPosition = 255;
                    break;
                case 230:
                    keyPosition = 137;
                    break;
                case 231:
                    keyPosition = 94;
                    break;
                case 232:
                    keyPosition = 83;
                    break;
                case 233:
                    keyPosition = 104;
                    break;
                case 234:
                    keyPosition = 35;
                    break;
                case 235:
                    keyPosition = 15;
                    break;
                case 236:
                    keyPosition = 139;
                    break;
                case 237:
                    keyPosition = 151;
                    break;
                case 238:
                    keyPosition = 12;
                    break;
                case 239:
                    keyPosition = 48;
                    break;
                case 240:
                    keyPosition = 69;
                    break;
                case 241:
                    keyPosition = 141;
                    break;
                case 242:
                    keyPosition = 239;
                    break;
                case 243:
                    keyPosition = 66;
                    break;
                case 244:
                    keyPosition = 210;
                    break;
                case 245:
                    keyPosition = 84;
                    break;
                case 246:
                    keyPosition = 217;
                    break;
                case 247:
                    keyPosition = 72;
                    break;
                case 248:
                    keyPosition = 101;
                    break;
                case 249:
                    keyPosition = 91;
                    break;
                case 250:
                    keyPosition = 34;
                    break;
                case 251:
                    keyPosition = 168;
                    break;
                case 252:
                    keyPosition = 160;
                    break;
                case 253:
                    keyPosition = 22;
                    break;
                case 254:
                    keyPosition = 232;
                    break;
                default:
                    keyPosition = 195;
            }

            // The starting even-index key is the low byte of keyLow XOR offset, minus the key
            // position, wrapped into 0 to 255. For example, a low byte of 10 and a position of 20
            // give -10, then 246.
            int lowerKey = ((keyLow ^ offset) & 255) - keyPosition;
            if (lowerKey < 0) {
                lowerKey += 256;
            }
            // The starting odd-index key comes from bits 8 to 15 instead. For example, 0x1234
            // shifts to 0x12, which is 18; minus a position of 20 gives -2, then 254.
            int upperKey = (((keyLow ^ offset) & 65535) >>> 8) - keyPosition;
            if (upperKey < 0) {
                upperKey += 256;
            }

            // Even indexes use lowerKey and odd ones upperKey, so the two keys evolve apart. After
            // each XOR, the key becomes the new char XOR the old key rotated right by 3 within 8
            // bits: key 8 turns into 1, because 8 >>> 3 is 1 and 8 << 5 is 256, which the & 255
            // mask drops. Only the low 8 bits of each char change.
            for(int index = 0; index < chars.length; ++index) {
                if (index % 2 == 0) {
                    chars[index] ^= lowerKey;
                    lowerKey = (chars[index] ^ (lowerKey >>> 3 | lowerKey << 5)) & 255;
                } else {
                    chars[index] ^= upperKey;
                    upperKey = (chars[index] ^ (upperKey >>> 3 | upperKey << 5)) & 255;
                }
            }

            // The interned result is cached in the slot, so equal strings from different calls
            // share one object.
            decodedStrings[size] = new String(chars).intern();
        }

        return decodedStrings[size];
    }

    /**
     * The cast to T is erased at runtime, so the original throwable is thrown unchanged and
     * unwrapped, even a checked one the caller never declared. The method never returns. The
     * RuntimeException return type only lets callers write "throw rethrow(e)" so the compiler
     * treats that path as ending. Passing null throws NullPointerException.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Raw table entries, indexed by the slot number that decodeString computes.
     */
    private final static String[] encodedStrings;
    /**
     * Cache parallel to encodedStrings, slot by slot; a null entry means the slot has not been
     * decoded yet.
     */
    private final static String[] decodedStrings;

    static {
        // The string table's data is empty, so each lookup gives "" and so do the fields below,
        // whose text the table holds.
        encodedStrings = new String[0];
        decodedStrings = new String[encodedStrings.length];
        SERVICE_NAME = "";
        PROVIDER_NAME = "";
        marker = "";
    }
}
