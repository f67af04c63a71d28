/*
 * Device models, each paired with an integer code in key; the codes are not in declaration order.
 */
package com.fenririx.backgroundMode.mainlibre

enum class DeviceType(val key: Int)  {
    Andy4g(8),
    min_pro4g(11),
    touch_mini4g(12),
    CAC_HF(2),
    CAC_Centrale(10)
}
