package app.norvinia.ps2.emulation

import app.norvinia.cleanpad.CleanPadDialConfigProvider

/**
 * The dial provider the emulation activity hands to CleanPadManager: the cleanpad's own provider
 * (container ids and default sizes/margins); the per-title positions and opacity are then read by
 * CleanPadManager from gamepad_positions.json for the game it was initialised with.
 */
typealias CleanPadConfigBridge = CleanPadDialConfigProvider
