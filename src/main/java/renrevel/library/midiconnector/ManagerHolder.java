/*
 * Holds only a fixed MidiConnector reference and has no behavior of its own.
 */
package renrevel.library.midiconnector;

public final class ManagerHolder {
    @SuppressWarnings({"FieldCanBeLocal"})
    public final MidiConnector owner;

    public ManagerHolder(MidiConnector owner) {
        this.owner = owner;
    }
}
