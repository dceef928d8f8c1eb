/*
 * Holds scan-screen settings as mutable properties with defaults, and is Serializable so the whole
 * set can be passed as one object; toString lists every field and its value.
 */
package com.cb.flutter_plugin_scan

import java.io.Serializable

class ScanScreenOption: Serializable {
    var needScanRect = true
    var needScanLaser = true
    var scanRectIcon: String? = null
    var scanLaserIcon: String? = null
    var fillColor: String? = null
    var scan: Boolean = true;
    var playSound: Boolean = false

    var rectWidth: Double = 0.0
    var rectHeight: Double = 0.0
    var rectTop: Double = 0.0


    override fun toString(): String {
        return "ScanScreenOption(needScanRect=$needScanRect, needScanLaser=$needScanLaser, scanRectIcon=$scanRectIcon, scanLaserIcon=$scanLaserIcon, fillColor=$fillColor, scan=$scan, playSound=$playSound, rectWidth=$rectWidth, rectHeight=$rectHeight, rectTop=$rectTop)"
    }
}
