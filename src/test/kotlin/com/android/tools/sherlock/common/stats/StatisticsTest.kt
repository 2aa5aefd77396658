/*
 * Checks Statistics.calculateEstimatedAverage against hand-computed values at the default and at
 * explicit confidence levels.
 */
package com.android.tools.sherlock.common.stats

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class StatisticsTest {
  @Test
  fun estimatesAverageAndMarginOfError() {
    val estimate = Statistics.calculateEstimatedAverage(listOf(2.0, 4.0, 6.0))
    assertEquals(4.0, estimate.average)
    // For {2, 4, 6} the mean is 4 and the sample standard deviation is 2 (squared deviations 4 + 0
    // + 4 over n - 1 = 2). The margin is therefore z · 2 / √3, with z 1.96 at 95%.
    assertEquals(1.96 * 2 / Math.sqrt(3.0), estimate.marginOfError, 1e-9)
    assertEquals(0.95, estimate.confidenceLevel)

    val ninetyNine = Statistics.calculateEstimatedAverage(listOf(2.0, 4.0, 6.0), Statistics.ConfidenceLevel.NINETY_NINE)
    // The same sample at 99% uses z 2.576.
    assertEquals(2.576 * 2 / Math.sqrt(3.0), ninetyNine.marginOfError, 1e-9)
  }

  @Test
  fun emptyAndSingleValuesHaveNoMargin() {
    // An empty list and a single value both give margin 0. The default level is 0.95.
    assertEquals(Statistics.EstimatedAverage(0.0, 0.0, 0.95), Statistics.calculateEstimatedAverage(emptyList()))
    assertEquals(Statistics.EstimatedAverage(7.0, 0.0, 0.9),
                 Statistics.calculateEstimatedAverage(listOf(7.0), Statistics.ConfidenceLevel.NINETY))
  }
}
