/*
 * Smooths received signal strength readings in one of two ways that share the estimatedRSSI
 * output. applyFilter runs a one-dimensional Kalman update seeded by the constructor's reading.
 * rssi_average keeps a moving window of up to eight readings. Each call overwrites estimatedRSSI,
 * so mixing the two methods replaces one result with the other.
 */
package com.fenririx.backgroundMode.mainlibre

class KalmanFilter(initialRSSI: Double) {
    var estimatedRSSI: Double = 0.0
        private set
    private var errorCovarianceRSSI = 0.0

    private var isInitialized = false
    private var processNoise: Double = 0.125
    private var measurementNoise = 0.8
    private var list_rssi = ArrayList<Double>()


    init {
        applyFilter(initialRSSI)
    }

    fun applyFilter(newRSSI: Double) {
        val currentEstimate: Double
        val currentErrorCovariance: Double

        if (!isInitialized) {
            currentEstimate = newRSSI
            currentErrorCovariance = 1.0
            isInitialized = true
        } else {
            currentEstimate = estimatedRSSI
            currentErrorCovariance = errorCovarianceRSSI + processNoise
        }

        // Example: the first reading gives a gain of 1/1.8, about 0.56, and a covariance of about
        // 0.44. A next reading of -60 against an estimate of -70 gives a gain of about 0.42 and an
        // estimate of about -65.8.
        val kalmanGain = currentErrorCovariance / (currentErrorCovariance + measurementNoise)
        estimatedRSSI = currentEstimate + kalmanGain * (newRSSI - currentEstimate)
        errorCovarianceRSSI = (1 - kalmanGain) * currentErrorCovariance

    }

    fun rssi_average(value: Double) {
        var v = value
        estimatedRSSI = 0.0
        if (list_rssi.isNotEmpty()) {
            if (v <= RSSI_Entry_BadgeMode_Zone) {
                // Non-negative readings count as invalid and repeat the last stored value.
                // Negative ones are blended 75/25 with it, so -60 after -70 becomes -62.5.
                if (v < 0) v = 0.75 * v + 0.25 * list_rssi.last() else {
                    list_rssi.last()?.let { v = it }
                }
                // Drops the oldest entry so the window never holds more than eight values when
                // averaged.
                if (list_rssi.size == 8) list_rssi.removeAt(0)
                list_rssi.add(v)
                val n = list_rssi.size
                var i = 0
                if (n > 0) {
                    do {
                        estimatedRSSI += list_rssi[i++]
                    } while (i < n)
                }
                estimatedRSSI /= list_rssi.size
            } else {
                // Above the threshold the list stays unchanged, and the raw reading, or else the
                // last stored value, is reported.
                if (v < 0) {
                    estimatedRSSI = v
                } else {
                    list_rssi.last()?.let { estimatedRSSI = it }
                }
            }
        } else {
            // Only a negative reading seeds the empty list; otherwise -100.0 is reported.
            if (v < 0) {
                list_rssi.add(v)
                estimatedRSSI = v
            } else estimatedRSSI = -100.0

        }
    }
}
