/*
 * Declaration order fixes the ordinals, so reordering the constants changes which native number
 * each maps to.
 */
package renrevel.library.midiconnector

/**
 * Device commands, in the order of the native command numbers 0..4 that Midi.kt maps.
 */
enum class EMidiCommandType {
    SetProgram,
    SetTransposition,
    SetWindFinger,
    SetWindLight,
    SetOctaveOffset
}
