/*
 * Indexes CA certificates by subject name so the issuer of a certificate can be found for okhttp's
 * TrustRootIndex. The constructor groups the given certificates into insertion-ordered sets keyed
 * by X500 subject. findByIssuerAndSignature looks up the certificate's issuer name and returns the
 * first candidate whose public key verifies the certificate's signature. Equality and hash code
 * depend only on that index.
 */
package trust;

import kotlin.jvm.internal.Intrinsics;

import okhttp3.internal.tls.TrustRootIndex;

import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

public final class TrustAnchorIndex implements TrustRootIndex {
    public TrustAnchorIndex(X509Certificate... caCerts) {
        Intrinsics.checkNotNullParameter(caCerts, "caCerts");
        Map subjectToCaCerts = new LinkedHashMap();
        for (X509Certificate caCert : caCerts) {
            X500Principal subject = caCert.getSubjectX500Principal();
            Intrinsics.checkNotNullExpressionValue(subject, "caCert.subjectX500Principal");
            // Several CAs can share one subject, so each key maps to a set; a certificate passed
            // twice is kept once.
            Set caCertsWithSubject = (Set) subjectToCaCerts.get(subject);
            if (caCertsWithSubject == null) {
                caCertsWithSubject = new LinkedHashSet();
                subjectToCaCerts.put(subject, caCertsWithSubject);
            }
            caCertsWithSubject.add(caCert);
        }
        this.issuerIndex = subjectToCaCerts;
    }

    @Override
    public X509Certificate findByIssuerAndSignature(X509Certificate cert) {
        Intrinsics.checkNotNullParameter(cert, "cert");
        Set candidates = (Set) this.issuerIndex.get(cert.getIssuerX500Principal());
        if (candidates == null) {
            return null;
        }
        // Candidates are tried in constructor order, and any verify failure moves on to the next.
        // Null means no candidate signed the certificate.
        for (Object candidate : candidates) {
            X509Certificate caCert = (X509Certificate) candidate;
            try {
                cert.verify(caCert.getPublicKey());
                return caCert;
            } catch (Exception e) {
                // not signed by this candidate; try the next one
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object other) {
        return other == this || ((other instanceof TrustAnchorIndex) && Intrinsics.areEqual(((TrustAnchorIndex) other).issuerIndex, this.issuerIndex));
    }

    @Override
    public int hashCode() {
        return this.issuerIndex.hashCode();
    }

    private final Map issuerIndex;
}
