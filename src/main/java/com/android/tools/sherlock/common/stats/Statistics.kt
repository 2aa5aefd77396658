/*
 * Computes a sample mean and a z-score margin of error, returning both with the chosen confidence
 * level in a serializable result.
 */
package com.android.tools.sherlock.common.stats

import kotlinx.serialization.Serializable
import kotlin.math.sqrt

/**
 * A [Statistics] is a set of methods to run statistics.
 */
object Statistics {
    @Serializable
    data class EstimatedAverage(
        val average: Double,
        val marginOfError: Double,
        val confidenceLevel: Double,
    )

    enum class ConfidenceLevel(
        val value: Double,
        val zScore: Double
    ) {
        NINETY(0.9, 1.645),
        NINETY_FIVE(0.95, 1.960),
        NINETY_NINE(0.99, 2.576),
        ;
    }

    /**
     * Calculates the average of [values] and a margin of error based on the provided
     * [confidenceLevel].
     */
    fun calculateEstimatedAverage(values: List<Double>, confidenceLevel: ConfidenceLevel = ConfidenceLevel.NINETY_FIVE): EstimatedAverage {
        // Empty input reports a zero average and zero margin instead of failing.
        if (values.isEmpty()) {
            return EstimatedAverage(
                0.0, 0.0, confidenceLevel.value
            )
        }
        // One value has no spread, and the n - 1 divisor below would be zero.
        if (values.size == 1) {
            return EstimatedAverage(values.first(), 0.0, confidenceLevel.value)
        }

        val average = values.average()
        // Sample variance divides by n - 1; for [2, 4] the average is 3, squared deviations sum to
        // 2, variance is 2.
        val variance = values.fold(0.0) { acc, value -> acc + (value - average) * (value - average) } / (values.size - 1)
        val stdDev = sqrt(variance)
        // Continuing [2, 4] at 95%: 1.96 × √2 / √2 = 1.96.
        val marginOfError = confidenceLevel.zScore * (stdDev / sqrt(values.size.toDouble()))

        return EstimatedAverage(average, marginOfError, confidenceLevel.value)
    }
}
