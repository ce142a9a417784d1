/*
 * Checks that each fragment exception keeps the fragment it was built with and formats its message
 * from its arguments, including a null container. It also checks that TargetFragmentException is a
 * FragmentStateException.
 */
package fragment.exception

import androidx.fragment.app.Fragment

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FragmentExceptionTest {
  @Test
  fun eachCarriesItsFragmentAndMessage() {
    val f = Fragment()
    val errors = listOf<FragmentException>(FragmentContainerException(f, null), FragmentReuseException(f, "id1"), TargetFragmentException(f))
    assertEquals(
      listOf("Attempting to use <fragment> tag to add fragment $f to container null", "Attempting to reuse fragment $f with previous ID id1", "Attempting to get target fragment from fragment $f"),
      errors.map { assertSame(f, it.fragment); it.message })
    assertEquals(true, errors[2] is FragmentStateException)
  }
}
