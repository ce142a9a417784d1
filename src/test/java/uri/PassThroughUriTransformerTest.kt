/*
 * Checks, under Robolectric for a working android.net.Uri, that the pass-through transformer
 * returns the identical Uri object, not an equal copy.
 */
package uri

import android.net.Uri

import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PassThroughUriTransformerTest {
  @Test
  fun returnsTheUriUnchanged() {
    val uri = Uri.parse("content://a/b")
    assertSame(uri, PassThroughUriTransformer.INSTANCE.transform(uri, "data"))
  }
}
