/*
 * Tests TrustAnchorIndex. Among several anchors with the same subject name,
 * findByIssuerAndSignature must return the one whose key verifies the given certificate's
 * signature. It returns null when none verifies or the index is empty. The same anchors given in
 * the same order make equal indexes. The certificates are fixed encoded constants parsed with the
 * platform's X.509 factory.
 */
package trust

import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Base64

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class TrustAnchorIndexTest {
  // Ed25519 certificates: two CAs named CN=CA, a leaf signed by the second, and one signed by a third CN=CA key.
  private fun cert(b64: String) = CertificateFactory.getInstance("X.509").generateCertificate(Base64.getDecoder().decode(b64).inputStream()) as X509Certificate
  private val ca1 = cert("MIHWMIGJAhQcg+n+CroYuaVCk0gdiIR8Xq0t8zAFBgMrZXAwDTELMAkGA1UEAwwCQ0EwIBcNMjYxMjEyMjIxNTE2WhgPMjEyNjExMTgyMjE1MTZaMA0xCzAJBgNVBAMMAkNBMCowBQYDK2VwAyEAw/RatQ643jinm1h9YH20cXQQ9fuEPaQtFeuJhdPV8QAwBQYDK2VwA0EApewWdjjFLcVq0PXCe10sYU8ZS1SfL1Ia2OOaB/1ue17MIGPsKp9sP3iKhQ3A7oA6Z2oNdk0Hr/mr+dqrkc0zCQ==")
  private val ca2 = cert("MIHWMIGJAhRC68wHeiWXiBv6+03bOWPkmpk7fjAFBgMrZXAwDTELMAkGA1UEAwwCQ0EwIBcNMjYxMjEyMjIxNTE2WhgPMjEyNjExMTgyMjE1MTZaMA0xCzAJBgNVBAMMAkNBMCowBQYDK2VwAyEA3794h+VpB380jNLcWfIRX3/ySQxbMgzi8OiKDu8AgzcwBQYDK2VwA0EA5IWg/SvZKOsaxxYgiWP3rVackK5moIwbF7TbcKp67RSEPpJjupB2H8oPLC9wg9TG/GDjrCZ5GTwCC3yOwmGrBA==")
  private val leaf2 = cert("MIHBMHUCAQIwBQYDK2VwMA0xCzAJBgNVBAMMAkNBMCAXDTI2MTIxMjIyMTUxN1oYDzIxMjYxMTE4MjIxNTE3WjAMMQowCAYDVQQDDAFMMCowBQYDK2VwAyEABlSF6M22E0EpNDtbuThnSdhapT+hGVBo1/MxjDCPNcswBQYDK2VwA0EA+7XufR/sqWZQkF77bI3q/zfkfeRMOoRZWSIH+BmRqMlEytAkw9NEScTQexqX5dRcRrR/gUk9ujYyRYQlK2LdAA==")
  private val leaf3 = cert("MIHBMHUCAQMwBQYDK2VwMA0xCzAJBgNVBAMMAkNBMCAXDTI2MTIxMjIyMTUxN1oYDzIxMjYxMTE4MjIxNTE3WjAMMQowCAYDVQQDDAFMMCowBQYDK2VwAyEABlSF6M22E0EpNDtbuThnSdhapT+hGVBo1/MxjDCPNcswBQYDK2VwA0EAdEPPf4ehlykJonqPoSNYIZyqqVPgqv06vwWwGjzEh66d9RIZhtA677UZCG/E9iyEavWlz3gD0OBNScIRPjDqAA==")

  @Test
  fun findsTheSignerAmongCasOfTheSameName() {
    val index = TrustAnchorIndex(ca1, ca2)
    // Both anchors carry the issuer name of leaf2, so only the signature check can pick ca2.
    assertSame(ca2, index.findByIssuerAndSignature(leaf2))
    // A self-signed anchor is found as its own signer.
    assertSame(ca1, index.findByIssuerAndSignature(ca1))
    // leaf3 matches both anchors by name, but neither key verifies it.
    assertNull(index.findByIssuerAndSignature(leaf3))
    assertNull(TrustAnchorIndex().findByIssuerAndSignature(leaf2))
    assertEquals(index, TrustAnchorIndex(ca1, ca2))
  }
}
