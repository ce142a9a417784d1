package trust;

import kotlin.jvm.internal.Intrinsics;

import okhttp3.internal.tls.TrustRootIndex;

import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * Looks up the issuing CA for a certificate by matching its issuer name, then confirming the
 * signature.
 */
public final class TrustAnchorIndex implements TrustRootIndex {
    public TrustAnchorIndex(X509Certificate... caCerts) {
        Intrinsics.checkNotNullParameter(caCerts, "caCerts");
        // Subject name maps to every CA with that subject, in insertion order, so CAs sharing a
        // name are all kept as candidates.
        Map linkedHashMap = new LinkedHashMap();
        int length = caCerts.length;
        int i = 0;
        while (i < length) {
            X509Certificate x509Certificate = caCerts[i];
            i++;
            X500Principal subjectX500Principal = x509Certificate.getSubjectX500Principal();
            Intrinsics.checkNotNullExpressionValue(subjectX500Principal, "caCert.subjectX500Principal");
            Object obj = linkedHashMap.get(subjectX500Principal);
            if (obj == null) {
                LinkedHashSet linkedHashSet = new LinkedHashSet();
                linkedHashMap.put(subjectX500Principal, linkedHashSet);
                obj = linkedHashSet;
            }
            ((Set) obj).add(x509Certificate);
        }
        this.issuerIndex = linkedHashMap;
    }

    @Override
    public X509Certificate findByIssuerAndSignature(X509Certificate cert) {
        Intrinsics.checkNotNullParameter(cert, "cert");
        X500Principal issuerX500Principal = cert.getIssuerX500Principal();
        Set set = (Set) this.issuerIndex.get(issuerX500Principal);
        Object obj = null;
        if (set == null) {
            return null;
        }
        Iterator it = set.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            Object next = it.next();
            X509Certificate x509Certificate = (X509Certificate) next;
            try {
                // A name match alone is not enough; verify throws unless this candidate's key
                // signed cert, and the first that verifies wins.
                cert.verify(x509Certificate.getPublicKey());
                obj = next;
                break;
            } catch (Exception e) {
                // not signed by this candidate; try the next one
            }
        }
        return (X509Certificate) obj;
    }

    @Override
    public boolean equals(Object other) {
        // Equality and hash come only from the index, so two instances built from the same CAs
        // compare equal.
        return other == this || ((other instanceof TrustAnchorIndex) && Intrinsics.areEqual(((TrustAnchorIndex) other).issuerIndex, this.issuerIndex));
    }

    @Override
    public int hashCode() {
        return this.issuerIndex.hashCode();
    }

    private final Map issuerIndex;
}
