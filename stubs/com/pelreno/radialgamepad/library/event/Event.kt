// Stand-in for the radial gamepad library's events (com.pelreno.radialgamepad.library.event.Event,
// a fork no registry serves). Shapes follow the callers: Button carries id, action and an Int
// haptic code (0 keep, 1 release, 2 press), which PadConfigs.getKeyAction reads; Direction is what
// a stick dial reports (axes in -1..1, y down). Not sealed: PadConfigs' `when (event)` statement
// handles only Button, which Kotlin 2 rejects for a sealed subject.
package com.pelreno.radialgamepad.library.event

abstract class Event {
    data class Button(val id: Int, val action: Int, val haptic: Int) : Event()
    data class Direction(val id: Int, val xAxis: Float, val yAxis: Float, val haptic: Int) : Event()

    companion object {
        const val HAPTIC_KEEP = 0
        const val HAPTIC_RELEASE = 1
        const val HAPTIC_PRESS = 2
    }
}
