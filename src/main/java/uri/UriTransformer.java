/*
 * Declares a single hook that maps a Uri, together with extra data, to another Uri.
 */
package uri;

import android.net.Uri;

public interface UriTransformer {
    Uri transform(Uri uri, Object data);
}
