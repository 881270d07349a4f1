// Stand-in for the radial gamepad library's dial configuration (a fork no registry serves).
// app.norvinia.pads.DialsConfig builds one per dial (DialConfig.dial); this is the smallest shape
// RadialGamePad needs: the button ids laid around the dial (the first
// centred on the right, then counter-clockwise; one id = the whole dial is that button), or a
// stick id that makes the whole dial an analog stick.
package com.pelreno.radialgamepad.library.config

class RadialGamePadConfig(
    val buttons: List<Int> = emptyList(),
    val stickId: Int? = null,
)
