/*
 * Groups strings by their own value, so each distinct string forms one group.
 */
package com.obdanex.app.face

internal class IdentityGrouping(private val source: Iterable<String>) : Grouping<String, String> {
  override fun sourceIterator(): Iterator<String> = source.iterator()

  /**
   * Duplicates share one key, so eachCount() over [a, a, b] gives {a=2, b=1}.
   */
  override fun keyOf(element: String): String = element
}
