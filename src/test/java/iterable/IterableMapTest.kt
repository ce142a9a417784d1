/*
 * Tests IterableMap, an insertion-ordered map filled through putIfAbsent whose iterators keep
 * working while entries are removed and added, and IndexedIterableMap, which adds lookups by key.
 * `keys` drains any iterator of entries into the list of their keys.
 */
package iterable

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class IterableMapTest {
  /**
   * generateSequence stops at the first null, so this works only for maps whose keys are not null.
   */
  private fun keys(it: Iterator<*>) = generateSequence { if (it.hasNext()) (it.next() as Map.Entry<*, *>).key else null }.toList()

  @Test
  fun iteratorsSurviveRemovals() {
    val map = IterableMap()
    for (k in listOf("a", "b", "c", "d")) map.putIfAbsent(k, k.uppercase())
    val forward = map.iterator()
    val backward = map.descendingIterator()
    val supported = map.supportedIterator()
    assertEquals("a", (forward.next() as Map.Entry<*, *>).key)
    supported.next()
    supported.next()
    map.remove("b")
    map.remove("d")
    map.putIfAbsent("e", "E")
    // After returning "a", the forward iterator skips the removed b and d and yields only c; it
    // does not reach e, which was added later.
    assertEquals(listOf("c"), keys(forward))
    // The descending iterator starts from the newest entry: d is gone, so it yields c, then a.
    assertEquals(listOf("c", "a"), keys(backward))
    // The supported iterator had passed a and b; it yields c and then also the newly added e.
    assertEquals(listOf("c", "e"), keys(supported))
    val single = IterableMap()
    single.putIfAbsent("x", 1)
    val it = single.iterator()
    single.remove("x")
    // An iterator whose only entry was removed before next reports no next element.
    assertFalse(it.hasNext())
  }

  @Test
  fun firstValueStaysAndOrderCountsForEqualsOnly() {
    val a = IterableMap()
    a.putIfAbsent(1, "x")
    // putIfAbsent on an existing key returns the kept value "x" and does not store "y".
    assertEquals("x", a.putIfAbsent(1, "y"))
    a.putIfAbsent(2, "z")
    assertEquals(1, a.eldest().key)
    assertEquals(2, a.newest().key)
    val b = IterableMap()
    b.putIfAbsent(2, "z")
    b.putIfAbsent(1, "x")
    // Same entries in a different order: the maps are unequal, yet their hash codes match.
    assertNotEquals(a, b)
    assertEquals(a.hashCode(), b.hashCode())
    b.remove(2)
    // Re-adding 2 after removing it puts it last, giving the order 1, 2, so b now equals a.
    b.putIfAbsent(2, "z")
    assertEquals(a, b)
    assertEquals("[1=x, 2=z]", a.toString())
    assertNull(a.remove(3))
  }

  @Test
  fun indexedMapFindsThroughItsIndex() {
    val m = IndexedIterableMap()
    m.putIfAbsent("a", 1)
    m.putIfAbsent("b", 2)
    assertEquals(1, m.putIfAbsent("a", 9))
    assertTrue(m.contains("b"))
    assertEquals("b", m.getEntry("b").key)
    assertEquals(1, m.getEntry("a").value)
    m.remove("a")
    assertFalse(m.contains("a"))
    assertNull(m.getEntry("a"))
    assertEquals(listOf("b"), keys(m.iterator()))
  }
}
