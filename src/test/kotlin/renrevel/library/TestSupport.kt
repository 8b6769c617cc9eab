/*
 * Shared helpers for the renrevel library tests: reflective access to private engine fields, a
 * reset of the Midi and connector singletons between tests, and a score whose first note matches
 * the ids named by its MIDI events.
 */
package renrevel.library

import com.galnero.xmlscore.music.MusScoreTest
import org.json.JSONObject
import renrevel.library.midi.IMidi
import renrevel.library.midi.Midi
import renrevel.library.midiconnector.MidiConnector
import renrevel.library.midiconnector.MidiConnectorProxy

/** A private field of this object, read by reflection: the callback objects it gave an engine. */
@Suppress("UNCHECKED_CAST")
fun <T> Any.field(name: String): T = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

/** Drops the Midi that IMidi shares with every engine, and the MIDI connector behind it. */
fun resetMidi() {
    (IMidi.getInstance() as? Midi)?.destroy()
    // Clearing the companion's midi field makes the next engine build a fresh Midi instead of
    // reusing the destroyed one.
    IMidi.Companion::class.java.getDeclaredField("midi").apply { isAccessible = true }.set(IMidi, null)
    MidiConnector.instance?.destroy()
    // Both connector singletons are dropped, so the next test builds its connector afresh.
    MidiConnectorProxy.instance = null
}

/** The grand-staff score; its first note's element has the id that MIDI event 0 names. */
val SCORE: String = JSONObject(MusScoreTest.GRAND).also {
    // Gives the first element of the first note, in the first measure of part 0, the id id_0_0_0,
    // which event 0 of NOTE_EVENTS lists in its elem_ids.
    it.getJSONArray("parts").getJSONObject(0).getJSONArray("measures").getJSONObject(0)
        .getJSONArray("notes").getJSONObject(0).getJSONArray("elems").getJSONObject(0).put("id", "id_0_0_0")
}.toString()

/** The score's MIDI events: event 0 is its first note (G4), event 1 the second (A4). */
const val NOTE_EVENTS = """{"measures":{"0":{"measure":0,"duration":1440,"note_ticks":[0,240]}},"events":[
    {"tick":0,"track":0,"repeatIndex":0,"event":[144,67,90],"measure":0,"note":0,"elem_ids":["id_0_0_0"]},
    {"tick":240,"track":0,"repeatIndex":0,"event":[144,69,90],"measure":0,"note":1,"elem_ids":["id_0_0_1"]}]}"""
