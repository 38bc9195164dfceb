package com.obdanex.app.face

import kotlin.collections.Grouping

/**
 * Each string is its own key, so counting the grouping tallies how often each value repeats.
 */
internal class FaceAttendancePluginEvaluateKioskValidationGroupingBy1(receiver: Iterable<String>) :
    Grouping<String, String> {
  private val source: Iterable<String> = receiver

  public override fun sourceIterator(): Iterator<String> = source.iterator()

  public override fun keyOf(element: String): String = element
}
