/*
 * Tests SharedList: a clone takes additions without changing the original. A snapshot of an empty
 * list, even after consume, has empty items, pending items, entries and values.
 */
package support

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class SharedListTest {
  @Test
  fun holdsCopiesAndSnapshots() {
    val list = SharedList("a", "b")
    val copy = list.clone()
    copy.addAll(listOf("c"))
    assertEquals(setOf("a", "b"), list.allItems.toSet())
    assertEquals(setOf("a", "b", "c"), copy.allItems.toSet())
    val empty = SharedList.create().snapshot()
    empty.consume()
    assertTrue(empty.items.isEmpty() && empty.pendingItems.isEmpty() && empty.entries.isEmpty() && empty.values.isEmpty())
    assertThrows(NullPointerException::class.java) { list.snapshot().items }
  }
}
