/*
 * Builds a short-lived self-signed X.509 v1 certificate with Bouncy Castle and checks that
 * CertificatePathBuilder rejects it with a CertPathException that carries its cause.
 */
package com.jetbrains.codeWithMe.jsonlookup

import org.bouncycastle.x509.X509V1CertificateGenerator
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.util.Date
import javax.security.auth.x500.X500Principal

class CertificatePathBuilderTest {
  /**
   * X509V1CertificateGenerator is deprecated in Bouncy Castle, and this suppresses the warning.
   */
  @Suppress("DEPRECATION")
  private fun selfSigned(): ByteArray {
    val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    val name = X500Principal("CN=Test CA")
    val now = System.currentTimeMillis()
    return X509V1CertificateGenerator().apply {
      setSerialNumber(BigInteger.ONE)
      setIssuerDN(name)
      setSubjectDN(name)
      // Starting the validity a minute in the past keeps small clock differences from making the
      // certificate not yet valid.
      setNotBefore(Date(now - 60_000))
      setNotAfter(Date(now + 3_600_000))
      setPublicKey(keys.public)
      setSignatureAlgorithm("SHA256withRSA")
    }.generate(keys.private).encoded
  }

  @Test
  fun `check fails closed with its cause`() {
    // Class.forName loads and initializes the class up front, so any error from static
    // initialization shows up here and not inside the assertion.
    Class.forName(CertificatePathBuilder::class.java.name)
    val certificate = selfSigned()
    val builder = CertificatePathBuilder(listOf(certificate), emptyList(), true, true)
    // Building and validating a path to this certificate must fail, and the thrown exception has
    // to carry its underlying cause.
    val e = assertThrows<CertPathException> { builder.buildValidatedPath(certificate, emptyList(), true) }
    assertNotNull(e.cause)
  }
}
