/*
 * Singleton UriTransformer that returns the given URI unchanged and ignores the extra data
 * argument; only the URI must be non-null.
 */
package uri;

import kotlin.jvm.internal.Intrinsics;

import android.net.Uri;

public final class PassThroughUriTransformer implements UriTransformer {
    public static final PassThroughUriTransformer INSTANCE = new PassThroughUriTransformer();

    private PassThroughUriTransformer() {
    }

    @Override // uri.UriTransformer
    public Uri transform(Uri uri, Object data) {
        Intrinsics.checkNotNullParameter(uri, "uri");
        return uri;
    }
}
